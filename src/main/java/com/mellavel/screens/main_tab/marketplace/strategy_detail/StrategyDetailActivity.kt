/*
 * Shows one marketplace strategy with an overview tab and a review tab, and lets the user download
 * it when free, buy it when priced, or post a review. onCreate binds views and fragments, then
 * loadStrategy runs two requests in parallel, one for the strategy and one for the user's own
 * strategies, and a CallbackGate waits for both before refreshData fills the fragments and
 * updateTabs draws the tab state. marketStrategy and purchased are the shared state read by the
 * bottom button, pricing and tab drawing. Priced items go through a RevenueCat product lookup and
 * purchase, then the order id is reported through PelmelixPurchase.purchaseIAP.
 */
package com.mellavel.screens.main_tab.marketplace.strategy_detail

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import alert.AlertDialogManager
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.analytics.MarketUtils
import app.auth.LoaderManager
import app.progress.CallbackGate
import app.strategy.detail.StrategyDetailOverviewFragment
import app.strategy.detail.StrategyDetailReviewFragment
import dialog.DialogResult
import dialog.DialogType
import com.mellavel.BaseActivity
import com.mellavel.BaseApplication
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.StoreTransaction
import com.squareup.picasso.Picasso
import pelmelix.android.sdk.PelmelixPurchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixMarketplace
import unnamed.PelmelixStrategy
import unnamed.MarketStrategy
import unnamed.Strategy

/**
 * loadStrategy, startDownloadOrPurchase and onPurchaseCompleted switch their callback results to
 * Dispatchers.Main before touching views or these fields.
 */
class StrategyDetailActivity : BaseActivity() {
    lateinit var strategyLogo: ImageView
    /**
     * Set only by a successful getStrategy callback; refreshData checks isInitialized and leaves
     * the screen if it is still unset, since pricing, ids and tab drawing all read it.
     */
    lateinit var marketStrategy: MarketStrategy
    lateinit var backButton: ConstraintLayout
    lateinit var overviewBottomView: View
    lateinit var reviewBottomView: View
    lateinit var strategyDetailDownloadButtonText: TextView

    lateinit var sendReviewButton: ImageView
    lateinit var strategyCommentText: EditText

    /**
     * True when the user's market strategies list holds an item whose itemId equals strategyId; it
     * puts the bottom button in its already-downloaded state and makes the review bar visible on
     * the review tab.
     */
    var purchased: Boolean = false

    /**
     * 0 means the overview tab and any other value the review tab, since updateTabs compares only
     * against 0.
     */
    var selectedTab = 0
    /**
     * Read from the "strategyID" intent extra and parsed with toInt for the marketplace calls, so
     * it must hold a decimal integer; it is also compared as a string against each
     * Strategy.itemId.
     */
    var strategyId: String = ""

