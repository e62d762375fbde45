/* Stand-in of the hook framework's (Xposed API) IXposedHookLoadPackage: the entry the host calls for each loaded app. */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
