/*
 * Shows one marketplace signal in three tabs (overview, performance, reviews) and lets the user
 * subscribe, unsubscribe, buy, configure or review it. onCreate binds the views, wires the
 * listeners and calls loadSignal. loadSignal reads the signal ID from the intent, shows the loader
 * and starts seven background fetches that share one CallbackGate, then hands a plan lookup to
 * that gate's schedule. refreshTabs pushes selectedSignal, performances and exchanges into the
 * three reused fragments. isSubscribed and isPurchased decide the action buttons' labels and
 * colors, and which path the subscribe and configure clicks take.
 */
package com.mellavel.screens.main_tab.marketplace.signal_detail

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import alert.AlertDialogManager
import dialog.DialogResult
import dialog.DialogType

import com.mellavel.BaseActivity
import com.mellavel.BaseApplication
import com.mellavel.R
import com.mellavel.screens.edit_hopper.signal_config.signal_config_main.SignalConfigMainActivity
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.models.StoreProduct

import pelmelix.android.sdk.API.Hopper.Signal.GetChartData.SignalChartData
import pelmelix.android.sdk.PelmelixPurchase

import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.progress.CallbackGate
import app.signal.detail.SignalDetailOverviewFragment
import app.signal.detail.SignalPerformanceFragment
import app.signal.detail.SignalReviewFragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.PelmelixExchange
import unnamed.PelmelixHopper
import unnamed.PelmelixMarketplace
import unnamed.Exchange
import unnamed.MarketSignal
import unnamed.MarketSignalPerformance

class SignalDetailActivity : BaseActivity() {
    /**
     * Tab header labels. The selected one gets #00B2C8 text and the semibold font; the other two
     * get white text and the regular font.
     */
    lateinit var overviewButton10 : TextView
    lateinit var performanceButton10 : TextView
    lateinit var reviewButton : TextView

    /**
     * Underlines below the tab labels: #00B2C8 under the selected tab and #979797 under the
     * others.
     */
    lateinit var signalOverviewLine : View
    lateinit var signalPerformanceLine : View
    lateinit var signalReviewLine : View

    /**
     * overviewBottomView shows on the overview and performance tabs. reviewBottomView shows only
     * on the review tab, and only while isSubscribed is true.
     */
    lateinit var overviewBottomView : View
    lateinit var reviewBottomView : View

    lateinit var backButton : ConstraintLayout
    lateinit var signalLogo : ImageView
    /**
     * Its label and tint switch between subscribe and unsubscribe in updateActionButtons.
     */
    lateinit var subscribeButton : CardView
    lateinit var subscribeButtonText : TextView

    /**
     * Depending on the flags, a click opens either the terms page in a browser or the signal
     * config screen.
     */
    lateinit var configureButton : CardView
    lateinit var configureButtonText : TextView

    lateinit var sendReviewButton : ImageView
    lateinit var signalCommentText : EditText

    /**
     * Null until assigned. Every read here falls back with ?: or a null check, for example id
     * becomes "" or "0".
     */
    var selectedSignal : MarketSignal? = null
    /**
     * Both start false. They drive updateActionButtons, the review bar in selectTab, and the
     * branches in onSubscribeClicked and the configure click.
     */
    var isSubscribed = false
    var isPurchased = false
    /**
     * 0 is overview and 1 is performance; any other value, 2 as set by showReviewTab, counts as
     * review in selectTab.
     */
    var selectedTab = 0
    /**
     * Raw ID from the intent extra "signalID". sendReview converts it with toInt.
     */
    var signalId = ""

    var performances: List<MarketSignalPerformance> = arrayListOf()
    var overviewItems: List<Any> = arrayListOf()
    var reviewItems: List<Any> = arrayListOf()

    var chartData: Map<String, List<SignalChartData>> = emptyMap()
    var indexMap: Map<String, Int> = emptyMap()
    /**
     * Passed along with selectedSignal to the overview fragment in refreshTabs.
     */
    var exchanges: List<Exchange> = emptyList()

