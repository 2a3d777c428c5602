package edithopper

import android.app.Activity
import android.app.Dialog
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import app.account.TradingSettings
import app.analytics.HopperSession
import app.analytics.MarketUtils
import app.auth.LoaderManager
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.BaseConfigScreen
import com.mellavel.screens.edit_hopper.config_main.ConfigMainActivity
import config.HopperConfigStore
import maintab.MainTabs
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import testsupport.AppRun
import unnamed.HopperConfig
import unnamed.PelmelixHopper
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The way a user reaches the edit-hopper screens: main tabs, the dashboard's config button, then the hub's cards. */
object EditHopperRun {
    /** Positions tab → (the hopper called [hopper] picked in the top menu) → config button → the screen the dashboard opens for its kind. */
    fun <T : Activity> configFromDashboard(type: Class<T>, hopper: String? = null): T {
        val main = MainTabs.open(R.id.positionsTab)
        AppRun.waitUntil(20_000) { HopperSession.instance.hopper != null && !loaderShown() }
        if (hopper != null) positionstab.Dashboard.pick(main, hopper)
        AppRun.waitUntil(20_000) { !loaderShown() }
        AppRun.click(main, R.id.positionsGoConfigButton)
        return settled(AppRun.reach(main, type))
    }

    fun hub(): ConfigMainActivity = configFromDashboard(ConfigMainActivity::class.java)

    /** The base-config grid, with the hopper's config loaded into the store. */
    fun baseConfig(): BaseConfigScreen {
        val hub = hub()
        AppRun.click(hub, R.id.baseconfigButton)
        return settled(AppRun.reach(hub, BaseConfigScreen::class.java)).also { AppRun.waitUntil { HopperConfigStore.instance.config != null } }
    }

    /** Taps the base-config card at [position] and returns the editor it opens. */
    fun <T : Activity> editor(position: Int, type: Class<T>): T {
        val grid = baseConfig()
        row(grid.findViewById(R.id.baseConfigScreenRecyclerView), position).performClick()
        return settled(AppRun.reach(grid, type))
    }

    fun <T : Activity> settled(activity: T): T = activity.also { AppRun.waitUntil(15_000) { !loaderShown() } }

    fun loaderShown() =
        (LoaderManager::class.java.getDeclaredField("dialog").apply { isAccessible = true }.get(LoaderManager.instance) as Dialog?)?.isShowing == true

    /** A tap on a list row where the screen listens through RecyclerTouchListener (touch, not click). */
    fun touchRow(list: RecyclerView, position: Int) {
        val row = row(list, position)
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        AppRun.idle()
    }

    /** The row at [position], scrolled into view. */
    fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        return MainTabs.row(list, position)
    }

    /** The row of [list] that shows [title] (with a switch, when [withSwitch]); rows off screen are scrolled to. */
    fun row(list: RecyclerView, title: String, withSwitch: Boolean = false): View {
        AppRun.waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        for (position in 0 until list.adapter!!.itemCount) {
            val row = row(list, position)
            if (texts(row).contains(title) && (!withSwitch || row.findViewById<View>(R.id.prideNexSwitch) != null)) return row
        }
        error("no row \"$title\" in ${texts(list)}")
    }

    /** Taps the switch of the row that shows [title]; like a finger, it is pressed while it clicks. */
    fun toggle(list: RecyclerView, title: String) {
        val switch = row(list, title, withSwitch = true).findViewById<Switch>(R.id.prideNexSwitch)
        switch.isPressed = true
        switch.performClick()
        switch.isPressed = false
        AppRun.idle()
    }

    fun tapRow(list: RecyclerView, title: String) {
        row(list, title).performClick()
        AppRun.idle()
    }

    /** A tap on the row that shows [title] where the screen listens through RecyclerTouchListener. */
    fun touchRow(list: RecyclerView, title: String) {
        val row = row(list, title)
        touchRow(list, list.getChildAdapterPosition(row))
    }

    /** Back on [screen] after the screen above it finished, as the system brings it back. */
    fun returnTo(screen: Activity) {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.callActivityOnRestart(screen)
        instrumentation.callActivityOnStart(screen)
        instrumentation.callActivityOnResume(screen)
        AppRun.idle()
    }

    /** Types [value] into the number dialog that shows now and applies it. */
    fun enterNumber(value: String) {
        val dialog = AppRun.windows().first { it.isShown && it.findViewById<View>(R.id.alertDialogNumberOnlyTextEdit) != null }
        dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).setText(value)
        dialog.findViewById<View>(R.id.alertDialogNumberOnlyApplyButton).performClick()
        AppRun.idle()
    }

    /** Picks [index] in the number-picker dialog that shows now and applies it. */
    fun pick(index: Int) {
        val dialog = AppRun.windows().first { it.isShown && it.findViewById<View>(R.id.alertNumberPicker) != null }
        dialog.findViewById<NumberPicker>(R.id.alertNumberPicker).value = index
        dialog.findViewById<View>(R.id.numberPickerApplyButton).performClick()
        AppRun.idle()
    }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun string(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

    /** The action button of the dialog that shows now (success, error, info, warning). */
    fun pressDialog(id: Int) {
        AppRun.waitUntil { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<View>(id) != null } == true }
        (ShadowDialog.getLatestDialog() as Dialog).findViewById<View>(id).performClick()
        AppRun.idle()
    }

    fun waitFor(text: String) = MainTabs.waitFor(text)

    /** The hopper's config as the server now holds it, read through the app's own SDK. */
    fun serverConfig(hopperId: String): HopperConfig {
        var config: HopperConfig? = null
        var error: HopperAPIError? = null
        val done = CountDownLatch(1)
        PelmelixHopper.getConfig(hopperId) { c, e -> config = c; error = e; done.countDown() }
        done.await(10, TimeUnit.SECONDS)
        return config ?: error(error?.errMessage ?: "no config")
    }

    /** A fresh app process: no hopper chosen yet (the dashboard then opens on the default one, hopper 1), nothing held. */
    fun freshProcess() {
        MarketUtils.setSelectedPair("")
        HopperSession.instance = HopperSession()
        HopperConfigStore.instance = HopperConfigStore()
        TradingSettings.instance = TradingSettings()
    }

    /** The stand-in server starts from its seed as changed by [change]. */
    fun seed(change: JsonObject.() -> Unit) {
        val seed = JsonParser.parseString(File("stubs/server/seed.json").readText()).asJsonObject
        seed.change()
        val file = File.createTempFile("seed-", ".json").apply { deleteOnExit(); writeText(seed.toString()) }
        System.setProperty("standin.seed", file.path)
    }

    /** The stand-in server starts from a seed in which hopper 1 is changed by [change] (a copy bot, no plan...). */
    fun seedHopper(change: JsonObject.() -> Unit) = seed { getAsJsonArray("hoppers")[0].asJsonObject.change() }

    fun defaultSeed() { System.clearProperty("standin.seed") }
}
