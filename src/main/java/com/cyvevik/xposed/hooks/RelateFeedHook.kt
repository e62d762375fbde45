/*
 * Rewrites story-style links in related-video recommendations by hooking three independent points,
 * each checking Config.blockRelateAndPlayerStory at call time rather than at install time. The two
 * getter hooks replace a return value after the real getter runs. The repository hook walks the
 * RelateCardsModule argument before the method body runs and mutates its card objects in place
 * through reflection. Every install step and every reflective walk is wrapped in runCatching, so a
 * missing class or field only logs or stops that walk while the other hooks still work; a null
 * from StoryUriRewriter.rewrite always means the value stays unchanged.
 */
package com.cyvevik.xposed.hooks

import com.cyvevik.xposed.Config
import com.cyvevik.xposed.StoryUriRewriter
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers

/**
 * 相关推荐拦截。
 *
 * 三条路同时挂，互不替代:
 *   1. CardBasicInfo.getUri() —— 返回值交给 StoryUriRewriter 重写。
 *   2. legacy Relate.getUri / getGoto —— 老 protobuf getter。
 *   3. DetailRelateRepository 方法体前 —— 反射扫描 RelateCardsModule 下的卡片，
 *      把其中的 String 字段重写。
 */
object RelateFeedHook {

    /**
     * The order does not matter: each hook is installed separately, and a failure in one does not
     * stop the others.
     */
    fun install(cl: ClassLoader) {
        hookViewUniteCardBasicInfo(cl)
        hookLegacyViewRelate(cl)
        hookTheseusRelateRepository(cl)
    }