    /**
     * Each fragment is created once per activity and reused on every tab switch, so data set by
     * refreshTabs stays in it across switches.
     */
    val reviewFragment: SignalReviewFragment = SignalReviewFragment()
    val overviewFragment: SignalDetailOverviewFragment = SignalDetailOverviewFragment()
    val performanceFragment: SignalPerformanceFragment = SignalPerformanceFragment()

    /**
     * bindViews must run before setupListeners and loadSignal, because both touch lateinit views
     * and reading one before assignment throws UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tab_bar_marketplace_signal_detail)

        bindViews()
        setupListeners()
        loadSignal()

        reviewBottomView.visibility = View.GONE

        // Analytics
        AnalyticsTracker.getInstance().trackScreen("SignalDetailsScreen")
    }

    /**
     * The IDs come from tab_bar_marketplace_signal_detail, so this must follow setContentView, or
     * findViewById finds nothing.
     */
    fun bindViews() {
        overviewButton10 = findViewById(R.id.overviewText)
        performanceButton10 = findViewById(R.id.performanceText)
        reviewButton = findViewById(R.id.signalReviewText)

        signalOverviewLine = findViewById(R.id.overviewLine)
        signalPerformanceLine = findViewById(R.id.performanceLine)
        signalReviewLine = findViewById(R.id.signalReviewLine)

        overviewBottomView = findViewById(R.id.signalDetailOverviewBottomView)
        reviewBottomView = findViewById(R.id.signalDetailReviewBottomView)

        backButton = findViewById(R.id.signalDetailBackButton)
        signalLogo = findViewById(R.id.signalDetailImageView)

        subscribeButton = findViewById(R.id.signalDetailDownloadButton)
        subscribeButtonText = findViewById(R.id.signalDetailBottomDownloadText)

        sendReviewButton = findViewById(R.id.signalDetailReviewSendButton)

        configureButton = findViewById(R.id.signalDetailConfigureButton)
        configureButtonText = findViewById(R.id.signalDetailConfigureText)

        signalCommentText = findViewById(R.id.signalCommentText)
    }

    fun setupListeners() {
        // Calls the superclass back handling directly, so the header button closes the screen the
        // same way the system back key does.
        backButton.setOnClickListener { super.onBackPressed() }

        // Puts the overview fragment into flfragment2 at startup, so a tab is visible before any
        // click. The header styling stays as the layout defines it until a tab is clicked.
        val fm: FragmentManager = supportFragmentManager
        val transaction: FragmentTransaction = fm.beginTransaction()
        transaction.replace(R.id.flfragment2, overviewFragment)
        transaction.commit()

        overviewButton10.setOnClickListener {
            showOverviewTab()
        }

        performanceButton10.setOnClickListener {
            showPerformanceTab()
        }

        reviewButton.setOnClickListener {
            showReviewTab()
        }

        subscribeButton.setOnClickListener { onSubscribeClicked() }

        configureButton.setOnClickListener {
            // Example: with isPurchased false and isSubscribed false, the click only logs the
            // event and opens the terms page. If either flag is true, it opens the config screen
            // instead.
            if ((!isPurchased) && (!isSubscribed)){
                AnalyticsTracker.getInstance().logEvent2("terms_conditions_selected_more", null)
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.marketplace.example/terms")))
            } else {
                val id = selectedSignal?.id ?: ""
                val intent = Intent(this, SignalConfigMainActivity::class.java)
                intent.putExtra("itemID", id)
                // If a SignalConfigMainActivity is already in the task, it is brought forward
                // instead of a second one being created.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)
            }
        }

        sendReviewButton.setOnClickListener { sendReview() }

    }
    /**
     * Hides both bottom bars before anything else. This still happens when the method then returns
     * early because the intent has no "signalID", in which case no loader is shown and nothing is
     * fetched.
     */
    fun loadSignal() {
        overviewBottomView.visibility = View.GONE
        reviewBottomView.visibility = View.GONE

        val signalId = intent.getStringExtra("signalID") ?: return
        this.signalId = signalId

        // Despite its name, this only shows the loader; see registerEventBus.
        registerEventBus()
        val fetchSyncManager = CallbackGate()
        
        // Each acquire runs on the main thread before its launch, so it is always counted before
        // the matching fetch starts on IO. The same gate is passed to every fetch.
        fetchSyncManager.acquire()
        CoroutineScope(Dispatchers.IO).launch { SignalFetchCoroutine.start(signalId, this@SignalDetailActivity, fetchSyncManager) }
        
        fetchSyncManager.acquire()
        CoroutineScope(Dispatchers.IO).launch { PerformanceFetchCoroutine.start(signalId, this@SignalDetailActivity, fetchSyncManager) }
        
        fetchSyncManager.acquire()
        CoroutineScope(Dispatchers.IO).launch { ChartFetchCoroutine.start(signalId, this@SignalDetailActivity, fetchSyncManager) }

        fetchSyncManager.acquire()
        CoroutineScope(Dispatchers.IO).launch { fetchSignalChartData(signalId, this@SignalDetailActivity, fetchSyncManager) }

        fetchSyncManager.acquire()
        CoroutineScope(Dispatchers.IO).launch {
        // With no hopper in the session, the lookup is made with an empty hopper ID.
        val hopperId = HopperSession.getInstance().hopper?.id ?: ""
        PelmelixHopper.getSignalsInHopper(hopperId, SignalFollowCallback(this@SignalDetailActivity, fetchSyncManager, signalId)) }

        fetchSyncManager.acquire()
        CoroutineScope(Dispatchers.IO).launch { fetchSignalDistribution(signalId, this@SignalDetailActivity, fetchSyncManager) }

        fetchSyncManager.acquire()
        CoroutineScope(Dispatchers.IO).launch { PelmelixExchange.getExchanges(ExchangeListCallback(this@SignalDetailActivity, fetchSyncManager)) }

        // The plan lookup is not launched directly like the seven fetches; it is handed to the
        // gate's schedule.
        fetchSyncManager.schedule {
            CoroutineScope(Dispatchers.IO).launch { PlanLookupCoroutine(this@SignalDetailActivity).run() }
        }
    }

