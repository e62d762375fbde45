/*
 * Checks each hook group through the shared example helpers. With the switches at their defaults,
 * story links and story flags come back as ordinary videos; after one switch is saved off, the
 * same calls return the app's own values. The module is loaded for the target package before each
 * test, and save() writes straight to the preference file the hooks read.
 */
package com.cyvevik.xposed

import com.bilibili.okretro.GeneralResponse
import com.bilibili.okretro.call.BiliCall
import com.bilibili.ship.theseus2.united.page.story.StoryEntranceService.StoryControlSource
import com.cyvevik.xposed.example.Host
import com.cyvevik.xposed.example.feedItem
import com.cyvevik.xposed.example.playerCalls
import com.cyvevik.xposed.example.relateCalls
import com.cyvevik.xposed.example.routerCalls
import com.cyvevik.xposed.example.sampleFeed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HooksTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun loadModule() = Host.load(app, Config.TARGET_PACKAGE)

    /**
     * commit() writes synchronously, so the file is on disk before the next hooked call runs.
     */
    private fun save(key: String, on: Boolean) = app.getSharedPreferences(Config.PREFS_NAME, 0).edit().putBoolean(key, on).commit()

    private fun execute(feed: Any) = Host.call(BiliCall(GeneralResponse<Any>().also { it.data = feed }), "execute")

    @Test
    fun homepageFeedConvertsOrHidesVerticalCards() {
        val feed = sampleFeed()
        // A cache entry is planted so the test can show that converting the card empties uriCache.
        feed.items[0].uriCache["k"] = "v"
        execute(feed)
        val (vertical, story, plain) = feed.items
        // The first card has no uri, so its link is built from param 170001. Both type fields
        // become 3125 and the story icon is cleared.
        assertEquals(listOf("av", "av", 3125, 3125, "bilibili://video/170001", null), listOf(vertical.cardGoto,
            vertical.goTo, vertical.cardGotoType, vertical.gotoType, vertical.uri, vertical.storyCardIcon))
        assertTrue(vertical.uriCache.isEmpty())
        // story_mode is dropped from the query and from is kept.
        assertEquals("bilibili://video/BV1xx411c7mD?from=feed", story.uri)
        assertEquals("bilibili://video/BV1yy411c7mE" to "story", plain.uri to plain.storyCardIcon)
        // A fresh item is made for each call, because getUri keeps the first link it reads in
        // stringUriCache.
        val item = { feedItem("https://m.bilibili.com/story/BV1zz411c7mF", "av", "1") }
        assertEquals("bilibili://video/BV1zz411c7mF", Host.call(item(), "getUri"))

        save("homepage_hide", true)
        val hidden = sampleFeed()
        execute(hidden)
        // With hide on, the story-link card is removed along with the vertical card, and only the
        // plain video card remains.
        assertEquals(listOf("bilibili://video/BV1yy411c7mE"), hidden.items.map { it.uri })

        // The master switch off leaves every card as built, even though homepage_hide is still
        // saved as true.
        save("enabled", false)
        val untouched = sampleFeed()
        execute(untouched)
        assertEquals(listOf(null, "bilibili://story/BV1xx411c7mD?story_mode=1&from=feed", "bilibili://video/BV1yy411c7mE"),
            untouched.items.map { it.uri })
        assertEquals("https://m.bilibili.com/story/BV1zz411c7mF", Host.call(item(), "getUri"))
    }

    @Test
    fun relatedVideosComeBackAsOrdinaryVideos() {
        assertEquals(listOf("bilibili://video/170004", "bilibili://video/170005", "av",
            listOf("bilibili://video/BV1aa411c7mA", "bilibili://video/170006")), relateCalls())
        save("relate_and_player", false)
        assertEquals(listOf("bilibili://story/170004?is_story=1", "bilibili://story/170005", "VERTICAL_AV",
            listOf("bilibili://story/BV1aa411c7mA", "bilibili://video/170006")), relateCalls())
    }

    @Test
    fun playerStoryEntrancesAreOff() {
        assertEquals(listOf(false, false, null, emptyList<Any>(), false, false), playerCalls())
        save("relate_and_player", false)
        assertEquals(listOf(true, true, "story entrance from AUTO", listOf(StoryControlSource.AUTO), true, true), playerCalls())
    }

    @Test
    fun routerRewritesStoryTargets() {
        assertEquals(listOf("bilibili://video/BV1bb411c7mB", "bilibili://video/170008", "bilibili://video/170009",
            "bilibili://video/170007"), routerCalls())
        save("router_intercept", false)
        assertEquals(listOf("bilibili://story/BV1bb411c7mB?story_from=router", "bilibili://story/170008",
            "bilibili://story/170009", "bilibili://story/170007"), routerCalls())
    }
}
