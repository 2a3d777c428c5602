package marketplace

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import com.mellavel.screens.edit_hopper.signal_config.signal_config_main.SignalConfigMainActivity
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.mellavel.screens.main_tab.marketplace.marketplace_all_items.MarketplaceAllItemsActivity
import com.mellavel.screens.main_tab.marketplace.seller_detail.SellerDetailActivity
import com.mellavel.screens.main_tab.marketplace.signal_detail.SignalDetailActivity
import com.mellavel.screens.main_tab.marketplace.strategy_detail.StrategyDetailActivity
import com.mellavel.screens.main_tab.marketplace.subscription_detail.SubscriptionDetailActivity
import com.mellavel.screens.main_tab.marketplace.subscription_summary.SubscriptionSummaryActivity
import com.mellavel.screens.main_tab.marketplace.template_detail.TemplateDetailActivity
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesBackend
import maintab.MainTabs
import maintab.MainTabs.showing
import maintab.MainTabs.tap
import maintab.MainTabs.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testsupport.AppRun

@RunWith(RobolectricTestRunner::class)
class MarketplaceJobsTest {
    private val state get() = AppRun.server.state

    @After
    fun storeAnswersUnpaid() {
        Purchases.backend = PurchasesBackend()
    }

    private fun home(arrange: () -> Unit = {}): TabBarMainActivity =
        MainTabs.open(R.id.marketPlaceTab, arrange).also { waitFor("Breakout Alerts") }

    private fun market(kind: String, index: Int, key: String) = state.marketItems(kind)[index].asJsonObject.get(key).asString

    /** The demo hopper follows no signal (the seed has it follow signal 1). */
    private fun followNoSignal() {
        val signals = state.hopper("1")!!.getAsJsonArray("_signals")
        while (signals.size() > 0) signals.remove(0)
    }

    /** The user holds no plan (a held plan counts as the signal bought). */
    private fun noPlans() {
        val plans = state.userByLogin("demo")!!.getAsJsonArray("_subscriptions")
        while (plans.size() > 0) plans.remove(0)
    }

    /** The top cards show the two best rated items: the seed's first (downloaded) one, then this paid one. */
    private fun rateAboveTheFreeOnes(kind: String, index: Int) =
        state.marketItems(kind)[index].asJsonObject.addProperty("rating", "4.9")

    /** The demo hopper is on the free Pioneer plan, so the paid plans are offered. */
    private fun pioneerHopper() = state.hopper("1")!!.addProperty("subscription", "Pioneer")

    private fun openSignal(card: Int, button: String, arrange: () -> Unit = {}): SignalDetailActivity {
        val main = home(arrange)
        tap(card)
        val detail = MainTabs.next(main, SignalDetailActivity::class.java)
        AppRun.waitUntil { detail.findViewById<TextView>(R.id.signalDetailBottomDownloadText).text == button }
        return detail
    }

    @Test
    fun homeShowsBestRatedItemsAndStorePricesThenDropsTheLoader() {
        home(::pioneerHopper)
        waitFor("Steady Grower")
        AppRun.waitUntil { showing("$9.99") }
        AppRun.waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertTrue(showing("RSI Dip Buyer"))
    }

    @Test
    fun theHopperPickerOpensAgainAfterItIsClosed() {
        val top = home().findViewById<android.view.View>(R.id.marketplaceTopButton)
        tap(R.id.marketplaceTopButton)
        assertFalse(top.isEnabled)
        AppRun.waitUntil { AppRun.windows().any { it.findViewById<android.view.View>(R.id.cyvaToBackButton)?.isShown == true } }
        tap(R.id.cyvaToBackButton)
        AppRun.waitUntil { top.isEnabled }
    }

    @Test
    fun allSignalsMineAndSearchThenATapOpensTheSignal() {
        val main = home()
        tap(R.id.viewAllSignalsButton)
        val all = MainTabs.next(main, MarketplaceAllItemsActivity::class.java)
        val list = all.findViewById<RecyclerView>(R.id.marketplaceAllItemsRecyclerView)
        AppRun.waitUntil { list.adapter?.itemCount == 2 }
        AppRun.click(all, R.id.marketplaceAllItemsUserListButton)
        assertEquals(1, list.adapter!!.itemCount)
        AppRun.click(all, R.id.marketplaceAllItemsAllListButton)
        AppRun.type(all, R.id.marketplaceAllItemsSearchBarTextEdit, "scout")
        assertEquals(1, list.adapter!!.itemCount)
        MainTabs.tapRow(list, 0)
        assertEquals(market("signals", 1, "signalId"), MainTabs.next(all, SignalDetailActivity::class.java).intent.getStringExtra("signalID"))
    }

    @Test
    fun allStrategiesMineThenATapOpensTheStrategy() {
        val main = home()
        tap(R.id.viewAllStrategiesButton)
        val all = MainTabs.next(main, MarketplaceAllItemsActivity::class.java)
        val list = all.findViewById<RecyclerView>(R.id.marketplaceAllItemsRecyclerView)
        AppRun.waitUntil { list.adapter?.itemCount == 3 }
        AppRun.click(all, R.id.marketplaceAllItemsUserListButton)
        AppRun.waitUntil { list.adapter?.itemCount == 1 }
        AppRun.click(all, R.id.marketplaceAllItemsAllListButton)
        MainTabs.tapRow(list, 1)
        assertEquals(market("strategies", 1, "id"), MainTabs.next(all, StrategyDetailActivity::class.java).intent.getStringExtra("strategyID"))
    }