    /**
     * The three show*Tab methods differ only in which fragment goes into flfragment2 and which
     * header gets the highlight color, underline and semibold font.
     */
    fun showOverviewTab() {
        val videoTypeRegular : Typeface? = ResourcesCompat.getFont(this, R.font.sourcesans_pro_regular)
        val videoTypeSemibold : Typeface? = ResourcesCompat.getFont(this, R.font.sourcesans_pro_semibold)

        val fm : FragmentManager = supportFragmentManager
        val transaction = fm.beginTransaction()
        transaction.replace(R.id.flfragment2, overviewFragment)

        performanceButton10.setTextColor(Color.parseColor("#FFFFFF"))
        overviewButton10.setTextColor(Color.parseColor("#00B2C8"))
        reviewButton.setTextColor(Color.parseColor("#FFFFFF"))

        signalPerformanceLine.setBackgroundColor(Color.parseColor("#979797"))
        signalOverviewLine.setBackgroundColor(Color.parseColor("#00B2C8"))
        signalReviewLine.setBackgroundColor(Color.parseColor("#979797"))

        performanceButton10.typeface = videoTypeRegular
        overviewButton10.typeface = videoTypeSemibold
        reviewButton.typeface = videoTypeRegular

        // Updates the action buttons and bottom bars for tab 0; the fragment swap queued above is
        // committed only after this.
        selectTab(0)

        transaction.commit()
    }
    /**
     * Same steps as showOverviewTab, with the performance fragment and header highlighted and tab
     * index 1.
     */
    fun showPerformanceTab() {
        val videoTypeRegular : Typeface? = ResourcesCompat.getFont(this, R.font.sourcesans_pro_regular)
        val videoTypeSemibold : Typeface? = ResourcesCompat.getFont(this, R.font.sourcesans_pro_semibold)

        val fm : FragmentManager = supportFragmentManager
        val transaction = fm.beginTransaction()
        transaction.replace(R.id.flfragment2, performanceFragment)

        overviewButton10.setTextColor(Color.parseColor("#FFFFFF"))
        performanceButton10.setTextColor(Color.parseColor("#00B2C8"))
        reviewButton.setTextColor(Color.parseColor("#FFFFFF"))

        signalPerformanceLine.setBackgroundColor(Color.parseColor("#00B2C8"))
        signalOverviewLine.setBackgroundColor(Color.parseColor("#979797"))
        signalReviewLine.setBackgroundColor(Color.parseColor("#979797"))

        performanceButton10.typeface = videoTypeSemibold
        overviewButton10.typeface = videoTypeRegular
        reviewButton.typeface = videoTypeRegular

        selectTab(1)

        transaction.commit()
    }
    /**
     * Same steps as showOverviewTab, with the review fragment and header highlighted and tab index
     * 2, which makes selectTab show the review bar only when subscribed.
     */
    fun showReviewTab() {
        val videoTypeRegular : Typeface? = ResourcesCompat.getFont(this, R.font.sourcesans_pro_regular)
        val videoTypeSemibold : Typeface? = ResourcesCompat.getFont(this, R.font.sourcesans_pro_semibold)

        val fm : FragmentManager = supportFragmentManager
        val transaction = fm.beginTransaction()
        transaction.replace(R.id.flfragment2, reviewFragment)

        overviewButton10.setTextColor(Color.parseColor("#FFFFFF"))
        performanceButton10.setTextColor(Color.parseColor("#FFFFFF"))
        reviewButton.setTextColor(Color.parseColor("#00B2C8"))

        signalPerformanceLine.setBackgroundColor(Color.parseColor("#979797"))
        signalOverviewLine.setBackgroundColor(Color.parseColor("#979797"))
        signalReviewLine.setBackgroundColor(Color.parseColor("#00B2C8"))

        performanceButton10.typeface = videoTypeRegular
        overviewButton10.typeface = videoTypeRegular
        reviewButton.typeface = videoTypeSemibold

        selectTab(2)
        transaction.commit()
    }

