package tradetab

import android.content.Intent
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AppConfig
import app.analytics.HopperSession
import app.order.TradeTabFragment
import com.mellavel.R
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.mellavel.screens.main_tab.trade_tab.screens.chart_orderbook.TradeTabChartAndOrderbookScreen
import config.HopperConfigStore
import currencyselect.CurrencySelectDialog
import maintab.MainTabs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import positionstab.Dashboard
import positionstab.Dashboard.tap
import testsupport.AppRun

@RunWith(RobolectricTestRunner::class)
class TradeTabTest {
    private val orders get() = Dashboard.state.hopper("1")!!.getAsJsonArray("_orders")

    /** The trade tab with the default hopper's BTC/USDT market loaded. */
    private fun trade(): Pair<TabBarMainActivity, TradeTabFragment> {
        val main = Dashboard.open()
        main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.tradeTab
        AppRun.idle()
        val f = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as TradeTabFragment
        AppRun.waitUntil { f.pair == "BTC/USDT" && f.totalQuoteCurrencyValueText.text.isNotEmpty() }
        return main to f
    }

    private fun chart(): TradeTabChartAndOrderbookScreen {
        val (main, _) = trade()
        tap(R.id.tradeChartButton)
        return MainTabs.next(main, TradeTabChartAndOrderbookScreen::class.java)
    }

    /** Rebuilds [screen] as on rotation. */
    private fun recreate(screen: TradeTabChartAndOrderbookScreen) =
        (AppRun.controllers[screen]!!.recreate().get() as TradeTabChartAndOrderbookScreen).also { AppRun.idle() }

    private fun type(field: EditText, text: String) {
        field.requestFocus()
        field.setText(text)
        AppRun.idle()
    }

    private fun order(f: TradeTabFragment, price: String, amount: String) {
        type(f.quoteCurrencyPrice, price)
        type(f.targetCurrencyAmount, amount)
        assertTrue(f.orderButton.isEnabled)
        tap(R.id.tradeBuyOrSellButton)
        tap(R.id.pelmelixQuestionAlertPositiveButton)
    }

    @Test
    fun aLimitBuyReachesTheServerAndItsResultIsShown() {
        val (_, f) = trade()
        type(f.quoteCurrencyPrice, "50000")
        tap(R.id.tradeFiftyPercentButton)
        assertEquals(512.5 * 0.5 / 50000, f.tradeState.amount, 1e-9)
        order(f, "50000", "0.002")
        MainTabs.waitFor("Order place success")
        val placed = orders.last().asJsonObject
        assertEquals("BTC/USDT", placed.get("pair").asString)
        assertEquals("buy", placed.get("orderType").asString)
        assertEquals(0.002, placed.get("amount").asDouble, 0.0)
    }

    @Test
    fun aTickerUpdateKeepsTheChosenMarketOrderAndAmount() {
        val (_, f) = trade()
        type(f.quoteCurrencyPrice, "50000")
        tap(R.id.tradeMarketButton)
        type(f.targetCurrencyAmount, "0.002")
        assertEquals(0.002, f.tradeState.amount, 0.0)
        LocalBroadcastManager.getInstance(f.requireContext()).sendBroadcast(Intent(AppConfig.tickerChangedEvent))
        AppRun.idle()
        assertEquals("market", f.tradeState.orderType)
        assertEquals(0.002, f.tradeState.amount, 0.0)
    }

