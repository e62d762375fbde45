/*
 * Drives the settings screen through its rows. It checks the default switch states, that a tap
 * saves the value and shows a toast, that turning the first row off greys out the other rows, and
 * that a fresh launch restores both the on and the enabled states.
 */
package com.cyvevik.xposed

import com.cyvevik.xposed.example.launchScreen
import com.cyvevik.xposed.example.screenRows
import com.cyvevik.xposed.example.tap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun switchesAreSavedGreyedAndRestored() {
        val rows = screenRows(launchScreen())
        assertEquals(listOf(true, true, false, true, true), rows.map { it.switch.isChecked })
        // rows[2] is the only row off by default, so tapping it stores homepage_hide as true.
        tap(rows[2])
        assertEquals("已保存，重启目标应用生效", ShadowToast.getTextOfLatestToast())
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cyvevik_prefs", 0)
        assertEquals(true, prefs.getBoolean("homepage_hide", false))

        tap(rows[0])
        assertEquals(listOf(false, false, false, false), rows.drop(1).map { it.switch.isEnabled })
        // Tapping a greyed row leaves its switch as it was.
        tap(rows[1])
        assertEquals(true, rows[1].switch.isChecked)

        val reopened = screenRows(launchScreen())
        assertEquals(listOf(false, true, true, true, true), reopened.map { it.switch.isChecked })
        assertEquals(listOf(true, false, false, false, false), reopened.map { it.switch.isEnabled })
    }
}
