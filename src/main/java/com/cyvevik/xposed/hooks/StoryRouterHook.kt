/*
 * Rewrites the target URI of in-app router requests at two stages, both gated by
 * Config.interceptStoryRouter on each call. The builder hooks run before the (Uri) or (String)
 * constructor or setTargetUri, swapping the argument so the builder stores the rewritten target.
 * The newCall hook then checks the finished request's targetUri and, if it still rewrites,
 * rebuilds the request through newBuilder, setTargetUri and build. Because that rebuild calls
 * setTargetUri, the rewritten URI passes through the builder hook a second time.
 */
package com.cyvevik.xposed.hooks

import android.net.Uri
import com.cyvevik.xposed.Config
import com.cyvevik.xposed.StoryUriRewriter
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers

/**
 * BLRouter（B站内部路由）层拦截：
 *
 * - `RouteRequest.Builder` 的 (Uri) / (String) 构造和 setTargetUri 重写目标 URI
 * - `BLRouter.newCall(request)` 再按 targetUri 重写一次
 */
object StoryRouterHook {

    /**
     * The two installs are independent; if one class lookup fails, the other hook can still be
     * installed.
     */
    fun install(cl: ClassLoader) {
        hookRouteRequestBuilder(cl)
        hookRouterNewCall(cl)
    }

    private fun hookRouteRequestBuilder(cl: ClassLoader) {
        runCatching {
            val builderCls = XposedHelpers.findClass(
                "com.bilibili.lib.blrouter.RouteRequest\$Builder", cl,
            )

            // -- 构造函数：(Uri) / (String) --
            XposedHelpers.findAndHookConstructor(builderCls, Uri::class.java,
                object : XC_MethodHook() {
                    override fun beforeHookedMethod(param: MethodHookParam) {
                        if (!Config.interceptStoryRouter) return
                        // The Uri is turned into a String for the rewriter and parsed back; a null
                        // result leaves the original argument untouched.
                        val raw = param.args[0] as? Uri ?: return
                        val rewritten = StoryUriRewriter.rewrite(raw.toString()) ?: return
                        param.args[0] = Uri.parse(rewritten)
                    }
                },
            )
            XposedHelpers.findAndHookConstructor(builderCls, String::class.java,
                object : XC_MethodHook() {
                    // This String overload mirrors the Uri constructor hook but needs no parse
                    // step, since the rewriter works on strings.
                    override fun beforeHookedMethod(param: MethodHookParam) {
                        if (!Config.interceptStoryRouter) return
                        val raw = param.args[0] as? String ?: return
                        val rewritten = StoryUriRewriter.rewrite(raw) ?: return
                        param.args[0] = rewritten
                    }
                },
            )

            // -- Builder.setTargetUri(Uri) --
            XposedHelpers.findAndHookMethod(builderCls, "setTargetUri", Uri::class.java,
                object : XC_MethodHook() {
                    // This catches targets set after construction, which the constructor hooks
                    // never see.
                    override fun beforeHookedMethod(param: MethodHookParam) {
                        if (!Config.interceptStoryRouter) return
                        val raw = param.args[0] as? Uri ?: return
                        val rewritten = StoryUriRewriter.rewrite(raw.toString()) ?: return
                        param.args[0] = Uri.parse(rewritten)
                    }
                },
            )

            XposedBridge.log("CyveVik: Hooked RouteRequest.Builder")
        }.onFailure {
            XposedBridge.log("CyveVik: Failed to hook RouteRequest.Builder: ${it.message}")
        }
    }

    /** BLRouter.newCall 收到的路由请求按 targetUri 重写一次。 */
    private fun hookRouterNewCall(cl: ClassLoader) {
        runCatching {
            val routerCls = XposedHelpers.findClass(
                "com.bilibili.lib.blrouter.BLRouter", cl,
            )
            val requestCls = XposedHelpers.findClass(
                "com.bilibili.lib.blrouter.RouteRequest", cl,
            )
            // Every newCall overload whose first parameter is exactly RouteRequest is hooked,
            // whatever parameters follow; overloads with no parameters are skipped.
            for (m in routerCls.declaredMethods) {
                if (m.name != "newCall") continue
                val pts = m.parameterTypes
                if (pts.isEmpty() || pts[0] != requestCls) continue
                XposedBridge.hookMethod(m, object : XC_MethodHook() {
                    override fun beforeHookedMethod(param: MethodHookParam) {
                        if (!Config.interceptStoryRouter) return
                        val req = param.args[0] ?: return
                        // getTargetUri is called reflectively; an exception or a non-Uri result
                        // abandons the rewrite silently and keeps the original request.
                        val uri = runCatching {
                            XposedHelpers.callMethod(req, "getTargetUri") as? Uri
                        }.getOrNull() ?: return
                        val rewritten = StoryUriRewriter.rewrite(uri.toString()) ?: return
                        // 通过 newBuilder() 重建请求并替换参数。
                        runCatching {
                            // The request is rebuilt instead of mutated. If any of these three
                            // calls throws, or build returns null, the original request goes
                            // through unchanged.
                            val builder = XposedHelpers.callMethod(req, "newBuilder")
                            XposedHelpers.callMethod(builder, "setTargetUri", Uri.parse(rewritten))
                            val newReq = XposedHelpers.callMethod(builder, "build")
                            if (newReq != null) param.args[0] = newReq
                        }
                    }
                })
            }
            XposedBridge.log("CyveVik: Hooked BLRouter.newCall")
        }.onFailure {
            XposedBridge.log("CyveVik: Failed to hook BLRouter.newCall: ${it.message}")
        }
    }
}