    // -------- CardBasicInfo.getUri --------
    private fun hookViewUniteCardBasicInfo(cl: ClassLoader) {
        runCatching {
            XposedHelpers.findAndHookMethod(
                "com.bapis.bilibili.app.viewunite.common.CardBasicInfo",
                cl, "getUri",
                object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        // The flag is read on every call, so changing Config takes effect without
                        // reinstalling the hook.
                        if (!Config.blockRelateAndPlayerStory) return
                        val current = param.result as? String ?: return
                        // A null from rewrite leaves the original result in place; the same
                        // happens when the result is null or not a String.
                        val replaced = StoryUriRewriter.rewrite(current) ?: return
                        param.result = replaced
                    }
                },
            )
            XposedBridge.log("CyveVik: Hooked CardBasicInfo.getUri")
        }.onFailure {
            XposedBridge.log("CyveVik: Failed to hook CardBasicInfo.getUri: ${it.message}")
        }
    }

    // -------- Legacy Relate (protobuf getter) --------
    private fun hookLegacyViewRelate(cl: ClassLoader) {
        runCatching {
            // The class is looked up once and shared by both hooks below; if it is missing,
            // neither hook is installed.
            val relate = XposedHelpers.findClass(
                "com.bapis.bilibili.app.view.v1.Relate",
                cl,
            )
            // 1) URI: 交给 StoryUriRewriter 重写
            XposedHelpers.findAndHookMethod(
                relate, "getUri",
                object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        if (!Config.blockRelateAndPlayerStory) return
                        val current = param.result as? String ?: return
                        val replaced = StoryUriRewriter.rewrite(current) ?: return
                        param.result = replaced
                    }
                },
            )
            // 2) goto 字段：vertical_av（忽略大小写）→ av
            XposedHelpers.findAndHookMethod(
                relate, "getGoto",
                object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        if (!Config.blockRelateAndPlayerStory) return
                        val current = param.result as? String ?: return
                        // For example "VERTICAL_AV" or "Vertical_Av" becomes "av", while any other
                        // value, including null, passes through unchanged.
                        if ("vertical_av".equals(current, ignoreCase = true)) {
                            param.result = "av"
                        }
                    }
                },
            )
            XposedBridge.log("CyveVik: Hooked legacy Relate")
        }.onFailure {
            XposedBridge.log("CyveVik: Failed to hook legacy Relate: ${it.message}")
        }
    }

    // -------- DetailRelateRepository (theseus2) --------
    private fun hookTheseusRelateRepository(cl: ClassLoader) {
        runCatching {
            val repoCls = XposedHelpers.findClass(
                "com.bilibili.ship.theseus2.united.page.intro.module.relate.DetailRelateRepository",
                cl,
            )
            val moduleCls = XposedHelpers.findClass(
                "com.bilibili.ship.theseus2.united.page.intro.module.relate.RelateCardsModule",
                cl,
            )
            // 挂所有只接受一个 RelateCardsModule 参数的方法
            for (m in repoCls.declaredMethods) {
                val pts = m.parameterTypes
                // The parameter class must match exactly, so methods with extra parameters are
                // skipped; if none match, nothing is hooked but success is still logged.
                if (pts.size != 1 || pts[0] != moduleCls) continue
                XposedBridge.hookMethod(
                    m,
                    object : XC_MethodHook() {
                        override fun beforeHookedMethod(param: MethodHookParam) {
                            if (!Config.blockRelateAndPlayerStory) return
                            // This runs before the original body, so the method only ever sees the
                            // already rewritten cards.
                            val module = param.args[0] ?: return
                            sanitizeRelateCardsModule(module)
                        }
                    },
                )
            }
            XposedBridge.log("CyveVik: Hooked DetailRelateRepository")
        }.onFailure {
            XposedBridge.log("CyveVik: Failed to hook DetailRelateRepository: ${it.message}")
        }
    }

    /**
     * Every declared List-typed field of the module is treated as a list of tabs; declaredFields
     * covers only the module's own class, not its superclasses. Null elements are skipped, and the
     * first reflection exception silently ends the scan.
     */
    private fun sanitizeRelateCardsModule(module: Any) {
        runCatching {
            for (f in module.javaClass.declaredFields) {
                if (!List::class.java.isAssignableFrom(f.type)) continue
                f.isAccessible = true
                // A null field value is skipped; the lists themselves are never replaced, only the
                // objects inside them are changed.
                val tabs = f.get(module) as? List<*> ?: continue
                tabs.forEach { tab ->
                    tab ?: return@forEach
                    sanitizeRelateTab(tab)
                }
            }
        }
    }

    /**
     * This is the same pattern one level down: each List field of a tab is taken as a list of
     * cards.
     */
    private fun sanitizeRelateTab(tab: Any) {
        runCatching {
            // 反射扫描所有 List 字段
            for (f in tab.javaClass.declaredFields) {
                if (!List::class.java.isAssignableFrom(f.type)) continue
                f.isAccessible = true
                val items = f.get(tab) as? List<*> ?: continue
                items.forEach { card ->
                    card ?: return@forEach
                    sanitizeRelateCard(card)
                }
            }
        }
    }

    private fun sanitizeRelateCard(card: Any) {
        runCatching {
            // Unlike the module and tab scans, every declared field is read whatever its type:
            // Strings are rewritten directly, and other non-null values may get one more level.
            for (f in card.javaClass.declaredFields) {
                f.isAccessible = true
                val v = f.get(card) ?: continue
                if (v is String) {
                    val replaced = StoryUriRewriter.rewrite(v)
                    if (replaced != null) f.set(card, replaced)
                    continue
                }
                // relate 包下的子对象：再扫一层 String 字段。
                val cls = v.javaClass.name
                // Only objects whose class is in the relate package are entered, and only once, so
                // the walk stops at two levels below the card.
                if (cls.startsWith("com.bilibili.ship.theseus2.united.page.intro.module.relate.")) {
                    rewriteStringFieldsOnObject(v)
                }
            }
        }
    }

    /**
     * Only fields declared exactly as String are touched, and nested objects are not entered, so
     * the recursion ends here.
     */
    private fun rewriteStringFieldsOnObject(obj: Any) {
        runCatching {
            for (f in obj.javaClass.declaredFields) {
                if (f.type != String::class.java) continue
                f.isAccessible = true
                val s = f.get(obj) as? String ?: continue
                val replaced = StoryUriRewriter.rewrite(s) ?: continue
                f.set(obj, replaced)
            }
        }
    }
}