    /**
     * Both fragments are created once with the activity and reused, so each tab switch puts the
     * same instance back in the container and updateStrategy in refreshData reaches the fragment
     * that is shown.
     */
    var overviewFragment: StrategyDetailOverviewFragment = StrategyDetailOverviewFragment()
    var reviewFragment: StrategyDetailReviewFragment = StrategyDetailReviewFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tabbar_marketplace_strategy_detail)
        // bindViews comes before loadStrategy because the load callbacks write into strategyLogo
        // and refreshData calls updateTabs, which reads the bound views.
        bindViews()
        loadStrategy()
        // Keeps the review bar hidden until the data arrives; after that updateTabs sets both
        // bottom bars.
        reviewBottomView.visibility = View.GONE

        AnalyticsTracker.getInstance().trackScreen("StrategyDetailsScreen")

    }

    fun bindViews() {
        strategyLogo = findViewById(R.id.strategyDetailImage)
        backButton = findViewById(R.id.strategyDetailBackButton)
        overviewBottomView = findViewById(R.id.strategyDetailOverviewBottomView)
        reviewBottomView = findViewById(R.id.strategyDetailReviewBottomView)
        strategyDetailDownloadButtonText = findViewById(R.id.strategyDetailDownloadButtonText)

        sendReviewButton = findViewById(R.id.strategyDetailReviewSendButton)
        strategyCommentText = findViewById(R.id.strategyCommentText)

        backButton.setOnClickListener { super.onBackPressed() }

        // Shows the overview fragment at start, matching the default selectedTab of 0.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.strategyDetailfragment1, overviewFragment)
        transaction.commit()

        // Each tab click swaps the fragment in the container and redraws the tab styling;
        // updateTabs can run before commit because commit only schedules the transaction.
        findViewById<TextView>(R.id.strategyOverViewButton).setOnClickListener {
            val transaction2 = supportFragmentManager.beginTransaction()
            transaction2.replace(R.id.strategyDetailfragment1, overviewFragment)
            updateTabs(0)
            transaction2.commit()
        }

        findViewById<TextView>(R.id.strategyReviewButton).setOnClickListener {
            val transaction3 = supportFragmentManager.beginTransaction()
            transaction3.replace(R.id.strategyDetailfragment1, reviewFragment)
            updateTabs(1)
            transaction3.commit()
        }

        // updateTabs replaces this listener and clears it once the strategy is owned.
        overviewBottomView.setOnClickListener {
            startDownloadOrPurchase()
        }

        sendReviewButton.setOnClickListener {
            sendReview()
        }
    }

    fun sendReview() {

        val comment = strategyCommentText.text.toString()

        // Rejects empty and space-only input: for "   " the replace leaves "" and nothing happens,
        // while "ok " passes.
        if(comment != "" && comment.replace(" ", "") != "") {
            AlertDialogManager.getInstance().show(
                DialogType.WARNING,
                this@StrategyDetailActivity,
                getString(R.string.do_you_want_send_review),
                getString(R.string.send),
                getString(R.string.cancel)
            ) {
                // Any result other than ACTION_TAPPED leaves the review unsent.
                if(it == DialogResult.ACTION_TAPPED) {
                    LoaderManager.getInstance().showLoader(this)
                    // Posts only the comment text. On error an error dialog is shown; otherwise the
                    // success dialog and finish() follow.
                    PelmelixMarketplace.postStrategyReview(strategyId.toInt(), "", comment, -1) { success, error ->
                        LoaderManager.getInstance().dismissLoader()

                        if (error != null) {
                            AlertDialogManager.getInstance().show(
                                DialogType.ERROR,
                                this@StrategyDetailActivity,
                                error.errMessage ?: "",
                                getString(R.string.close),
                                getString(R.string.close)
                            ) { }
                            // Leaves the lambda so that the success dialog is not shown after an
                            // error.
                            return@postStrategyReview
                        }

                        AlertDialogManager.getInstance().show(
                            DialogType.SUCCESS,
                            this@StrategyDetailActivity,
                            getString(R.string.reviews_sent_success),
                            getString(R.string.ok),
                            getString(R.string.ok)
                        ) {
                            // Dismissing the success dialog ends the activity.
                            finish()
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs after both loads finish. It pushes the same strategy into both fragments and resets to
     * the overview tab; if getStrategy failed, marketStrategy is unset and onBackPressed leaves
     * the screen instead.
     */
    fun refreshData() {
        if(this::marketStrategy.isInitialized) {
            overviewFragment.updateStrategy(marketStrategy)
            reviewFragment.updateStrategy(marketStrategy)

            updateTabs(0)
        } else {
            onBackPressed()
        }
    }

    /**
     * Starts the loader, then runs getStrategy and getMarketStrategies concurrently. Each acquires
     * the gate before it launches and releases it in its callback on both the error and success
     * branches, so the scheduled block also runs when one request fails.
     */
    fun loadStrategy() {
        showLoading()

        strategyId = intent.getStringExtra("strategyID") ?: ""

        val gate = CallbackGate()
        gate.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixMarketplace.getStrategy(strategyId.toInt()) { marketStrategyTmp, hopperAPIErrorTmp ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (hopperAPIErrorTmp != null) {
                        MarketUtils.instance.logInfo(hopperAPIErrorTmp.toString())
                        FirebaseCrashlytics.getInstance().log("Get strategy error ${hopperAPIErrorTmp.errMessage}")
                    } else {
                        // With no error the strategy is taken as present, and the logo is loaded
                        // only when a URL is given.
                        marketStrategy = marketStrategyTmp!!
                        if(marketStrategyTmp.logo != null)
                            Picasso.get().load(marketStrategyTmp.logo).into(strategyLogo)
                    }
                    gate.release()
                }
            }
        }

        gate.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixStrategy.getMarketStrategies { marketStrategies, hopperAPIErrorTmp ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (hopperAPIErrorTmp != null) {
                        MarketUtils.instance.logInfo(hopperAPIErrorTmp.toString())
                    } else {
                        // Reset before scanning so that this reply alone decides ownership:
                        // strategyId "42" and an item with itemId "42" set it true, and a null
                        // list leaves it false.
                        purchased = false
                        for(marketStrategyTmp: Strategy in (marketStrategies ?: listOf())) {
                            if(marketStrategyTmp.itemId == strategyId) {
                                purchased = true
                            }
                        }
                    }
                    gate.release()
                }
            }
        }

        // Runs once both requests above have released the gate
        gate.schedule {
            // Posts to the main dispatcher because refreshData and hideLoading touch views.
            CoroutineScope(Dispatchers.Main).launch {
                refreshData()
                hideLoading()
            }
        }
    }

    fun startDownloadOrPurchase() {
        // A null price counts as "0.0", so a strategy with no price is downloaded for free; "0.00"
        // also parses to 0.0 and downloads, while "4.99" goes to the store purchase path.
        if((marketStrategy.price ?: "0.0").toDouble() == 0.0) {
            LoaderManager.getInstance().showLoader(this)
            CoroutineScope(Dispatchers.IO).launch {
                // A null id is sent as an empty string.
                PelmelixMarketplace.downloadItem(marketStrategy.id ?: "") { tradeTmp, hopperAPIError ->
                    CoroutineScope(Dispatchers.Main).launch {
                        LoaderManager.getInstance().dismissLoader()
                        if (hopperAPIError != null) {
                            FirebaseCrashlytics.getInstance().log("Download item ${hopperAPIError.errMessage}")
                            AlertDialogManager.getInstance().show(
                                DialogType.ERROR,
                                this@StrategyDetailActivity,
                                hopperAPIError.errMessage ?: "",
                                getString(R.string.close),
                                getString(R.string.close)
                            ) { }
                            print(hopperAPIError)
                        } else {
                            print(tradeTmp ?: "")

                            AnalyticsTracker.getInstance().logEvent("strategy_downloaded_strategy_details",
                                mapOf("StrategyId" to (marketStrategy.id ?: ""), "StrategyName" to (marketStrategy.name ?: "")))

                            AlertDialogManager.getInstance().show(
                                DialogType.SUCCESS,
                                this@StrategyDetailActivity,
                                getString(R.string.strategy_success_downloaded),
                                getString(R.string.ok),
                                getString(R.string.ok)
                            ) {
                                // Tapping OK on the success dialog leaves the screen.
                                onBackPressed()
                            }
                        }
                    }
                }
            }
        } else {
            this.loadStoreProduct()
        }
    }

    /**
     * Builds the store product id by appending priceId to a fixed prefix, giving the bare prefix
     * when priceId is null, and asks RevenueCat for it. Only an exact id match starts a purchase;
     * an empty or non-matching result, or an error, ends the flow here with nothing shown.
     */
    fun loadStoreProduct() {
        val storeProductId = "com.pelmelix.mobile.internal_priceid_" + (marketStrategy.priceId ?: "")
        CoroutineScope(Dispatchers.IO).launch {
            Purchases.sharedInstance.getProducts(listOf(storeProductId), object : com.revenuecat.purchases.interfaces.GetStoreProductsCallback {
                override fun onError(error: PurchasesError) {
                }

                override fun onReceived(storeProducts: List<StoreProduct>) {
                    val product = storeProducts.firstOrNull { it.id == storeProductId } ?: return
                    startPurchase(product)
                }
            })
        }
    }

    /**
     * Launches the RevenueCat purchase flow for the chosen product; on completion the
     * transaction's orderId, or an empty string if it is absent, goes to onPurchaseCompleted to
     * record the purchase with the marketplace.
     */
    fun startPurchase(product: StoreProduct) {
        CoroutineScope(Dispatchers.IO).launch {
            val purchaseParams = PurchaseParams.Builder(this@StrategyDetailActivity, product).build()
            Purchases.sharedInstance.purchase(purchaseParams, object : PurchaseCallback {
                override fun onCompleted(storeTransaction: StoreTransaction, customerInfo: CustomerInfo) {
                    onPurchaseCompleted(storeTransaction.orderId ?: "");
                }

                override fun onError(error: PurchasesError, userCancelled: Boolean) {
                }
            })
        }
    }

    /**
     * Reports the store order id to PelmelixPurchase.purchaseIAP with the strategy id and the
     * current Hopper id, which is empty when no Hopper is set. On error it logs the message with
     * the order id and shows an error dialog; on success it logs a purchase event and a download
     * event keyed by itemId, then shows a success dialog whose OK leaves the screen.
     */
    fun onPurchaseCompleted(transaction: String) {
        LoaderManager.getInstance().showLoader(this)

        CoroutineScope(Dispatchers.IO).launch {
            PelmelixPurchase.purchaseIAP(null, marketStrategy.id, HopperSession.accessor.getInstance().getHopper()?.id ?: "", transaction) { purchaseTmp, hopperAPIError ->
                CoroutineScope(Dispatchers.Main).launch {
                    // The loader is dismissed before either branch runs.
                    LoaderManager.getInstance().dismissLoader()
                    if (hopperAPIError != null) {
                        FirebaseCrashlytics.getInstance().log("Purchase err : " + (hopperAPIError.errMessage ?: "") + " -> " + transaction)
                        AlertDialogManager.getInstance().show(
                            DialogType.ERROR,
                            this@StrategyDetailActivity,
                            hopperAPIError.errMessage ?: "",
                            getString(R.string.ok),
                            getString(R.string.ok)
                        ) {}
                        MarketUtils.instance.logInfo(hopperAPIError.toString())
                    } else {
                        AnalyticsTracker.getInstance().logEvent("marketplace_item_purchased_mobile_app",
                            mapOf("ItemType" to "Strategy",
                                "StrategyId" to (marketStrategy.itemId ?: ""),
                                "StrategyName" to (marketStrategy.name ?: "")))

                        AnalyticsTracker.getInstance().logEvent("strategy_downloaded_strategy_details",
                            mapOf("StrategyId" to (marketStrategy.itemId ?: ""), "StrategyName" to (marketStrategy.name ?: "")))

                        AlertDialogManager.getInstance().show(
                            DialogType.SUCCESS,
                            this@StrategyDetailActivity,
                            getString(R.string.purchase_str_succ),
                            getString(R.string.ok),
                            getString(R.string.ok)
                        ) {
                            onBackPressed()
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws the tab bar for the given tab: the selected label gets the highlight color and the
     * semibold font, the other label gets the plain color and the regular font, and the underlines
     * switch the same way.
     */
    fun updateTabs(tab: Int) {
        selectedTab = tab
        val fontRegular = ResourcesCompat.getFont(this, R.font.sourcesans_pro_regular)
        val fontBold = ResourcesCompat.getFont(this, R.font.sourcesans_pro_semibold)

        if (selectedTab == 0) {
            findViewById<TextView>(R.id.strategyOverViewButton).setTextColor(Color.parseColor("#00B2C8"))
            findViewById<TextView>(R.id.strategyReviewButton).setTextColor(Color.parseColor("#FFFFFF"))
            findViewById<View>(R.id.strategyOverviewLine1).setBackgroundColor(Color.parseColor("#00B2C8"))
            findViewById<View>(R.id.strategyReviewLine1).setBackgroundColor(Color.parseColor("#E2E2E9"))

            findViewById<TextView>(R.id.strategyOverViewButton).typeface = fontBold
            findViewById<TextView>(R.id.strategyReviewButton).typeface = fontRegular

            // An owned strategy gets a no-op click listener and the already-downloaded label;
            // otherwise the button gets startDownloadOrPurchase back and shows Download or Buy by
            // the same zero-price rule used there.
            if(purchased) {
                overviewBottomView.setOnClickListener {  }
                overviewBottomView.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(BaseApplication.getInstance(), R.color.login_button_background))
                strategyDetailDownloadButtonText.setTextColor(Color.rgb(90, 91, 114))
                strategyDetailDownloadButtonText.text = getString(R.string.already_downloaded)
            } else {
                overviewBottomView.setOnClickListener { startDownloadOrPurchase() }
                overviewBottomView.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(BaseApplication.getInstance(), R.color.authentication_teal_color))
                strategyDetailDownloadButtonText.setTextColor(Color.WHITE)
                if((marketStrategy.price ?: "0.0").toDouble() == 0.0) {
                    strategyDetailDownloadButtonText.text = getString(R.string.download)
                } else {
                    strategyDetailDownloadButtonText.text = getString(R.string.buy)
                }
            }
            overviewBottomView.visibility = View.VISIBLE
            reviewBottomView.visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.strategyOverViewButton).setTextColor(Color.parseColor("#FFFFFF"))
            findViewById<TextView>(R.id.strategyReviewButton).setTextColor(Color.parseColor("#00B2C8"))
            findViewById<View>(R.id.strategyOverviewLine1).setBackgroundColor(Color.parseColor("#E2E2E9"))
            findViewById<View>(R.id.strategyReviewLine1).setBackgroundColor(Color.parseColor("#00B2C8"))

            findViewById<TextView>(R.id.strategyOverViewButton).typeface = fontRegular
            findViewById<TextView>(R.id.strategyReviewButton).typeface = fontBold

            // The review bar is shown only for an owned strategy, while the overview bar is always
            // hidden on this tab.
            if(purchased) {
                reviewBottomView.visibility = View.VISIBLE
            } else {
                reviewBottomView.visibility = View.GONE
            }
            overviewBottomView.visibility = View.GONE
        }
    }

    /**
     * Paired with hideLoading, which runs in the gate's scheduled block after both loads.
     */
    fun showLoading() {
        LoaderManager.getInstance().showLoader(this)
    }

    fun hideLoading() {
        LoaderManager.getInstance().dismissLoader()
    }
}
