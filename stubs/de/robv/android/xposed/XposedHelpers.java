/* Stand-in of the hook framework's (Xposed API) XposedHelpers: reflection helpers; hooks go to XposedBridge. */
package de.robv.android.xposed;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class XposedHelpers {
    private XposedHelpers() {
    }

    /**
     * Unlike Xposed, which throws its own XposedHelpers.ClassNotFoundError, this stub throws
     * NoClassDefFoundError when the class is missing.
     */
    public static Class<?> findClass(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(className);
        }
    }

    public static Class<?> findClassIfExists(String className, ClassLoader classLoader) {
        try {
            return findClass(className, classLoader);
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }

    public static void findAndHookMethod(String className, ClassLoader classLoader, String methodName,
                                         Object... parameterTypesAndCallback) {
        findAndHookMethod(findClass(className, classLoader), methodName, parameterTypesAndCallback);
    }

    /**
     * This stub returns nothing, unlike Xposed, which returns an Unhook handle. It also accepts
     * only Class objects as parameter types, where Xposed also takes class-name strings.
     */
    public static void findAndHookMethod(Class<?> clazz, String methodName, Object... parameterTypesAndCallback) {
        try {
            hook(clazz.getDeclaredMethod(methodName, parameterTypes(parameterTypesAndCallback)), parameterTypesAndCallback);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + "#" + methodName);
        }
    }

    /**
     * This stub returns void, unlike Xposed, which returns an Unhook handle.
     */
    public static void findAndHookConstructor(Class<?> clazz, Object... parameterTypesAndCallback) {
        try {
            hook(clazz.getDeclaredConstructor(parameterTypes(parameterTypesAndCallback)), parameterTypesAndCallback);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + "#<init>");
        }
    }

    private static Class<?>[] parameterTypes(Object[] parameterTypesAndCallback) {
        Object[] types = Arrays.copyOf(parameterTypesAndCallback, parameterTypesAndCallback.length - 1);
        return Arrays.copyOf(types, types.length, Class[].class);
    }

    private static void hook(Member member, Object[] parameterTypesAndCallback) {
        XposedBridge.hookMethod(member, (XC_MethodHook) parameterTypesAndCallback[parameterTypesAndCallback.length - 1]);
    }

    /** Calls the first method of that name whose parameters take the arguments, through its hooks. */
    public static Object callMethod(Object obj, String methodName, Object... args) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), args)) {
                    try {
                        return XposedBridge.invokeHooked(m, obj, args);
                    } catch (RuntimeException | Error e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new RuntimeException(t);
                    }
                }
            }
        }
        throw new NoSuchMethodError(obj.getClass().getName() + "#" + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = MethodType.methodType(types[i]).wrap().returnType();
            if (args[i] != null && !type.isInstance(args[i])) return false;
        }
        return true;
    }

    public static Field findFieldIfExists(Class<?> clazz, String fieldName) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }

    private static Field field(Object obj, String fieldName) {
        Field field = findFieldIfExists(obj.getClass(), fieldName);
        if (field == null) throw new NoSuchFieldError(obj.getClass().getName() + "#" + fieldName);
        return field;
    }

    public static Object getObjectField(Object obj, String fieldName) {
        try {
            return field(obj, fieldName).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static void setObjectField(Object obj, String fieldName, Object value) {
        try {
            field(obj, fieldName).set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static void setIntField(Object obj, String fieldName, int value) {
        try {
            field(obj, fieldName).setInt(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }
}
