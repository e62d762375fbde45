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
    /**
     * The launch intent comes from the Robolectric application's package manager, so the activity
     * opened is the one the manifest marks as launcher. setup() takes it through create, start,
     * resume and visible before get() returns it.
     */
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(launch.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(cls, launch).setup().get()
}

/**
 * Collects the text of every TextView below view, in depth-first child order. A Switch is a
 * TextView, so it is tested first and left out; a row's texts therefore begin with its title.
 */
fun texts(view: View): List<String> = when (view) {
    is TextView -> if (view is Switch) emptyList() else listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The screen's column inside its scroll view: status card, switch rows, version line. */
fun screenRoot(screen: Activity): LinearLayout {
    // Assumes the content view's first child is the scroll view and that its first child is the
    // column. Any other nesting makes these casts throw.
    val content = screen.findViewById<ViewGroup>(android.R.id.content)!!
    return (content.getChildAt(0) as ViewGroup).getChildAt(0) as LinearLayout
}

/**
 * Only LinearLayout children whose last child is a Switch count as rows, so the status card and
 * the version line drop out. A row's title is its first text, and first() throws if a row has
 * none.
 */
fun screenRows(screen: Activity): List<Row> {
    val root = screenRoot(screen)
    return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<LinearLayout>()
        .mapNotNull { row -> (row.getChildAt(row.childCount - 1) as? Switch)?.let { Row(row, texts(row).first(), it) } }
}

/** Taps a row and waits until its saved value is on disk. */
fun tap(row: Row) {
    // The click goes to the row view rather than the switch, so the row's own click handler does
    // the toggling.
    row.view.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    // Idling the main looper runs the work the click posted, and waitToFinish blocks until queued
    // SharedPreferences writes reach disk. Only then does a later read of the XML file see the new
    // value.
    QueuedWork.waitToFinish()
}

/**
 * cardGoto and goTo get the same value and cardGotoType stays 0. The icon is always set, so a
 * cleared icon shows that a hook changed the card.
 */
fun feedItem(uri: String?, goto: String, param: String) = BasicIndexItem().also {
    it.uri = uri
    it.cardGoto = goto
    it.goTo = goto
    it.param = param
    it.storyCardIcon = "story"
}

/**
 * Three cards: one with no uri and goto vertical_av, whose link must come from param; one whose
 * uri is a story link with story keys in its query; and one plain video link.
 */
fun sampleFeed() = PegasusFeedResponse().also {
    it.items.add(feedItem(null, "vertical_av", "170001"))
    it.items.add(feedItem("bilibili://story/BV1xx411c7mD?story_mode=1&from=feed", "av", "170002"))
    it.items.add(feedItem("bilibili://video/BV1yy411c7mE", "av", "170003"))
}

/** CardBasicInfo.getUri, Relate.getUri, Relate.getGoto and DetailRelateRepository.showCards, as the app calls them. */
fun relateCalls(): List<Any?> {
    // Relate carries a story link and goto VERTICAL_AV. The module holds one story card and one
    // video card, so showCards shows whether only the story link is rewritten.
    val relate = Relate("bilibili://story/170005", "VERTICAL_AV")
    val module = RelateCardsModule(listOf(RelateTab(listOf(RelateCard("a", "bilibili://story/BV1aa411c7mA"))),
        RelateTab(listOf(RelateCard("b", "bilibili://video/170006")))))
    return listOf(Host.call(CardBasicInfo("bilibili://story/170004?is_story=1"), "getUri"), Host.call(relate, "getUri"),
        Host.call(relate, "getGoto"), Host.call(DetailRelateRepository(), "showCards", module))
}

/** KPlayConfig's two auto-story values, showStoryEntrance and the entrances shown, the two visibility flows. */
fun playerCalls(): List<Any?> {
    // Both play values start true, so a hook that answers false is visible. service.shown is the
    // service's own list, read after showStoryEntrance because listOf evaluates its arguments in
    // order, so it shows whether the original method ran.
    val play = KPlayConfig(KBoolValue(true), KBoolValue(true))
    val service = StoryEntranceService()
    return listOf((Host.call(play, "getShouldAutoStory") as KBoolValue).value,
        (Host.call(play, "getLandscapeAutoStory") as KBoolValue).value,
        Host.call(service, "showStoryEntrance", StoryEntranceService.StoryControlSource.AUTO), service.shown,
        Host.call(StoryEntranceService.`verticalStoryVisibleBaseFlow$1`(true), "invokeSuspend", Unit),
        Host.call(StoryEntranceService.`landscapeStoryVisibleBaseFlow$1`(true), "invokeSuspend", Unit))
}

/** Targets of requests built by RouteRequest.Builder(Uri), (String), setTargetUri, and passed to BLRouter.newCall. */
fun routerCalls(): List<String> {
    // The constructors are found with getConstructor and run through invokeHooked with a null
    // thisObject. The bridge then creates the object, or returns a result a hook set, so
    // constructor hooks take effect.
    val built = XposedBridge.invokeHooked(RouteRequest.Builder::class.java.getConstructor(Uri::class.java), null,
        Uri.parse("bilibili://story/BV1bb411c7mB?story_from=router")) as RouteRequest.Builder
    val fromString = XposedBridge.invokeHooked(RouteRequest.Builder::class.java.getConstructor(String::class.java), null,
        "bilibili://story/170008") as RouteRequest.Builder
    // setTargetUri is called by name so its hook runs on the story target.
    val set = Host.call(RouteRequest.Builder("bilibili://video/1"), "setTargetUri", Uri.parse("bilibili://story/170009"))
    // late is built with direct calls, which run no hooks, so its story target reaches
    // BLRouter.newCall unchanged and tests the newCall hook alone.
    val late = RouteRequest.Builder("bilibili://video/1").setTargetUri(Uri.parse("bilibili://story/170007")).build()
    return listOf(built.build(), fromString.build(), (set as RouteRequest.Builder).build(),
        Host.call(BLRouter(), "newCall", late) as RouteRequest).map { it.targetUri.toString() }
}

@RunWith(RobolectricTestRunner::class)
class Start {
    private fun print(label: String, value: Any?) = println("  $label: $value")

    /**
     * Each run rebuilds all inputs, so cached links and recorded entrances from an earlier run
     * cannot leak into it.
     */
    private fun runJobs(title: String) {
        println("== hooks, $title")
        val feed = sampleFeed()
        // execute is called only for its hook. The call hands back the body, while the hook edits
        // the feed's cards and list in place, which is why the feed itself is printed next.
        Host.call(BiliCall(GeneralResponse<Any>().also { it.data = feed }), "execute")
        feed.items.forEach { print("feed card", "${it.cardGoto}/${it.goTo}/${it.cardGotoType} ${it.uri} icon=${it.storyCardIcon}") }
        print("BasicIndexItem.getUri", Host.call(feedItem("https://m.bilibili.com/story/BV1zz411c7mF", "av", "1"), "getUri"))
        print("related (CardBasicInfo.getUri, Relate.getUri, Relate.getGoto, DetailRelateRepository.showCards)", relateCalls())
        print("player (auto story, landscape auto story, showStoryEntrance, entrances shown, vertical flow, landscape flow)",
            playerCalls())
        print("router targets (Builder(Uri), Builder(String), setTargetUri, BLRouter.newCall)", routerCalls())
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The screen is opened before any load so that isModuleActive can be called on it
        // afterwards.
        val screen = launchScreen()
        println("== settings screen (${screen.javaClass.name})")
        println("  status card: " + texts(screenRoot(screen).getChildAt(0)))
        screenRows(screen).forEach { println("  row ${it.title}: on=${it.switch.isChecked} enabled=${it.switch.isEnabled}") }

        println("== module loading")
        // Host keeps the first module instance it creates, so every load calls handleLoadPackage
        // again on that one object. The loads for another package and for the target's web process
        // are meant to install nothing, as the getGoto print shows.
        Host.load(app, "com.example.other")
        Host.load(app, Config.TARGET_PACKAGE, Config.TARGET_PACKAGE + ":web")
        print("other package and process; Relate.getGoto", Host.call(Relate("", "vertical_av"), "getGoto"))
        // Loading for the module's own package is what makes isModuleActive answer true.
        Host.load(app, Config.MODULE_PACKAGE)
        print("MainActivity.isModuleActive", Host.call(screen, "isModuleActive"))
        // Only this load, for the target's main process, installs the hooks that runJobs
        // exercises.
        Host.load(app, Config.TARGET_PACKAGE)

        runJobs("switches at their defaults")
        // Rows are looked up again by title, and tap waits for the saved value, so the next run
        // reads the new setting.
        tap(screenRows(screen).first { it.title == "直接隐藏首页竖屏卡片" })
        runJobs("after tapping \"直接隐藏首页竖屏卡片\" on")
        tap(screenRows(screen).first { it.title == "启用屏蔽竖屏模式" })
        runJobs("after tapping the master switch off")
    }
}
