package io.lornelix.server.spill.jcscache;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Access to the members that commons-jcs 2.2.1 keeps private (or in package-private classes) and
 * that the JCS* caches of this package need, where 2.2.1 offers no accessor. Fields are looked up
 * once and cached, since some are read on every cache access.
 */
final class JCSReflection {

    private static final Map<String, Field> FIELDS = new ConcurrentHashMap<>();

    private JCSReflection() {
    }

    /**
     * @return the value of the field name declared in owner, read on target
     */
    @SuppressWarnings("unchecked")
    static <T> T get(Object target, Class<?> owner, String name) {
        try {
            return (T) field(owner, name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes value in the field name declared in owner, on target.
     */
    static void set(Object target, Class<?> owner, String name, Object value) {
        try {
            field(owner, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls the no-argument method name declared by the class of target, for the methods of the
     * package-private IndexedDisk.
     *
     * @return what the method returns
     * @throws IOException the IOException thrown by the method
     */
    static Object invoke(Object target, String name) throws IOException {
        try {
            Method method = target.getClass().getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> owner, String name) {
        return FIELDS.computeIfAbsent(owner.getName() + '#' + name, k -> {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                throw new IllegalStateException("No field " + k + " in this commons-jcs", e);
            }
        });
    }
}
