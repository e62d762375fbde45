/*
 * Removes vertical short-video cards from the homepage feed, or turns them into ordinary video
 * cards. After BiliCall.execute returns, a GeneralResponse that carries a PegasusFeedResponse has
 * its items list walked. Each item that isVerticalItem flags is either removed or rewritten in
 * place by convertBasicIndexItem. A second hook on BasicIndexItem.getUri applies the same
 * conversion when an item's URI is read, and returns the new URI. Both hooks read Config on every
 * call, so the options are checked at call time, and hiding takes priority over converting.
 */
package com.cyvevik.xposed.hooks

import com.cyvevik.xposed.Config
import com.cyvevik.xposed.StoryUriRewriter
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers

/**
 * 首页竖屏内容: 转换为普通视频 或 隐藏
 */

object HomepageFeedHook {

    /**
     * Goto value written into cardGoto and goTo of converted items.
     */
    private const val AV_GOTO = "av"
    /**
     * Integer written next to AV_GOTO into cardGotoType or gotoType; it equals "av".hashCode(),
     * which is 97 * 31 + 118 = 3125.
     */
    private const val AV_GOTO_HASH = 3125

    /**
     * The two hooks are independent; each catches and logs its own failure, so one missing class
     * does not block the other.
     */
    fun install(cl: ClassLoader) {
        hookCallExecute(cl)
        hookBasicIndexItemGetUri(cl)
    }

    private fun hookCallExecute(cl: ClassLoader) {
        runCatching {
            XposedHelpers.findAndHookMethod(
                "com.bilibili.okretro.call.BiliCall",
                cl,
                "execute",
                object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        // Returns early when neither option is on, because execute runs for every
                        // call made through BiliCall.
                        if (!Config.convertHomepageVertical && !Config.hideHomepageVertical) return
                        // A null result is left untouched.
                        val result = param.result ?: return
                        val body = runCatching {
                            XposedHelpers.callMethod(result, "body")
                        }.getOrNull() ?: return
                        // Classes are matched by name string, so any other response type is
                        // ignored.
                        if (body.javaClass.name != "com.bilibili.okretro.GeneralResponse") return
                        val data = runCatching {
                            XposedHelpers.getObjectField(body, "data")
                        }.getOrNull() ?: return
                        if (data.javaClass.name != "com.bilibili.pegasus.api.modelv2.PegasusFeedResponse") return
                        // The response object is mutated in place, so the caller receives the
                        // filtered or converted list.
                        processFeedResponse(data)
                    }
                },
            )
            XposedBridge.log("CyveVik: Hooked homepage feed response")
        }.onFailure {
            XposedBridge.log("CyveVik: Failed to hook homepage feed: ${it.message}")
        }
    }

    private fun hookBasicIndexItemGetUri(cl: ClassLoader) {
        runCatching {
            XposedHelpers.findAndHookMethod(
                "com.bilibili.pegasus.api.model.BasicIndexItem",
                cl,
                "getUri",
                object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        if (!Config.convertHomepageVertical) return
                        val item = param.thisObject ?: return
                        val originalUri = param.result as? String
                        // Non-vertical items keep the URI the original method returned.
                        if (!isVerticalItem(item, originalUri)) return
                        // A null conversion result leaves the original return value in place.
                        val bvUri = convertBasicIndexItem(item, originalUri) ?: return
                        param.result = bvUri
                    }
                },
            )
            XposedBridge.log("CyveVik: Hooked BasicIndexItem.getUri")
        }.onFailure {
            XposedBridge.log("CyveVik: Failed to hook BasicIndexItem.getUri: ${it.message}")
        }
    }

    private fun processFeedResponse(feedResponse: Any) {
        val items = runCatching {
            // If the field is missing or is not a MutableList, the cast yields null and the feed
            // is left as is.
            XposedHelpers.getObjectField(feedResponse, "items") as? MutableList<Any?>
        }.getOrNull() ?: return

        val hideVertical = Config.hideHomepageVertical
        val convertVertical = Config.convertHomepageVertical

        // An explicit iterator allows items to be removed during the walk without a
        // ConcurrentModificationException.
        val iterator = items.iterator()
        while (iterator.hasNext()) {
            // Null entries are skipped and stay in the list.
            val item = iterator.next() ?: continue
            val uri = runCatching {
                XposedHelpers.getObjectField(item, "uri") as? String
            }.getOrNull()
            if (!isVerticalItem(item, uri)) continue
            // Hiding is checked first, so with both options on, vertical items are removed rather
            // than converted.
            if (hideVertical) {
                iterator.remove()
            } else if (convertVertical) {
                convertBasicIndexItem(item, uri)
            }
        }
    }

    private fun isVerticalItem(item: Any, rawUri: String?): Boolean {
        val cardGoto = runCatching {
            XposedHelpers.getObjectField(item, "cardGoto") as? String
        }.getOrNull()
        val goTo = runCatching {
            XposedHelpers.getObjectField(item, "goTo") as? String
        }.getOrNull()

        // Kotlin's nullable equals returns false for a null field, so a missing marker just does
        // not count; "VERTICAL_AV" matches as well.
        val hasVerticalTypeMarker = cardGoto.equals("vertical_av", ignoreCase = true) ||
            goTo.equals("vertical_av", ignoreCase = true)
        // Items without either marker still count when their URI is recognised as a story URI.
        return hasVerticalTypeMarker || StoryUriRewriter.isStoryUri(rawUri)
    }

    private fun convertBasicIndexItem(item: Any, rawUri: String?): String? {
        // Both goto fields share one runCatching, so a failure reading cardGoto also skips the
        // goTo update.
        runCatching {
            val cardGoto = XposedHelpers.getObjectField(item, "cardGoto") as? String
            if (cardGoto.equals("vertical_av", ignoreCase = true)) {
                XposedHelpers.setObjectField(item, "cardGoto", AV_GOTO)
                XposedHelpers.setIntField(item, "cardGotoType", AV_GOTO_HASH)
            }

            val goTo = XposedHelpers.getObjectField(item, "goTo") as? String
            if (goTo.equals("vertical_av", ignoreCase = true)) {
                XposedHelpers.setObjectField(item, "goTo", AV_GOTO)
                XposedHelpers.setIntField(item, "gotoType", AV_GOTO_HASH)
            }
        }

        // 清除 storyCardIcon
        runCatching {
            // findFieldIfExists returns null for classes without the field, so only items that
            // declare it are cleared.
            val field = XposedHelpers.findFieldIfExists(item.javaClass, "storyCardIcon")
            if (field != null) {
                XposedHelpers.setObjectField(item, "storyCardIcon", null)
            }
        }

        val param = runCatching {
            XposedHelpers.getObjectField(item, "param") as? String
        }.getOrNull()

        var bvUri = StoryUriRewriter.rewrite(rawUri, param)
        if (bvUri == null && rawUri.isNullOrBlank() && !param.isNullOrBlank()) {
            bvUri = "bilibili://video/$param"
        }

        // Fields are written only when the URI actually changes, and the two cache fields are
        // reset together with uri.
        if (bvUri != null && bvUri != rawUri) {
            runCatching {
                XposedHelpers.setObjectField(item, "uri", bvUri)
                XposedHelpers.setObjectField(item, "stringUriCache", null)
                val uriCache = XposedHelpers.getObjectField(item, "uriCache")
                @Suppress("UNCHECKED_CAST")
                (uriCache as? MutableMap<Any?, Any?>)?.clear()
            }
        }

        // Returns the rewritten URI even when it equals rawUri, or null when no rewrite was
        // produced.
        return bvUri
    }

}
