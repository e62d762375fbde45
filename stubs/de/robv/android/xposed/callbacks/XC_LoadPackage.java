/* Stand-in of the hook framework's (Xposed API) XC_LoadPackage: what the host tells a module of a loaded app. */
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {
    public static final class LoadPackageParam {
        public String packageName;
        public String processName;
        public ClassLoader classLoader;
    }
}