    /**
     * Starts a store product lookup on IO. It is reached from onSubscribeClicked only when the
     * signal has a price ID and isPurchased is false.
     */
    fun purchaseInternalPriceId(){
        // Example: priceId "12" gives the store product
        // "com.pelmelix.mobile.signal_internalpriceid_12". onSubscribeClicked only calls this
        // with a priceId other than null or "0".
        val googlePriceId = selectedSignal?.priceId ?: ""
        CoroutineScope(Dispatchers.IO).launch { ProductLookupCoroutine("com.pelmelix.mobile.signal_internalpriceid_$googlePriceId", this@SignalDetailActivity).run() }
    }

    /**
     * Shows the loader on the main thread, then on IO sends the signal's planId (or "") and the
     * session hopper ID (or "") with the given transaction string. PurchaseResultCallback receives
     * the outcome.
     */
    fun purchaseWithTransaction(transaction: String){
        LoaderManager.getInstance().showLoader(this@SignalDetailActivity)
        CoroutineScope(Dispatchers.IO).launch {
        val planId = this@SignalDetailActivity.selectedSignal?.planId ?: ""
        val hopperId = HopperSession.getInstance().hopper?.id ?: ""
        PelmelixPurchase.purchaseIAP(planId, null, hopperId, transaction, false, PurchaseResultCallback(this@SignalDetailActivity)) }
    }

    /**
     * Asks for confirmation before posting a review. Nothing happens for empty text.
     */
    fun sendReview() {
        val reviewText = signalCommentText.text.toString()
        // Only spaces are stripped, so "   " is skipped, while text made only of tabs or newlines
        // passes the check.
        if ((reviewText!="")&&(reviewText.replace(" ", "") != "")){
            AlertDialogManager.getInstance().show(DialogType.WARNING, this@SignalDetailActivity, getString(R.string.do_you_want_send_review), getString(R.string.send), getString(R.string.cancel)) { result ->
                if (result == DialogResult.ACTION_TAPPED) {
                    LoaderManager.getInstance().showLoader(this@SignalDetailActivity)
                    // Runs only after the user taps the dialog's send action; cancel leaves the
                    // comment text in place. ReviewSentCallback receives the result.
                    PelmelixMarketplace.postSignalReview(signalId.toInt(), "", reviewText, -1, ReviewSentCallback(this@SignalDetailActivity))
                }
            }
        }
    }

