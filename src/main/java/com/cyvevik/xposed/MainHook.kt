package com.cyvevik.xposed

import com.cyvevik.xposed.hooks.HomepageFeedHook
import com.cyvevik.xposed.hooks.PlayerStoryHook
import com.cyvevik.xposed.hooks.RelateFeedHook
import com.cyvevik.xposed.hooks.StoryRouterHook

import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XC_MethodReplacement
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import de.robv.android.xposed.callbacks.XC_LoadPackage

/**
 * LSPosed 入口。按当前 packageName 分发：
 *   - 模块自身包名          替换模块内 isModuleActive()，让模块界面显示为已激活
 *   - "tv.danmaku.bili"      安装所有 hook（包括信息流/详情页过滤 + 全局路由拦截）
 */
class MainHook : IXposedHookLoadPackage {

    override fun handleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam) {
        when (lpparam.packageName) {
            Config.MODULE_PACKAGE -> hookSelfStatus(lpparam.classLoader)
            Config.TARGET_PACKAGE -> hookHostApp(lpparam)
            else -> Unit
        }
    }

    private fun hookSelfStatus(cl: ClassLoader) {
        runCatching {
            XposedHelpers.findAndHookMethod(
                "com.cyvevik.xposed.ui.MainActivity",
                cl,
                "isModuleActive",
                XC_MethodReplacement.returnConstant(true),
            )
        }
    }

    private fun hookHostApp(lpparam: XC_LoadPackage.LoadPackageParam) {
        // 只在宿主主进程安装，不干涉其他子进程
        if (lpparam.processName != Config.TARGET_PACKAGE) return

        val cl = lpparam.classLoader
        XposedBridge.log("CyveVik: Hooking ${lpparam.packageName} (process=${lpparam.processName})")

        HomepageFeedHook.install(cl)
        RelateFeedHook.install(cl)
        PlayerStoryHook.install(cl)
        StoryRouterHook.install(cl)
    }

    companion object {
        const val TAG: String = ""
    }
}