    @Test
    fun followedFreeSignalUnsubscribesAndSubscribesAgain() {
        val detail = openSignal(R.id.topSignalFirstItem, "Unsubscribe")
        tap(R.id.signalDetailDownloadButton)
        waitFor("Unsub sig succ")
        tap(R.id.pelmelixSuccessAlertButton)
        AppRun.waitUntil { detail.findViewById<TextView>(R.id.signalDetailBottomDownloadText).text == "Subscribe" }
        assertEquals(0, state.hopper("1")!!.getAsJsonArray("_signals").size())
        tap(R.id.signalDetailDownloadButton)
        waitFor("Purchase sig succ")
        assertEquals(1, state.hopper("1")!!.getAsJsonArray("_signals").size())
    }

    @Test
    fun paidSignalIsBoughtRegisteredAndFollowed() {
        Purchases.backend = MainTabs.PaidStore()
        openSignal(R.id.topSignalSecondItem, "Subscribe") { noPlans(); followNoSignal() }
        tap(R.id.signalDetailDownloadButton)
        waitFor("Purchase sig succ")
        assertEquals(1, state.userByLogin("demo")!!.getAsJsonArray("_subscriptions").size())
        assertEquals(market("signals", 1, "id"), state.hopper("1")!!.getAsJsonArray("_signals")[0].asJsonObject.get("id").asString)
    }

    @Test
    fun unpaidStoreLeavesThePaidSignalUnfollowed() {
        val detail = openSignal(R.id.topSignalSecondItem, "Subscribe") { noPlans(); followNoSignal() }
        tap(R.id.signalDetailDownloadButton)
        AppRun.settle(1_000)
        assertFalse(showing("Purchase sig succ"))
        assertEquals(0, state.hopper("1")!!.getAsJsonArray("_signals").size())
        assertNull(shadowOf(detail).nextStartedActivity)
    }

    @Test
    fun configureOpensTheFollowedSignalsSettings() {
        val detail = openSignal(R.id.topSignalFirstItem, "Unsubscribe")
        tap(R.id.signalDetailConfigureButton)
        assertEquals(market("signals", 0, "id"), MainTabs.next(detail, SignalConfigMainActivity::class.java).intent.getStringExtra("itemID"))
    }

    @Test
    fun freeStrategyIsDownloadedAndReopensAsDownloaded() {
        val main = home()
        tap(R.id.topStrategySecondItem)
        val detail = MainTabs.next(main, StrategyDetailActivity::class.java)
        AppRun.waitUntil { detail.findViewById<TextView>(R.id.strategyDetailDownloadButtonText).text == "Download" }
        tap(R.id.strategyDetailOverviewBottomView)
        waitFor("Strategy success downloaded")
        tap(R.id.pelmelixSuccessAlertButton)
        AppRun.waitUntil { detail.isFinishing }
        tap(R.id.topStrategySecondItem)
        val again = MainTabs.next(main, StrategyDetailActivity::class.java)
        AppRun.waitUntil { again.findViewById<TextView>(R.id.strategyDetailDownloadButtonText).text == "Already downloaded" }
    }

    @Test
    fun paidStrategyIsBoughtWithThePaidStoreOnly() {
        val main = home { rateAboveTheFreeOnes("strategies", 1) }
        tap(R.id.topStrategySecondItem)
        val detail = MainTabs.next(main, StrategyDetailActivity::class.java)
        AppRun.waitUntil { detail.findViewById<TextView>(R.id.strategyDetailDownloadButtonText).text == "Buy" }
        tap(R.id.strategyDetailOverviewBottomView)
        AppRun.settle(1_000)
        assertFalse(showing("Purchase str succ"))
        Purchases.backend = MainTabs.PaidStore()
        tap(R.id.strategyDetailOverviewBottomView)
        waitFor("Purchase str succ")
    }

    @Test
    fun freeTemplateIsDownloadedThenMyTemplatesOpensItAsMine() {
        val main = home()
        waitFor("Steady Grower")
        tap(R.id.topTemplateSecondItem)
        val free = MainTabs.next(main, TemplateDetailActivity::class.java)
        AppRun.waitUntil { free.findViewById<TextView>(R.id.templateDetailDownloadButtonText).text == "Download" }
        tap(R.id.templateDetailDownloadButton)
        waitFor("Down temp succ")
        tap(R.id.pelmelixSuccessAlertButton)
        AppRun.waitUntil { free.isFinishing }
        tap(R.id.viewAllTemplatesButton)
        val all = MainTabs.next(main, MarketplaceAllItemsActivity::class.java)
        val list = all.findViewById<RecyclerView>(R.id.marketplaceAllItemsRecyclerView)
        AppRun.waitUntil { list.adapter?.itemCount == 3 }
        AppRun.click(all, R.id.marketplaceAllItemsUserListButton)
        AppRun.waitUntil { list.adapter?.itemCount == 2 }
        MainTabs.tapRow(list, 0)
        val mine = MainTabs.next(all, TemplateDetailActivity::class.java)
        assertEquals(market("templates", 0, "id"), mine.intent.getStringExtra("templateID"))
        AppRun.waitUntil { mine.findViewById<TextView>(R.id.templateDetailDownloadButtonText).text == "Already downloaded" }
    }

