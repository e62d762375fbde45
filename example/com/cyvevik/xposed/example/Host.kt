/*
 * The hook framework host's part, and no more: it reads assets/xposed_init of the module, creates the class named
 * there and calls handleLoadPackage as the host would; call() then runs a member of an app as that app would, so
 * the hooks installed on it run (through the stand-in host in stubs/).
 */
package com.cyvevik.xposed.example

import android.content.Context
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XposedHelpers
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.io.File

object Host {
    private var module: IXposedHookLoadPackage? = null

    fun load(context: Context, packageName: String, processName: String = packageName) {
        // The module's preference files, as Android's SharedPreferences wrote them on this machine.
        System.setProperty("xposed.prefs.dir", File(context.dataDir, "shared_prefs").path)
        val hook = module ?: context.assets.open("xposed_init").bufferedReader().useLines { lines ->
            val className = lines.map { it.trim() }.first { it.isNotEmpty() && !it.startsWith("#") }
            Class.forName(className).getDeclaredConstructor().newInstance() as IXposedHookLoadPackage
        }.also { module = it }
        hook.handleLoadPackage(XC_LoadPackage.LoadPackageParam().also {
            it.packageName = packageName
            it.processName = processName
            it.classLoader = Host::class.java.classLoader
        })
    }

    fun call(obj: Any, methodName: String, vararg args: Any?): Any? =
        XposedHelpers.callMethod(obj, methodName, *args)
}
