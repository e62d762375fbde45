/* Stand-in of the hook framework's (Xposed API) XC_MethodHook: callbacks around a hooked member, run by XposedBridge. */
package de.robv.android.xposed;

public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    public static final class MethodHookParam {
        public Object thisObject;
        public Object[] args;
        private Object result;
        boolean returnEarly;

        public Object getResult() {
            return result;
        }

        /** Setting a result in a before-callback skips the original member. */
        public void setResult(Object result) {
            this.result = result;
            this.returnEarly = true;
        }
    }
}
