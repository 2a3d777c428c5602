package positionstab

import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import com.mellavel.screens.edit_hopper.config_main.ConfigMainActivity
import com.mellavel.screens.main_tab.positions.stats.web_view_stats_screen.PositionsStatisticsWebViewScreen
import com.mellavel.screens.main_tab.positions.synchronize.allowed_coins_screen.SynchronizeAllowedCoinsActivity
import com.mellavel.screens.main_tab.positions.synchronize.main_screen.SynchronizeExchangeScreen
import maintab.MainTabs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import positionstab.Dashboard.tap
import testsupport.AppRun

@RunWith(RobolectricTestRunner::class)
class DashboardToolsTest {
    private val hopper get() = Dashboard.state.hopper("1")!!

    /** A finger on the switch: pressed while it toggles, as a touch does. */
    private fun press(switch: CompoundButton) {
        switch.isPressed = true
        switch.performClick()
        switch.isPressed = false
        AppRun.idle()
    }

    @Test
    fun theOutputLogListsTheHoppersEntriesAndOpensAgain() {
        val main = Dashboard.open()
        tap(R.id.hopperActivityButton)
        MainTabs.waitFor("Checked 4 coins, no buy signal")
        tap(R.id.outputFilterAllButton)
        MainTabs.waitFor("Bought 1.5 SOL at 140 USDT")
        tap(R.id.outputFilterErrorButton)
        MainTabs.waitFor("Order for ADA rejected: insufficient balance")
        tap(R.id.outputCloseButton)
        AppRun.waitUntil { Dashboard.fragment(main).hopperActivityButton.isEnabled }
    }

    @Test
    fun statisticsLoadTheStatsPageFromTheStandInServer() {
        val main = Dashboard.open()
        tap(R.id.positionsStatsButton)
        val stats = MainTabs.next(main, PositionsStatisticsWebViewScreen::class.java)
        val url = shadowOf(stats.findViewById<WebView>(R.id.statsWebView)).lastLoadedUrl
        assertTrue(url, url.startsWith(AppRun.server.baseUrl + "/app/mobile-stats?tmpl=component"))
        assertTrue(url, url.endsWith("&hopper_id=1"))
        val page = java.net.URL(url).readText()
        assertTrue(page, page.contains("Momentum Bot statistics"))
    }

    @Test
    fun anUnsyncedCoinIsSyncedAndAutoSyncIsSaved() {
        val main = Dashboard.open()
        tap(R.id.positionsSyncButton)
        val sync = MainTabs.next(main, SynchronizeExchangeScreen::class.java)
        val list = sync.findViewById<RecyclerView>(R.id.synchronizeExchangeRecyclerView)
        press(MainTabs.row(list, 0).findViewById<Switch>(R.id.synchronizeExchangeSwitch))
        Dashboard.confirmAndClose()
        AppRun.waitUntil { hopper.getAsJsonArray("_positions").any { it.asJsonObject.get("currency").asString == "ADA" } }
        press(sync.findViewById<Switch>(R.id.synchronizeExchangeAutomaticSyncSwitch))
        AppRun.waitUntil { hopper.getAsJsonObject("_config").get("autosync")?.asString == "1" }
        tap(R.id.synchronizeCoinsAmountsSelectCoinButton)
        val coins = MainTabs.next(sync, SynchronizeAllowedCoinsActivity::class.java)
        val rows = coins.findViewById<RecyclerView>(R.id.synchronizeCoinsAndAmountsAllowedCoinsRecyclerView)
        Dashboard.touch(MainTabs.row(rows, 0), rows)
        val dropped = coins.displayedCoins[0].first
        tap(R.id.synchronizeCoinsAndAmountsAllowedCoinsSaveButton)
        AppRun.waitUntil { coins.allowedCoins.none { it == dropped } && Dashboard.shown(R.id.pelmelixSuccessAlertButton) }
        tap(R.id.pelmelixSuccessAlertButton)
        assertTrue(hopper.getAsJsonObject("_config").getAsJsonArray("allowed_coins").none { it.asString == dropped })
    }

    @Test
    fun aRefusedAutoSyncSaveTurnsTheSwitchBackAndShowsTheError() {
        val main = Dashboard.open()
        tap(R.id.positionsSyncButton)
        val sync = MainTabs.next(main, SynchronizeExchangeScreen::class.java)
        AppRun.server.state.sessions.clear()
        val switch = sync.findViewById<Switch>(R.id.synchronizeExchangeAutomaticSyncSwitch)
        press(switch)
        AppRun.waitUntil { Dashboard.shown(R.id.pelmelixMainAlertButton) }
        assertFalse(switch.isChecked)
        assertEquals("0", hopper.getAsJsonObject("_config").get("autosync").asString)
    }

    @Test
    fun aCoinWithAClearedRateIsNotSynced() {
        val main = Dashboard.open()
        tap(R.id.positionsSyncButton)
        val sync = MainTabs.next(main, SynchronizeExchangeScreen::class.java)
        val row = MainTabs.row(sync.findViewById(R.id.synchronizeExchangeRecyclerView), 0)
        row.findViewById<EditText>(R.id.synchronizeExchangeAmountRateTextInputEditText).setText("")
        press(row.findViewById<Switch>(R.id.synchronizeExchangeSwitch))
        tap(R.id.pelmelixQuestionAlertPositiveButton)
        AppRun.settle(1_000)
        assertTrue(hopper.getAsJsonArray("_positions").none { it.asJsonObject.get("currency").asString == "ADA" })
    }

    @Test
    fun aPaperTradingHopperGetsADeposit() {
        val main = Dashboard.open()
        Dashboard.pickPaperKraken(main)
        val before = Dashboard.state.hopper("2")!!.getAsJsonObject("_wallet").get("EUR").asDouble
        tap(R.id.positionsBalanceButton)
        val pages = Dashboard.view<androidx.viewpager2.widget.ViewPager2>(R.id.balanceViewPager)!!
        AppRun.waitUntil { (pages.adapter?.itemCount ?: 0) == 3 }
        pages.currentItem = 1
        AppRun.waitUntil { Dashboard.view<EditText>(R.id.balanceMainEditText)?.isShown == true }
        Dashboard.view<EditText>(R.id.balanceMainEditText)!!.setText("250")
        tap(R.id.balanceButton)
        Dashboard.confirmAndClose()
        AppRun.waitUntil { Dashboard.state.hopper("2")!!.getAsJsonObject("_wallet").get("EUR").asDouble == before + 250 }
    }

    @Test
    fun theConfigButtonOpensTheTradingBotConfiguration() {
        val main = Dashboard.open()
        tap(R.id.positionsGoConfigButton)
        MainTabs.next(main, ConfigMainActivity::class.java)
        assertEquals("1", app.analytics.HopperSession.instance.hopper?.id)
    }
}
