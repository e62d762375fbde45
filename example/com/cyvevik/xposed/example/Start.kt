/*
 * The start (README): opens the module's launcher activity under Robolectric and prints the settings screen, then
 * loads the module as the hook framework host would and calls the target app's hooked members, printing what comes
 * back with the switches at their defaults, with "hide" tapped on, and with the master switch tapped off.
 */
package com.cyvevik.xposed.example

import android.app.Activity
import android.app.QueuedWork
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.bapis.bilibili.app.distribution.KBoolValue
import com.bapis.bilibili.app.distribution.setting.play.KPlayConfig
import com.bapis.bilibili.app.view.v1.Relate
import com.bapis.bilibili.app.viewunite.common.CardBasicInfo
import com.bilibili.lib.blrouter.BLRouter
import com.bilibili.lib.blrouter.RouteRequest
import com.bilibili.okretro.GeneralResponse
import com.bilibili.okretro.call.BiliCall
import com.bilibili.pegasus.api.model.BasicIndexItem
import com.bilibili.pegasus.api.modelv2.PegasusFeedResponse
import com.bilibili.ship.theseus2.united.page.intro.module.relate.DetailRelateRepository
import com.bilibili.ship.theseus2.united.page.intro.module.relate.RelateCard
import com.bilibili.ship.theseus2.united.page.intro.module.relate.RelateCardsModule
import com.bilibili.ship.theseus2.united.page.intro.module.relate.RelateTab
import com.bilibili.ship.theseus2.united.page.story.StoryEntranceService
import com.cyvevik.xposed.Config
import de.robv.android.xposed.XposedBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One switch row of the settings screen. */
class Row(val view: View, val title: String, val switch: Switch)

/** Opens the module's launcher activity, as the launcher would. */
fun launchScreen(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(launch.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(cls, launch).setup().get()
}

fun texts(view: View): List<String> = when (view) {
    is TextView -> if (view is Switch) emptyList() else listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The screen's column inside its scroll view: status card, switch rows, version line. */
fun screenRoot(screen: Activity): LinearLayout {
    val content = screen.findViewById<ViewGroup>(android.R.id.content)!!
    return (content.getChildAt(0) as ViewGroup).getChildAt(0) as LinearLayout
}

fun screenRows(screen: Activity): List<Row> {
    val root = screenRoot(screen)
    return (0 until root.childCount).map { root.getChildAt(it) }
        .filter { it is LinearLayout && it.getChildAt(it.childCount - 1) is Switch }
        .map { Row(it, texts(it).first(), (it as LinearLayout).getChildAt(it.childCount - 1) as Switch) }
}

/** Taps a row and waits until its saved value is on disk. */
fun tap(row: Row) {
    row.view.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    QueuedWork.waitToFinish()
}

fun feedItem(uri: String?, goto: String, param: String) = BasicIndexItem().also {
    it.uri = uri
    it.cardGoto = goto
    it.goTo = goto
    it.param = param
    it.storyCardIcon = "story"
}

fun sampleFeed() = PegasusFeedResponse().also {
    it.items.add(feedItem(null, "vertical_av", "170001"))
    it.items.add(feedItem("bilibili://story/BV1xx411c7mD?story_mode=1&from=feed", "av", "170002"))
    it.items.add(feedItem("bilibili://video/BV1yy411c7mE", "av", "170003"))
}

@RunWith(RobolectricTestRunner::class)
class Start {
    private fun print(label: String, value: Any?) = println("  $label: $value")

    private fun runJobs(title: String) {
        println("== hooks, $title")
        val feed = sampleFeed()
        Host.call(BiliCall(GeneralResponse<Any>().also { it.data = feed }), "execute")
        feed.items.forEach { print("feed card", "${it.cardGoto}/${it.goTo}/${it.cardGotoType} ${it.uri} icon=${it.storyCardIcon}") }
        print("BasicIndexItem.getUri", Host.call(feedItem("https://m.bilibili.com/story/BV1zz411c7mF", "av", "1"), "getUri"))
        print("CardBasicInfo.getUri", Host.call(CardBasicInfo("bilibili://story/170004?is_story=1"), "getUri"))
        val relate = Relate("bilibili://story?aid=170005", "vertical_av")
        print("Relate.getUri / getGoto", "${Host.call(relate, "getUri")} / ${Host.call(relate, "getGoto")}")
        val module = RelateCardsModule(listOf(RelateTab(listOf(
            RelateCard("a", "bilibili://story/BV1aa411c7mA"), RelateCard("b", "bilibili://video/170006")))))
        print("DetailRelateRepository.showCards", Host.call(DetailRelateRepository(), "showCards", module))
        val play = KPlayConfig(KBoolValue(true), KBoolValue(true))
        print("KPlayConfig auto story", listOf("getShouldAutoStory", "getLandscapeAutoStory")
            .map { (Host.call(play, it) as KBoolValue).value })
        val service = StoryEntranceService()
        print("StoryEntranceService.showStoryEntrance", Host.call(service, "showStoryEntrance", StoryEntranceService.StoryControlSource.BUTTON))
        print("story flows visible", listOf(StoryEntranceService.`verticalStoryVisibleBaseFlow$1`(true),
            StoryEntranceService.`landscapeStoryVisibleBaseFlow$1`(true)).map { Host.call(it, "invokeSuspend", Unit) })
        val builder = XposedBridge.invokeHooked(RouteRequest.Builder::class.java.getConstructor(String::class.java),
            null, "bilibili://story/BV1bb411c7mB?story_from=router") as RouteRequest.Builder
        print("RouteRequest.Builder(String).build", builder.build().targetUri)
        val late = RouteRequest.Builder("bilibili://video/1").setTargetUri(Uri.parse("bilibili://story/170007")).build()
        print("BLRouter.newCall", (Host.call(BLRouter(), "newCall", late) as RouteRequest).targetUri)
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val screen = launchScreen()
        println("== settings screen (${screen.javaClass.name})")
        println("  status card: " + texts(screenRoot(screen).getChildAt(0)))
        screenRows(screen).forEach { println("  row ${it.title}: on=${it.switch.isChecked} enabled=${it.switch.isEnabled}") }

        println("== module loading")
        Host.load(app, "com.example.other")
        Host.load(app, Config.TARGET_PACKAGE, Config.TARGET_PACKAGE + ":web")
        print("other package and process; Relate.getGoto", Host.call(Relate("", "vertical_av"), "getGoto"))
        Host.load(app, Config.MODULE_PACKAGE)
        print("MainActivity.isModuleActive", Host.call(screen, "isModuleActive"))
        Host.load(app, Config.TARGET_PACKAGE)

        runJobs("switches at their defaults")
        tap(screenRows(screen).first { it.title == "直接隐藏首页竖屏卡片" })
        runJobs("after tapping \"直接隐藏首页竖屏卡片\" on")
        tap(screenRows(screen).first { it.title == "启用屏蔽竖屏模式" })
        runJobs("after tapping the master switch off")
    }
}
