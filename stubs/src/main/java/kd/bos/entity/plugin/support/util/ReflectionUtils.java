/* Stand-in for the host platform: reflection helpers. */
package kd.bos.entity.plugin.support.util;

import java.lang.reflect.Constructor;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * The constructor with those parameter types, made accessible.
     */
    public static <T> Constructor<T> accessibleConstructor(Class<T> type, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        Constructor<T> constructor = type.getDeclaredConstructor(parameterTypes);
        constructor.setAccessible(true);
        return constructor;
    }
}