    @Test
    fun paidTemplateIsBoughtWithThePaidStoreOnly() {
        val main = home { rateAboveTheFreeOnes("templates", 1) }
        waitFor("Aggressive Alts")
        tap(R.id.topTemplateSecondItem)
        val paid = MainTabs.next(main, TemplateDetailActivity::class.java)
        AppRun.waitUntil { paid.findViewById<TextView>(R.id.templateDetailDownloadButtonText).text == "Buy" }
        tap(R.id.templateDetailDownloadButton)
        AppRun.settle(1_000)
        assertFalse(showing("Purchase temp succ"))
        Purchases.backend = MainTabs.PaidStore()
        tap(R.id.templateDetailDownloadButton)
        waitFor("Purchase temp succ")
    }

    @Test
    fun reviewOfAFollowedSignalIsSent() {
        val detail = openSignal(R.id.topSignalFirstItem, "Unsubscribe")
        tap(R.id.signalReviewText)
        AppRun.type(detail, R.id.signalCommentText, "Clear entries, good exits")
        tap(R.id.signalDetailReviewSendButton)
        waitFor("Do you want send review")
        tap(R.id.pelmelixQuestionAlertPositiveButton)
        waitFor("Reviews sent success")
        val reviews = state.marketItems("signals")[0].asJsonObject.getAsJsonObject("reviews").getAsJsonArray("data")
        assertEquals("Clear entries, good exits", reviews.last().asJsonObject.get("review").asString)
    }

    @Test
    fun aRefusedReviewShowsTheErrorInsteadOfSuccess() {
        val detail = openSignal(R.id.topSignalFirstItem, "Unsubscribe")
        tap(R.id.signalReviewText)
        AppRun.type(detail, R.id.signalCommentText, "Clear entries, good exits")
        tap(R.id.signalDetailReviewSendButton)
        waitFor("Do you want send review")
        state.sessions.clear()
        tap(R.id.pelmelixQuestionAlertPositiveButton)
        AppRun.waitUntil { AppRun.windows().any { it.findViewById<android.view.View>(R.id.pelmelixMainAlertButton)?.isShown == true } }
        assertFalse(showing("Reviews sent success"))
    }

    @Test
    fun emptyReviewIsNotSent() {
        val detail = openSignal(R.id.topSignalFirstItem, "Unsubscribe")
        tap(R.id.signalReviewText)
        AppRun.type(detail, R.id.signalCommentText, "   ")
        tap(R.id.signalDetailReviewSendButton)
        assertFalse(showing("Do you want send review"))
    }

    @Test
    fun sellerShowsTheirItems() {
        val detail = openSignal(R.id.topSignalFirstItem, "Unsubscribe")
        tap(R.id.signalDetailSellerCardView)
        val seller = MainTabs.next(detail, SellerDetailActivity::class.java)
        waitFor("Quant research team.")
        val items = seller.findViewById<RecyclerView>(R.id.marketplaceItemsRecyclerView)
        AppRun.waitUntil { items.adapter?.itemCount == 3 }
        MainTabs.tapRow(items, 0)
        assertEquals(market("signals", 0, "id"), MainTabs.next(seller, SignalDetailActivity::class.java).intent.getStringExtra("signalID"))
    }

    @Test
    fun unknownSellerShowsTheServerError() {
        val detail = openSignal(R.id.topSignalFirstItem, "Unsubscribe") { state.market.getAsJsonArray("sellers").remove(0) }
        tap(R.id.signalDetailSellerCardView)
        MainTabs.next(detail, SellerDetailActivity::class.java)
        waitFor("Unknown seller")
    }

    @Test
    fun explorerPlanIsBoughtWithThePaidStoreAndRegistered() {
        val main = home(::pioneerHopper)
        MainTabs.tapRow(main.findViewById(R.id.main_recycler), 0)
        val plan = MainTabs.next(main, SubscriptionDetailActivity::class.java)
        waitFor("$9.99")
        tap(R.id.subscriptionDetailBuyButton)
        val summary = MainTabs.next(plan, SubscriptionSummaryActivity::class.java)
        waitFor("$9.99")
        val subscriptions = state.userByLogin("demo")!!.getAsJsonArray("_subscriptions")
        val before = subscriptions.size()
        tap(R.id.subscriptionSummaryCompleteButton)
        AppRun.settle(1_000)
        assertEquals(before, subscriptions.size())
        Purchases.backend = MainTabs.PaidStore()
        tap(R.id.subscriptionSummaryCompleteButton)
        MainTabs.next(summary, TabBarMainActivity::class.java)
        assertEquals("Explorer", subscriptions.last().asJsonObject.get("planName").asString)
    }
}
