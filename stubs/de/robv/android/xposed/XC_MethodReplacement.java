/* Stand-in of the hook framework's (Xposed API) XC_MethodReplacement: a hook that answers in place of the original. */
package de.robv.android.xposed;

public abstract class XC_MethodReplacement extends XC_MethodHook {
    public static XC_MethodReplacement returnConstant(final Object result) {
        return new XC_MethodReplacement() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                param.setResult(result);
            }
        };
    }
}