    /**
     * Example: selectTab(2) with isSubscribed false hides both bottom bars, and with isSubscribed
     * true it shows only the review bar. selectTab(0) or selectTab(1) always shows the overview
     * bar.
     */
    fun selectTab(y: Int) {
        selectedTab = y
        when (selectedTab) {
            0, 1  //Overview,Perfomance
            -> {
                updateActionButtons()
                overviewBottomView.visibility = View.VISIBLE
                reviewBottomView.visibility = View.GONE
            }
            else  //Review
            -> {
                updateActionButtons()
                if (isSubscribed) {
                    reviewBottomView.visibility = View.VISIBLE
                } else {
                    reviewBottomView.visibility = View.GONE
                }
                overviewBottomView.visibility = View.GONE
            }
        }
    }

    /**
     * The outcome depends only on isSubscribed, because both isPurchased branches set the same
     * values. Subscribed shows configure plus a negative-colored unsubscribe; not subscribed shows
     * the terms label plus a teal-tinted subscribe. Both buttons are always made visible.
     */
    fun updateActionButtons(){
        if (isPurchased) {
            if (isSubscribed) {
                configureButton.visibility = View.VISIBLE
                subscribeButton.visibility = View.VISIBLE
                configureButtonText.text = getString(R.string.configure)
                configureButton.backgroundTintList =
                    ColorStateList.valueOf(BaseApplication.getInstance().let { ContextCompat.getColor(it, R.color.light_gray) });
                configureButtonText.setTextColor(Color.WHITE)
                configureButtonText.text = getString(R.string.configure)
                subscribeButton.backgroundTintList =
                    ColorStateList.valueOf(BaseApplication.getInstance().let { ContextCompat.getColor(it, R.color.negative_color) });
                subscribeButtonText.setTextColor(Color.WHITE)
                subscribeButtonText.text = getString(R.string.unsubscribe)
            } else {
                configureButton.visibility = View.VISIBLE
                subscribeButton.visibility = View.VISIBLE
                configureButtonText.text = getString(R.string.terms_of_service)
                subscribeButton.backgroundTintList =
                    ColorStateList.valueOf(BaseApplication.getInstance().let { ContextCompat.getColor(it, R.color.authentication_teal_color) });
                subscribeButtonText.setTextColor(Color.WHITE)
                subscribeButtonText.text = getString(R.string.subscribe)
            }
        } else {
            if (isSubscribed) {
                configureButton.visibility = View.VISIBLE
                subscribeButton.visibility = View.VISIBLE
                configureButtonText.text = getString(R.string.configure)
                configureButton.backgroundTintList =
                    ColorStateList.valueOf(BaseApplication.getInstance().let { ContextCompat.getColor(it, R.color.light_gray) });
                configureButtonText.setTextColor(Color.WHITE)
                configureButtonText.text = getString(R.string.configure)
                subscribeButton.backgroundTintList =
                    ColorStateList.valueOf(BaseApplication.getInstance().let { ContextCompat.getColor(it, R.color.negative_color) });
                subscribeButtonText.setTextColor(Color.WHITE)
                subscribeButtonText.text = getString(R.string.unsubscribe)
            } else {
                configureButton.visibility = View.VISIBLE
                subscribeButton.visibility = View.VISIBLE
                configureButtonText.text = getString(R.string.terms_of_service)
                subscribeButton.backgroundTintList =
                    ColorStateList.valueOf(BaseApplication.getInstance().let { ContextCompat.getColor(it, R.color.authentication_teal_color) });
                subscribeButtonText.setTextColor(Color.WHITE)
                subscribeButtonText.text = getString(R.string.subscribe)
            }
        }
    }

    /**
     * selectTab(0) updates only the action buttons and bottom bars. It neither swaps the fragment
     * in flfragment2 nor restyles the tab headers, so the visible tab can differ from selectedTab
     * afterwards.
     */
    fun refreshTabs() {
        overviewFragment.setSignalData(selectedSignal, exchanges)
        performanceFragment.updatePerformances(performances)
        reviewFragment.updateSignal(selectedSignal)

        selectTab(0)
    }

