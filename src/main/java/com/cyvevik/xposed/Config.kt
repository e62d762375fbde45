package com.cyvevik.xposed

import de.robv.android.xposed.XSharedPreferences

object Config {
    const val MODULE_PACKAGE = "com.cyvevik.xposed"
    const val PREFS_NAME = "cyvevik_prefs"
    
    const val KEY_ENABLED = "enabled"
    const val KEY_HOMEPAGE_CONVERT = "homepage_convert"
    const val KEY_HOMEPAGE_HIDE = "homepage_hide"
    const val KEY_RELATE_AND_PLAYER = "relate_and_player"
    const val KEY_ROUTER_INTERCEPT = "router_intercept"
    
    const val TARGET_PACKAGE = "tv.danmaku.bili"

    private var prefs: XSharedPreferences? = null

    private fun getPrefs(): XSharedPreferences? {
        if (prefs == null) {
            runCatching {
                val module = XSharedPreferences(MODULE_PACKAGE, PREFS_NAME)
                module.makeWorldReadable()
                prefs = module
            }
        }
        prefs?.reload()
        return prefs
    }

    fun isEnabled(): Boolean = getPrefs()?.getBoolean(KEY_ENABLED, true) ?: true

    val convertHomepageVertical: Boolean
        get() = isEnabled() && (getPrefs()?.getBoolean(KEY_HOMEPAGE_CONVERT, true) ?: true)

    val hideHomepageVertical: Boolean
        get() = isEnabled() && (getPrefs()?.getBoolean(KEY_HOMEPAGE_HIDE, false) ?: false)

    val blockRelateAndPlayerStory: Boolean
        get() = isEnabled() && (getPrefs()?.getBoolean(KEY_RELATE_AND_PLAYER, true) ?: true)

    val interceptStoryRouter: Boolean
        get() = isEnabled() && (getPrefs()?.getBoolean(KEY_ROUTER_INTERCEPT, true) ?: true)
}
