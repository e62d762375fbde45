/*
 * Stand-in of the hook framework's (Xposed API) XposedBridge. No framework runs here, so hooks are kept per
 * method or constructor, and the host's part calls a member through invokeHooked: before-callbacks, the original
 * unless a result was set, then after-callbacks in reverse order.
 */
package de.robv.android.xposed;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedBridge() {
    }

    public static void log(String text) {
        System.out.println(text);
    }

    public static void hookMethod(Member hookMethod, XC_MethodHook callback) {
        HOOKS.computeIfAbsent(hookMethod, m -> new CopyOnWriteArrayList<>()).add(callback);
    }

    /** Calls a method (or creates through a constructor) as the hooked app would, running its hooks. */
    public static Object invokeHooked(Member member, Object thisObject, Object... args) throws Throwable {
        List<XC_MethodHook> hooks = HOOKS.getOrDefault(member, List.of());
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.thisObject = thisObject;
        param.args = args;
        for (XC_MethodHook hook : hooks) {
            hook.beforeHookedMethod(param);
            if (param.returnEarly) break;
        }
        if (!param.returnEarly) {
            ((AccessibleObject) member).setAccessible(true);
            try {
                if (member instanceof Constructor) {
                    param.thisObject = ((Constructor<?>) member).newInstance(param.args);
                    param.setResult(param.thisObject);
                } else {
                    param.setResult(((Method) member).invoke(thisObject, param.args));
                }
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        for (int i = hooks.size() - 1; i >= 0; i--) {
            hooks.get(i).afterHookedMethod(param);
        }
        return param.getResult();
    }
}
