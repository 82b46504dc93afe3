package com.pellatec.vps.vpn;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection helpers for the libbox classes, which follow gomobile's shape: a field "mtu" is read
 * through getMtu() (or isMtu()) and written through setMtu(value). Methods and constructors are
 * picked by name and by whether each argument fits the parameter, boxed values fitting their
 * primitives.
 */
final class LibboxReflection {
    private LibboxReflection() {
    }

    static Object newInstance(String className, Object... args) throws Exception {
        for (Constructor<?> constructor : Class.forName(className).getConstructors()) {
            if (accepts(constructor.getParameterTypes(), args)) {
                return unwrap(() -> constructor.newInstance(args));
            }
        }
        throw new NoSuchMethodException(className + " has no constructor for these arguments");
    }

    static Object invoke(Object target, String methodName, Object... args) throws Exception {
        Method method = findMethod(target.getClass(), methodName, args);
        if (method == null) {
            throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);
        }
        // Proxies and anonymous iterators are not public classes, so access is opened first.
        method.setAccessible(true);
        return unwrap(() -> method.invoke(target, args));
    }

    static Object invokeStatic(String className, String methodName, Object... args) throws Exception {
        Class<?> type = Class.forName(className);
        Method method = findMethod(type, methodName, args);
        if (method == null) {
            throw new NoSuchMethodException(className + "." + methodName);
        }
        return unwrap(() -> method.invoke(null, args));
    }

    /**
     * Returns null when the method is missing or fails, and Boolean.TRUE when a void method ran, so
     * a null result always means the call did not happen.
     */
    static Object tryInvoke(Object target, String methodName, Object... args) {
        try {
            Object result = invoke(target, methodName, args);
            return result == null ? Boolean.TRUE : result;
        } catch (Exception ignored) {
            return null;
        }
    }

    static Object getProperty(Object target, String name, Object fallback) {
        if (target == null) {
            return fallback;
        }
        for (String methodName : new String[]{"get" + capitalize(name), "is" + capitalize(name), name}) {
            if (findMethod(target.getClass(), methodName) != null) {
                try {
                    return invoke(target, methodName);
                } catch (Exception ignored) {
                    return fallback;
                }
            }
        }
        return fallback;
    }

    static int getIntProperty(Object target, String name, int fallback) {
        Object value = getProperty(target, name, fallback);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    static boolean getBooleanProperty(Object target, String name, boolean fallback) {
        Object value = getProperty(target, name, fallback);
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    static void setProperty(Object target, String name, Object value) throws Exception {
        invoke(target, "set" + capitalize(name), value);
    }

    /**
     * For setters that only some libbox versions have: a missing or failing setter is skipped.
     */
    static void trySetProperty(Object target, String name, Object value) {
        try {
            setProperty(target, name, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * The value a proxy returns for a call it does not handle: false, a zero of the right
     * primitive type, or null.
     */
    static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == short.class) {
            return (short) 0;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == float.class) {
            return 0F;
        }
        if (type == double.class) {
            return 0D;
        }
        if (type == char.class) {
            return (char) 0;
        }
        return null;
    }

    private static Method findMethod(Class<?> type, String methodName, Object... args) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                return method;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] parameterTypes, Object[] args) {
        if (parameterTypes.length != args.length) {
            return false;
        }
        for (int index = 0; index < args.length; index++) {
            Class<?> parameter = parameterTypes[index];
            Object arg = args[index];
            if (arg == null ? parameter.isPrimitive() : !box(parameter).isInstance(arg)) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return defaultValue(type) == null ? Void.class : defaultValue(type).getClass();
    }

    private static String capitalize(String name) {
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Rethrows what the called code threw, instead of the reflection wrapper around it.
     */
    private static Object unwrap(ReflectiveCall call) throws Exception {
        try {
            return call.run();
        } catch (InvocationTargetException error) {
            Throwable cause = error.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw error;
        }
    }

    private interface ReflectiveCall {
        Object run() throws Exception;
    }
}