    @Test
    fun aStoppedTabLeavesWalletEventsUntilItStartsAgain() {
        val (main, f) = trade()
        val shown = f.totalQuoteCurrencyValueText.text.toString()
        val controller = AppRun.controllers[main]!!.pause().stop()
        HopperSession.getInstance().assets["USDT"] = "1"
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent(AppConfig.walletChangedEvent))
        AppRun.idle()
        assertEquals(shown, f.totalQuoteCurrencyValueText.text.toString())
        synchronized(AppRun.server.state) { Dashboard.state.hopper("1")!!.getAsJsonObject("_wallet").addProperty("USDT", "2") }
        controller.start().resume()
        AppRun.waitUntil { f.totalQuoteCurrencyValueText.text.toString() == "2 USDT" }
    }

    @Test
    fun aBuyAboveTheBalanceIsRefused() {
        val (_, f) = trade()
        order(f, "50000", "1")
        MainTabs.waitFor("You don't have enough USDT")
        assertEquals(1, orders.size())
    }

    @Test
    fun anEmptyAmountLeavesTheOrderButtonOff() {
        val (_, f) = trade()
        type(f.quoteCurrencyPrice, "50000")
        type(f.targetCurrencyAmount, "")
        assertFalse(f.orderButton.isEnabled)
        tap(R.id.tradeSellButton)
        assertEquals("sell", f.orderSide)
        assertFalse(f.orderButton.isEnabled)
    }

    @Test
    fun anOrderTheServerRejectsShowsItsError() {
        val (_, f) = trade()
        order(f, "50000", "0")
        MainTabs.waitFor("Amount and price must be above 0")
        assertEquals(1, orders.size())
    }

    @Test
    fun theChartAndOrderBookOfAPairAndAnotherCoin() {
        val screen = chart()
        val web = shadowOf(screen.findViewById<WebView>(R.id.tradeTabChartWebView))
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.startsWith(AppRun.server.baseUrl + "/chart/mobile_chart.php?exchange=binance"))
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.contains("&period=14400&"))
        tap(R.id.tradeTabChartOrderBookButton)
        AppRun.waitUntil { screen.findViewById<TextView>(R.id.firstBuyTextPrice).text.isNotEmpty() }
        tap(R.id.tradeTabChartTargetCurrencyCardView)
        val coins = Dashboard.view<RecyclerView>(R.id.userSelectedCurrencyRecyclerView)!!
        AppRun.waitUntil { (coins.adapter?.itemCount ?: 0) > 0 }
        Dashboard.touch(MainTabs.row(coins, 0), coins)
        AppRun.waitUntil { screen.pair != "BTC/USDT" }
        assertEquals(HopperConfigStore.instance.targetCurrency, screen.targetCurrency)
    }

    @Test
    fun aCandleSizePickedAfterTheChartIsRecreatedReloadsIt() {
        val screen = chart()
        tap(R.id.tradeTabCandleSizeButton)
        val again = recreate(screen)
        val sizes = Dashboard.view<RecyclerView>(R.id.candleSizeListView)!!
        Dashboard.touch(MainTabs.row(sizes, 0), sizes)
        val web = shadowOf(again.findViewById<WebView>(R.id.tradeTabChartWebView))
        AppRun.waitUntil { web.lastLoadedUrl?.contains("&period=60&") == true }
    }

    @Test
    fun theCandleStyleSheetIsShownAgainWhenTheChartIsRecreated() {
        val screen = chart()
        tap(R.id.tradeTabCandleStyleButton)
        recreate(screen)
        MainTabs.waitFor("Candles")
    }

    @Test
    fun aCoinPickedAfterTheChartIsRecreatedIsShown() {
        val screen = chart()
        tap(R.id.tradeTabChartTargetCurrencyCardView)
        val again = recreate(screen)
        val coins = Dashboard.view<RecyclerView>(R.id.userSelectedCurrencyRecyclerView)!!
        AppRun.waitUntil { (coins.adapter?.itemCount ?: 0) > 0 }
        Dashboard.touch(MainTabs.row(coins, 0), coins)
        AppRun.waitUntil { again.pair != "BTC/USDT" }
    }

    @Test
    fun closingTheCoinSheetBeforeItsListLoadsIsSafe() {
        val screen = chart()
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        // The stand-in answers no request while its state is held, so the list arrives after the close.
        synchronized(AppRun.server.state) {
            tap(R.id.tradeTabChartTargetCurrencyCardView)
            screen.supportFragmentManager.fragments.filterIsInstance<CurrencySelectDialog>().single().dismissNow()
        }
        AppRun.settle(1_000)
        Thread.currentThread().uncaughtExceptionHandler = handler
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
