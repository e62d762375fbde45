/*
 * Checks that Config's four feature flags follow the saved preference file, with the enabled key
 * turning all of them off. It also checks that loading the module installs hooks only for its own
 * package and for the target's main process.
 */
package com.cyvevik.xposed

import com.bapis.bilibili.app.view.v1.Relate
import com.cyvevik.xposed.example.Host
import com.cyvevik.xposed.example.launchScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModuleTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun features() = listOf(Config.convertHomepageVertical, Config.hideHomepageVertical,
        Config.blockRelateAndPlayerStory, Config.interceptStoryRouter)

    @Test
    fun configReadsTheSavedPreferenceFile() {
        // Any load sets the preference directory property, so a load for another package is enough
        // here.
        Host.load(app, "com.example.other")
        assertEquals(listOf(true, false, true, true), features())
        val prefs = app.getSharedPreferences(Config.PREFS_NAME, 0)
        // No load follows these commits, yet the flags change, so they are read again on each
        // access.
        prefs.edit().putBoolean("homepage_hide", true).putBoolean("router_intercept", false).commit()
        assertEquals(listOf(true, true, true, false), features())
        prefs.edit().putBoolean("enabled", false).commit()
        assertEquals(listOf(false, false, false, false), features())
    }

    @Test
    fun moduleLoadsForItsOwnPackageAndTheTargetMainProcessOnly() {
        val screen = launchScreen()
        val relate = Relate("bilibili://story/1", "vertical_av")
        Host.load(app, "com.example.other")
        Host.load(app, Config.TARGET_PACKAGE, Config.TARGET_PACKAGE + ":web")
        // Loads for another package and for the target's web process leave isModuleActive false
        // and getGoto unchanged.
        assertEquals(false, Host.call(screen, "isModuleActive"))
        assertEquals("vertical_av", Host.call(relate, "getGoto"))
        Host.load(app, Config.MODULE_PACKAGE)
        assertEquals(true, Host.call(screen, "isModuleActive"))
        assertEquals("vertical_av", Host.call(relate, "getGoto"))
        // Only the load for the target's main process makes getGoto return "av".
        Host.load(app, Config.TARGET_PACKAGE)
        assertEquals("av", Host.call(relate, "getGoto"))
    }
}
