package com.cyvevik.xposed

import android.net.Uri
import com.bapis.bilibili.app.distribution.KBoolValue
import com.bapis.bilibili.app.distribution.setting.play.KPlayConfig
import com.bapis.bilibili.app.view.v1.Relate
import com.bapis.bilibili.app.viewunite.common.CardBasicInfo
import com.bilibili.lib.blrouter.BLRouter
import com.bilibili.lib.blrouter.RouteRequest
import com.bilibili.okretro.GeneralResponse
import com.bilibili.okretro.call.BiliCall
import com.bilibili.ship.theseus2.united.page.intro.module.relate.DetailRelateRepository
import com.bilibili.ship.theseus2.united.page.intro.module.relate.RelateCard
import com.bilibili.ship.theseus2.united.page.intro.module.relate.RelateCardsModule
import com.bilibili.ship.theseus2.united.page.intro.module.relate.RelateTab
import com.bilibili.ship.theseus2.united.page.story.StoryEntranceService
import com.bilibili.ship.theseus2.united.page.story.StoryEntranceService.StoryControlSource
import com.cyvevik.xposed.example.Host
import com.cyvevik.xposed.example.feedItem
import com.cyvevik.xposed.example.sampleFeed
import de.robv.android.xposed.XposedBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

    private fun save(key: String, on: Boolean) = app.getSharedPreferences(Config.PREFS_NAME, 0).edit().putBoolean(key, on).commit()

    private fun execute(feed: Any) = Host.call(BiliCall(GeneralResponse<Any>().also { it.data = feed }), "execute")

    @Test
    fun homepageFeedConvertsOrHidesVerticalCards() {
        val feed = sampleFeed()
        feed.items[0].uriCache["k"] = "v"
        execute(feed)
        val (vertical, story, plain) = feed.items
        assertEquals(listOf("av", "av", 3125, 3125, "bilibili://video/170001", null), listOf(vertical.cardGoto,
            vertical.goTo, vertical.cardGotoType, vertical.gotoType, vertical.uri, vertical.storyCardIcon))
        assertTrue(vertical.uriCache.isEmpty())
        assertEquals("bilibili://video/BV1xx411c7mD?from=feed", story.uri)
        assertEquals("bilibili://video/BV1yy411c7mE" to "story", plain.uri to plain.storyCardIcon)
        val item = { feedItem("https://m.bilibili.com/story/BV1zz411c7mF", "av", "1") }
        assertEquals("bilibili://video/BV1zz411c7mF", Host.call(item(), "getUri"))

        save("homepage_hide", true)
        val hidden = sampleFeed()
        execute(hidden)
        assertEquals(listOf("bilibili://video/BV1yy411c7mE"), hidden.items.map { it.uri })

        save("enabled", false)
        val untouched = sampleFeed()
        execute(untouched)
        assertEquals(listOf(null, "bilibili://story/BV1xx411c7mD?story_mode=1&from=feed", "bilibili://video/BV1yy411c7mE"),
            untouched.items.map { it.uri })
        assertEquals("https://m.bilibili.com/story/BV1zz411c7mF", Host.call(item(), "getUri"))
    }

    private fun relateResults(): List<Any?> {
        val relate = Relate("bilibili://story/170005", "VERTICAL_AV")
        val module = RelateCardsModule(listOf(RelateTab(listOf(RelateCard("a", "bilibili://story/BV1aa411c7mA"))),
            RelateTab(listOf(RelateCard("b", "bilibili://video/170006")))))
        return listOf(Host.call(CardBasicInfo("bilibili://story/170004?is_story=1"), "getUri"), Host.call(relate, "getUri"),
            Host.call(relate, "getGoto"), Host.call(DetailRelateRepository(), "showCards", module))
    }

    @Test
    fun relatedVideosComeBackAsOrdinaryVideos() {
        assertEquals(listOf("bilibili://video/170004", "bilibili://video/170005", "av",
            listOf("bilibili://video/BV1aa411c7mA", "bilibili://video/170006")), relateResults())
        save("relate_and_player", false)
        assertEquals(listOf("bilibili://story/170004?is_story=1", "bilibili://story/170005", "VERTICAL_AV",
            listOf("bilibili://story/BV1aa411c7mA", "bilibili://video/170006")), relateResults())
    }

    private fun playerResults(): List<Any?> {
        val play = KPlayConfig(KBoolValue(true), KBoolValue(true))
        val service = StoryEntranceService()
        return listOf((Host.call(play, "getShouldAutoStory") as KBoolValue).value,
            (Host.call(play, "getLandscapeAutoStory") as KBoolValue).value,
            Host.call(service, "showStoryEntrance", StoryControlSource.AUTO), service.shown,
            Host.call(StoryEntranceService.`verticalStoryVisibleBaseFlow$1`(true), "invokeSuspend", Unit),
            Host.call(StoryEntranceService.`landscapeStoryVisibleBaseFlow$1`(true), "invokeSuspend", Unit))
    }

    @Test
    fun playerStoryEntrancesAreOff() {
        assertEquals(listOf(false, false, null, emptyList<Any>(), false, false), playerResults())
        save("relate_and_player", false)
        assertEquals(listOf(true, true, "story entrance from AUTO", listOf(StoryControlSource.AUTO), true, true), playerResults())
    }

    private fun routerResults(): List<String> {
        val built = XposedBridge.invokeHooked(RouteRequest.Builder::class.java.getConstructor(Uri::class.java), null,
            Uri.parse("bilibili://story/BV1bb411c7mB?story_from=router")) as RouteRequest.Builder
        val fromString = XposedBridge.invokeHooked(RouteRequest.Builder::class.java.getConstructor(String::class.java), null,
            "bilibili://story/170008") as RouteRequest.Builder
        val set = Host.call(RouteRequest.Builder("bilibili://video/1"), "setTargetUri", Uri.parse("bilibili://story/170009"))
        val late = RouteRequest.Builder("bilibili://video/1").setTargetUri(Uri.parse("bilibili://story/170007")).build()
        return listOf(built.build(), fromString.build(), (set as RouteRequest.Builder).build(),
            Host.call(BLRouter(), "newCall", late) as RouteRequest).map { it.targetUri.toString() }
    }

    @Test
    fun routerRewritesStoryTargets() {
        assertEquals(listOf("bilibili://video/BV1bb411c7mB", "bilibili://video/170008", "bilibili://video/170009",
            "bilibili://video/170007"), routerResults())
        save("router_intercept", false)
        assertEquals(listOf("bilibili://story/BV1bb411c7mB?story_from=router", "bilibili://story/170008",
            "bilibili://story/170009", "bilibili://story/170007"), routerResults())
    }
}
