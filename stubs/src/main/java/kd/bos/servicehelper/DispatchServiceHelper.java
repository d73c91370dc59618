/* Stand-in for the host platform: calls to services of other apps. The services are the classes
   registered as ServiceName=fully.qualified.ClassName in the classpath resource
   dispatch-services.properties (all such resources are read; the first line for a name wins). */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.exception.KDBizException;

public final class DispatchServiceHelper {

    private static final String REGISTRY = "dispatch-services.properties";
    private static final Map<String, Object> SERVICES = new HashMap<>();

    private DispatchServiceHelper() {
    }

    /**
     * Calls the public method of that name and argument count on the service registered under
     * serviceName (one instance per service name) and gives its result.
     *
     * @param cloudId the cloud of the service (not used here)
     * @param appId the app of the service (not used here)
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... args) {
        Object[] arguments = args == null ? new Object[0] : args;
        Object service = service(serviceName);
        Method method = null;
        for (Method candidate : service.getClass().getMethods()) {
            if (candidate.getName().equals(methodName) && candidate.getParameterTypes().length == arguments.length) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new KDBizException("Service " + serviceName + " has no method " + methodName + " taking "
                    + arguments.length + " arguments.");
        }
        try {
            return method.invoke(service, arguments);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new KDBizException(serviceName + "." + methodName + " failed: " + e.getCause());
        } catch (IllegalAccessException e) {
            throw new KDBizException(serviceName + "." + methodName + " cannot be called: " + e.getMessage());
        }
    }

    private static synchronized Object service(String serviceName) {
        Object service = SERVICES.get(serviceName);
        if (service == null) {
            String className = registry().getProperty(serviceName);
            if (className == null) {
                throw new KDBizException("No service registered as " + serviceName + " in " + REGISTRY + ".");
            }
            try {
                service = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDBizException("Service " + serviceName + " (" + className + ") cannot be created: " + e);
            }
            SERVICES.put(serviceName, service);
        }
        return service;
    }

    private static Properties registry() {
        Properties registry = new Properties();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = DispatchServiceHelper.class.getClassLoader();
        }
        try {
            Enumeration<URL> resources = loader.getResources(REGISTRY);
            while (resources.hasMoreElements()) {
                Properties lines = new Properties();
                try (InputStream in = resources.nextElement().openStream()) {
                    lines.load(in);
                }
                for (String name : lines.stringPropertyNames()) {
                    if (!registry.containsKey(name)) {
                        registry.setProperty(name, lines.getProperty(name));
                    }
                }
            }
        } catch (IOException e) {
            throw new KDBizException("Cannot read " + REGISTRY + ": " + e.getMessage());
        }
        return registry;
    }
}
