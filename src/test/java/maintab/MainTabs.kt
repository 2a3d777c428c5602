package maintab

import android.app.Activity
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.analytics.HopperSession
import app.analytics.MarketUtils
import app.analytics.OrderBookHolder
import app.analytics.TickerStore
import app.market.MarketPoller
import app.market.TickerClient
import app.market.TickerPoller
import app.model2.HopperStateHolder
import app.trademodels.CandleSize
import config.HopperConfigStore
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mellavel.R
import com.mellavel.screens.auth.login_screen.LoginScreen
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchasesBackend
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.StoreTransaction
import testsupport.AppRun

/** The way a user reaches a main tab: launcher, intro skipped, signed in as the demo user, tab tapped. */
object MainTabs {
    /** [arrange] runs once the run's fresh stand-in server is up, before anything is signed in or loaded. */
    fun open(tab: Int, arrange: () -> Unit = {}): TabBarMainActivity {
        freshProcess()
        var screen = AppRun.launch()
        arrange()
        while (screen !is LoginScreen && screen !is TabBarMainActivity) {
            screen.findViewById<View>(R.id.skipButton)?.performClick()
            screen = AppRun.follow(screen)
        }
        if (screen is LoginScreen) {
            AppRun.type(screen, R.id.loginScreenUsernameEditText, AppRun.USER)
            AppRun.type(screen, R.id.loginScreenPasswordEditText, AppRun.PASSWORD)
            AppRun.click(screen, R.id.loginButton)
        }
        val main = AppRun.reach(screen, TabBarMainActivity::class.java)
        // As a user first sees the positions tab, which loads the working hopper the other tabs read.
        if (tab != R.id.positionsTab) AppRun.waitUntil { HopperSession.instance.hopper != null }
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = tab
        AppRun.idle()
        return main
    }

    /**
     * Each run starts as a fresh process would: Robolectric makes a new Application per test but keeps
     * static state, so the session, stores and pollers of an earlier run and lifecycle's factory for
     * AndroidViewModels (which keeps the first Application it saw) are dropped.
     */
    private fun freshProcess() {
        HopperSession.instance.run { hopperHandler.removeCallbacksAndMessages(null); walletHandler.removeCallbacksAndMessages(null) }
        HopperSession.instance = HopperSession()
        MarketUtils.selectedPair = ""
        MarketUtils.timeframeOption = CandleSize("4 hr", "14400")
        MarketPoller.instance = MarketPoller()
        TickerPoller.instance = TickerPoller()
        TickerClient.instance.run { closeSocket(); exchange = "" }
        OrderBookHolder.instance = OrderBookHolder()
        TickerStore.instance = TickerStore()
        HopperConfigStore.instance = HopperConfigStore()
        HopperStateHolder.instance = HopperStateHolder()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    fun <T : Activity> next(from: Activity, type: Class<T>): T = AppRun.reach(from, type)

    fun showing(text: String) = AppRun.visibleTexts().any { text in it }

    fun waitFor(text: String) = AppRun.waitUntil { showing(text) }

    /** Taps the view with [id] in whichever window shows it (screens, dialogs, sheets). */
    fun tap(id: Int) {
        AppRun.windows().firstNotNullOf { w -> w.findViewById<View>(id)?.takeIf { it.isShown } }.performClick()
        AppRun.idle()
    }

    fun row(list: RecyclerView, position: Int): View {
        AppRun.waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun tapRow(list: RecyclerView, position: Int) {
        row(list, position).performClick()
        AppRun.idle()
    }

    /** A store that takes the money: only tests install it (the app's own store answers unpaid). */
    class PaidStore : PurchasesBackend() {
        override fun purchase(activity: Activity, product: StoreProduct, appUserId: String, callback: PurchaseCallback) =
            callback.onCompleted(StoreTransaction("GPA.test-${product.id}"), CustomerInfo(setOf(product.id)))
    }
}
