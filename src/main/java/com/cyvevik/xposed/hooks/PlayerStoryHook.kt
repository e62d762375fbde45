/*
 * Makes the player's auto-story settings and story entrance report off whenever
 * Config.blockRelateAndPlayerStory is set. The KPlayConfig getters return a KBoolValue built with
 * its no-argument constructor, which the code treats as false; it is created once and cached.
 * StoryEntranceService methods that take a StoryControlSource are skipped and return null. The
 * coroutine bodies behind the vertical and landscape visibility flows return false. Each hook
 * checks the flag at call time, so when the flag is off the app's own results pass through.
 */
package com.cyvevik.xposed.hooks

import com.cyvevik.xposed.Config
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers

/**
 * Disables auto story settings and story entrances in the player.
 */

object PlayerStoryHook {

    /**
     * Volatile makes the cached instance visible across threads; a race can at worst build two
     * equivalent instances.
     */
    @Volatile
    private var cachedFalseKBoolValue: Any? = null

    fun install(cl: ClassLoader) {
        hookKPlayConfig(cl)
        hookStoryEntranceService(cl)
    }

    private fun getFalseKBoolValue(cl: ClassLoader): Any? {
        // The value is cached only after a successful build; a failure leaves it null, so the next
        // call tries again.
        cachedFalseKBoolValue?.let { return it }
        return runCatching {
            val kBoolValueClass = XposedHelpers.findClass(
                "com.bapis.bilibili.app.distribution.KBoolValue",
                cl,
            )
            val constructor = kBoolValueClass.getDeclaredConstructor()
            // The constructor may not be public, so access is forced before newInstance.
            constructor.isAccessible = true
            constructor.newInstance().also { cachedFalseKBoolValue = it }
        }.getOrNull()
    }

    private fun hookKPlayConfig(cl: ClassLoader) {
        runCatching {
            val kPlayConfigClass = XposedHelpers.findClass(
                "com.bapis.bilibili.app.distribution.setting.play.KPlayConfig",
                cl,
            )
            val hook = object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    if (!Config.blockRelateAndPlayerStory) return
                    // If no instance can be built, the elvis return keeps the original getter
                    // result.
                    param.result = getFalseKBoolValue(cl) ?: return
                }
            }
            // One hook object serves both getters. getShouldAutoStory is required, and its failure
            // aborts with a log; getLandscapeAutoStory is optional through the inner runCatching.
            XposedHelpers.findAndHookMethod(kPlayConfigClass, "getShouldAutoStory", hook)
            runCatching {
                XposedHelpers.findAndHookMethod(kPlayConfigClass, "getLandscapeAutoStory", hook)
            }
            XposedBridge.log("CyveVik: Hooked KPlayConfig auto-story settings")
        }.onFailure {
            XposedBridge.log("CyveVik: Failed to hook KPlayConfig: ${it.message}")
        }
    }

    private fun hookStoryEntranceService(cl: ClassLoader) {
        runCatching {
            val serviceClass = XposedHelpers.findClass(
                "com.bilibili.ship.theseus2.united.page.story.StoryEntranceService",
                cl,
            )
            val sourceClass = XposedHelpers.findClassIfExists(
                "com.bilibili.ship.theseus2.united.page.story.StoryEntranceService\$StoryControlSource",
                cl,
            )

            // Without the source class this step is skipped, but the flow hooks below are still
            // attempted.
            if (sourceClass != null) {
                serviceClass.declaredMethods.forEach { method ->
                    val parameterTypes = method.parameterTypes
                    // Matches every declared method whose only parameter is StoryControlSource,
                    // whatever its name.
                    if (parameterTypes.size == 1 && parameterTypes[0] == sourceClass) {
                        XposedBridge.hookMethod(
                            method,
                            object : XC_MethodHook() {
                                override fun beforeHookedMethod(param: MethodHookParam) {
                                    if (!Config.blockRelateAndPlayerStory) return
                                    // Setting a result in a before hook skips the original method
                                    // body.
                                    param.result = null
                                }
                            },
                        )
                    }
                }
            }

            listOf(
                "com.bilibili.ship.theseus2.united.page.story.StoryEntranceService\$verticalStoryVisibleBaseFlow\$1",
                "com.bilibili.ship.theseus2.united.page.story.StoryEntranceService\$landscapeStoryVisibleBaseFlow\$1",
            ).forEach { className ->
                runCatching {
                    // Each flow class is optional; return@runCatching skips a missing one without
                    // affecting the other.
                    val flowClass = XposedHelpers.findClassIfExists(className, cl) ?: return@runCatching
                    XposedHelpers.findAndHookMethod(
                        flowClass,
                        "invokeSuspend",
                        Any::class.java,
                        object : XC_MethodHook() {
                            override fun beforeHookedMethod(param: MethodHookParam) {
                                if (!Config.blockRelateAndPlayerStory) return
                                // Returning false here skips the lambda body and hands false back
                                // as its result.
                                param.result = false
                            }
                        },
                    )
                }
            }
            // This is logged even when none of the optional hooks were installed.
            XposedBridge.log("CyveVik: Hooked StoryEntranceService")
        }.onFailure {
            XposedBridge.log("CyveVik: Failed to hook StoryEntranceService: ${it.message}")
        }
    }
}