    /**
     * Re-runs the whole of loadSignal: the loader shows again and all fetches start again with a
     * fresh CallbackGate.
     */
    fun reloadSignal() {
        loadSignal()
    }

    /**
     * Shows the loader; unregisterEventBus is its counterpart that dismisses it.
     */
    fun registerEventBus() {
        LoaderManager.getInstance().showLoader(this)
    }
    fun unregisterEventBus() {
        LoaderManager.getInstance().dismissLoader()
    }

    /**
     * A signal counts as paid when priceId is neither null nor "0". Example: priceId "12" with
     * isPurchased false goes to purchaseInternalPriceId; with isPurchased true it toggles the
     * subscription based on isSubscribed.
     */
    fun onSubscribeClicked() {
        if((selectedSignal?.priceId != null) && (selectedSignal?.priceId != "0")) {
            if(isPurchased){
                if(isSubscribed){
                    unsubscribeFromSignal()
                } else {
                    subscribeToSignal()
                }
            } else {
                purchaseInternalPriceId()
            }
        } else {
            // No price ID, but a fee is set. Example: fee "4.99" shows the not-available-on-mobile
            // error and returns; fee "0.0" or a null fee continues as free.
            if(selectedSignal?.subscription_fee != null) {
                val subscriptionFee = selectedSignal?.subscription_fee ?: "0.0"
                if (subscriptionFee.toDouble() != 0.0){
                    AlertDialogManager.getInstance().show(DialogType.ERROR, this@SignalDetailActivity, getString(R.string.this_item_not_avail_mobile), getString(R.string.ok), getString(R.string.ok)) { }
                    return
                }
            }
            //free
            if(isSubscribed){
                unsubscribeFromSignal()
            } else {
                LoaderManager.getInstance().showLoader(this@SignalDetailActivity)
                // A free signal is subscribed through downloadItem with its id (or "").
                // SubscribeResultHandler.onSubscribeResult gets the result, and the loader stays
                // up until the handler runs.
                CoroutineScope(Dispatchers.IO).launch { PelmelixMarketplace.downloadItem(selectedSignal?.id ?: "", SubscribeResultHandler(this@SignalDetailActivity)::onSubscribeResult) }
            }
        }
    }

    /**
     * Subscribes the session hopper (or "") to the signal, using id "0" when no signal is set.
     * PurchaseResultHandler.onPurchaseResult gets the result.
     */
    fun subscribeToSignal() {
        LoaderManager.getInstance().showLoader(this@SignalDetailActivity)
        CoroutineScope(Dispatchers.IO).launch {
            val hopperId = HopperSession.getInstance().hopper?.id ?: ""
            val signalId = selectedSignal?.id ?: "0"
            PelmelixHopper.subscribeToSignal(hopperId, signalId.toInt(), PurchaseResultHandler(this@SignalDetailActivity)::onPurchaseResult) }
    }
    /**
     * Mirror of subscribeToSignal, with the unsubscribe call and
     * UnsubscribeResultHandler.onUnsubscribeResult as the callback.
     */
    fun unsubscribeFromSignal() {
        LoaderManager.getInstance().showLoader(this@SignalDetailActivity)
        CoroutineScope(Dispatchers.IO).launch {
        val hopperId = HopperSession.getInstance().hopper?.id ?: ""
        val signalId = selectedSignal?.id ?: "0"
        PelmelixHopper.unsubscribeFromSignal(hopperId, signalId.toInt(), UnsubscribeResultHandler(this@SignalDetailActivity)::onUnsubscribeResult) }
    }

    /**
     * Builds the store purchase request with this activity as the host for the purchase flow, and
     * sends it through the shared Purchases instance. PurchaseListener receives the result.
     */
    fun purchaseProduct(product: StoreProduct) {
        CoroutineScope(Dispatchers.IO).launch {
            val params = PurchaseParams.Builder(this@SignalDetailActivity, product).build()
            val purchaseListener = PurchaseListener(this@SignalDetailActivity)
            Purchases.sharedInstance.purchase(params, purchaseListener)
        }
    }
}
