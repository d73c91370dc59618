/* Replacement for the scm common module's ScmExtensionFactory: extension classes registered by number. */
package kd.scm.common.extension;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Registrations of an extension type are read from the classpath resource
 * scm-extension/&lt;type's full name&gt;.properties, one line number=implementation class; every
 * copy on the classpath counts. getExtension makes a new instance on each call and gives null for
 * a number nobody registered.
 */
public final class ScmExtensionFactory<T> {
    private static final String SETTINGS_DIR = "scm-extension/";
    private final Class<T> type;

    private ScmExtensionFactory(Class<T> type) {
        this.type = type;
    }

    public static <T> ScmExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return new ScmExtensionFactory<>(type);
    }

    public T getExtension(String number) {
        ClassLoader loader = classLoader();
        String className = registrations(loader).getProperty(number);
        if (className == null) {
            return null;
        }
        try {
            Class<?> impl = Class.forName(className.trim(), true, loader);
            return type.cast(impl.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Extension " + number + " of " + type.getName() + " cannot be created from "
                    + className, e);
        }
    }

    private Properties registrations(ClassLoader loader) {
        Properties registrations = new Properties();
        try {
            Enumeration<URL> files = loader.getResources(SETTINGS_DIR + type.getName() + ".properties");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream();
                     Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    registrations.load(reader);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Extension settings of " + type.getName() + " cannot be read", e);
        }
        return registrations;
    }

    private ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = type.getClassLoader();
        }
        return loader == null ? ClassLoader.getSystemClassLoader() : loader;
    }
}
