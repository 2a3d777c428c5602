/*
 * Activity that shows a health checklist for the session's hopper and lets the user buy the
 * monthly explorer subscription from the store. In onCreate, a view model loads the checklist by
 * hopper id: its loading flag drives the shared loader, and each items list it emits goes into the
 * adapter. At the same time, three monthly store prices are fetched and stored as SubscriptionItem
 * rows in TradingBotConfig. A subscribe tap calls findExplorerProduct, then purchaseProduct, then
 * onPurchaseComplete, which registers the order with purchaseIAP and opens the main tabs on
 * success. The store and backend calls run on IO coroutines, and each result is handled in its own
 * callback.
 */
package com.mellavel.screens.edit_hopper.healthchecklist

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import alert.AlertDialogManager
import dialog.DialogType
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.botconfig.TradingBotConfig
import app.percentage.SubscriptionItem
import app.healthchecklist.HealthChecklistAdapter
import app.healthchecklist.HealthChecklistViewModel
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.StoreTransaction
import pelmelix.android.sdk.API.Purchase.General.HopperAPIPurchaseResponse
import pelmelix.android.sdk.PelmelixPurchase
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import pelmelix.android.sdk.SharedModels.Hopper.Models.HealthChecklistItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Lists belmenix items for the current hopper and offers a route to buy the explorer
 * subscription through the store, then registers that purchase with the backend.
 */
class HealthChecklistScreen : BaseActivity() {

    /**
     * Set in bindViews, so nothing may use it before bindViews has run.
     */
    private lateinit var backButton: ConstraintLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var subscribeButton: CardView
    private lateinit var adapter: HealthChecklistAdapter
    private lateinit var viewModel: HealthChecklistViewModel
    /**
     * Latest checklist from the view model. setupRecyclerView builds its adapter from this list.
     */
    private var items: List<HealthChecklistItem> = listOf()
    /**
     * When non-null, findExplorerProduct appends it to the explorer id. When null, the base
     * explorer id is matched as a prefix.
     */
    private var subType: String? = null

    fun getSubType(): String? {
        return subType
    }

    fun setSubType(type: String?) {
        subType = type
    }

    /**
     * The adapter is created first so the lateinit field is set before anything can read it.
     * bindViews must run before bindClickListeners and setupRecyclerView, which use the views it
     * finds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_belmenix_screen)
        adapter = HealthChecklistAdapter(items)
        observeViewModel()
        loadProducts()
        bindViews()
        bindClickListeners()
        setupRecyclerView()
    }

    private fun bindViews() {
        backButton = findViewById(R.id.belmenixScreenBackButton)
        recyclerView = findViewById(R.id.belmenixScreenRecyclerView)
        subscribeButton = findViewById(R.id.belmeNixScreenSubscribeButton)

        // The subscribe button ends up hidden whatever the subscription state is
        if (HopperSession.accessor.instance.hopper?.subscriptionId != null &&
            HopperSession.accessor.instance.hopper?.subscriptionId != "0") {
            if (HopperSession.accessor.instance.hopper?.subscriptionStatus == "Active") {
                subscribeButton.visibility = View.GONE
                return
            }
        }
        subscribeButton.visibility = View.GONE
    }

    private fun bindClickListeners() {
        backButton.setOnClickListener { finish() }
        subscribeButton.setOnClickListener { findExplorerProduct() }
    }

    private fun setupRecyclerView() {
        // This replaces the adapter made in onCreate. LiveData delivers values only once the
        // activity is started, which is after onCreate. The observer reads the field at delivery
        // time, so updates reach this adapter.
        adapter = HealthChecklistAdapter(items)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
    }

    private fun observeViewModel() {
        viewModel = ViewModelProvider(this).get(HealthChecklistViewModel::class.java)

        // true shows the shared loader over this screen; false dismisses it.
        viewModel.loading.observe(this) {
            if (it) showProgress() else hideProgress()
        }
        // Each emission replaces the whole list rather than adding to it.
        viewModel.items.observe(this) {
            items = it
            adapter.replaceItems(items)
        }

        // The hopper id is passed as is, so it is null when the session has no hopper.
        viewModel.loadHealthChecklist(HopperSession.accessor.instance.hopper?.id)
    }

    private fun showProgress() {
        LoaderManager.getInstance().showLoader(this)
    }

    private fun hideProgress() {
        LoaderManager.getInstance().dismissLoader()
    }

    /**
     * Asks the store for three base product ids, but onReceived keeps only their ":p1m" variants.
     * For example, an id without that suffix is skipped.
     */
    fun loadProducts() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Purchases.sharedInstance.getProducts(
                    listOf(
                        "com.pelmelix.mobile.adventure_hopper",
                        "com.pelmelix.mobile.explorer_hopper",
                        "com.pelmelix.mobile.hero_hopper"
                    ),
                    object : GetStoreProductsCallback {
                        override fun onError(error: PurchasesError) {
                            // Error logging is posted to the main dispatcher, and no retry is
                            // made.
                            this@launch.launch(Dispatchers.Main) {
                                FirebaseCrashlytics.getInstance().log(error.toString())
                                Log.e("GetPrices", "Error fetching products: ${error.message}")
                            }
                        }

                        override fun onReceived(storeProducts: List<StoreProduct>) {
                            Log.i("GetPrices", "Received products: $storeProducts")

                            val subscriptionData = mutableListOf<SubscriptionItem>()

                            for (product in storeProducts) {
                                val price = product.price.formatted
                                val id = product.id

                                // This filter admits exactly three ids, so the else branch of the
                                // when below can only be the hero product.
                                if (id == "com.pelmelix.mobile.adventure_hopper:p1m" ||
                                    id == "com.pelmelix.mobile.hero_hopper:p1m" ||
                                    id == "com.pelmelix.mobile.explorer_hopper:p1m"
                                ) {
                                    Log.i("GetPrices", "Matching product found: ${product.id}")

                                    // Each item holds a name, an uppercased pack label, the
                                    // currency code, the store's formatted price and the month
                                    // label.
                                    val subscriptionItem = when (product.id) {
                                        "com.pelmelix.mobile.explorer_hopper:p1m" -> {
                                            SubscriptionItem(
                                                getString(R.string.explorer),
                                                getString(R.string.starter_pack).uppercase(),
                                                product.price.currencyCode,
                                                price,
                                                getString(R.string.month)
                                            )
                                        }
                                        "com.pelmelix.mobile.adventure_hopper:p1m" -> {
                                            SubscriptionItem(
                                                getString(R.string.adventure),
                                                getString(R.string.med_pack).uppercase(),
                                                product.price.currencyCode,
                                                price,
                                                getString(R.string.month)
                                            )
                                        }
                                        else -> {
                                            SubscriptionItem(
                                                getString(R.string.hero),
                                                getString(R.string.pro_pack).uppercase(),
                                                product.price.currencyCode,
                                                price,
                                                getString(R.string.month)
                                            )
                                        }
                                    }

                                    subscriptionData.add(subscriptionItem)
                                }
                            }

                            Log.i("GetPrices", "Subscription data prepared: $subscriptionData")

                            // This overwrites any earlier list, even when no product matched and
                            // the list is empty.
                            TradingBotConfig.getInstance().connectionGuide = subscriptionData
                        }
                    }
                )
            } catch (e: Exception) {
                this@launch.launch(Dispatchers.Main) {
                    FirebaseCrashlytics.getInstance().log(e.toString())
                    Log.e("GetPrices", "Exception: ${e.message}")
                }
            }
        }
    }

    /**
     * The builder is given this activity because the store purchase flow runs from an Activity.
     * Only a completed transaction moves on to onPurchaseComplete.
     */
    fun purchaseProduct(product: StoreProduct) {
        CoroutineScope(Dispatchers.IO).launch {
            val purchaseParams = PurchaseParams.Builder(this@HealthChecklistScreen, product).build()

            Purchases.sharedInstance.purchase(
                purchaseParams,
                object : PurchaseCallback {
                    override fun onCompleted(
                        storeTransaction: StoreTransaction, customerInfo: CustomerInfo
                    ) {
                        // A null orderId becomes an empty string, and backend registration still
                        // goes ahead with it.
                        val transactionId = storeTransaction.orderId ?: ""
                        onPurchaseComplete(transactionId)
                    }

                    override fun onError(error: PurchasesError, userCancelled: Boolean) {
                        // Errors and cancellations are ignored
                    }
                }
            )
        }
    }

    fun findExplorerProduct() {
        var targetProductId = ""

        // With no subType, the base id is used as a prefix. For example,
        // "com.pelmelix.mobile.explorer_hopper:p1m" starts with
        // "com.pelmelix.mobile.explorer_hopper", so startsWith below matches the monthly
        // variant.
        targetProductId = when (subType != null) {
            true -> "pelmelix.mobile.explorer_hopper" + subType
            false -> "com.pelmelix.mobile.explorer_hopper"
        }
        Log.i("subType", "explorer")

        Log.i("InAppPurchaseId", "Looking for ID: $targetProductId")

        // Only the target id is requested. The first returned product whose id starts with it is
        // bought. If none matches, nothing is bought and the user sees no message.
        CoroutineScope(Dispatchers.IO).launch {
            Purchases.sharedInstance.getProducts(
                listOf(targetProductId),
                object : GetStoreProductsCallback {
                    override fun onError(error: PurchasesError) {
                        Log.e("StoreProductsError", "Error fetching products: ${error.message}")
                    }

                    override fun onReceived(storeProducts: List<StoreProduct>) {
                        Log.i("StoreProducts", "Received products: $storeProducts")

                        val matchingProduct =
                            storeProducts.firstOrNull { it.id.startsWith(targetProductId) }
                        if (matchingProduct != null) {
                            Log.i("ProductFound", "Matching product found: $matchingProduct")
                            purchaseProduct(matchingProduct)
                        } else {
                            Log.i("ProductNotFound", "Product with ID $targetProductId not found")
                        }
                    }
                })
        }
    }

    /**
     * Records the purchase with the backend. iAPiD, sub and product are always the explorer
     * values, whatever product was actually bought.
     */
    fun onPurchaseComplete(transactionId: String) {
        var product: String = ""
        var iAPiD = ""
        var sub = ""

        iAPiD = "1"
        sub = "Explorer"
        product = "com.pelmelix.mobile.explorer_hopper:p1m"

        // Both analytics events are sent before the backend call, so they are logged even if
        // registration fails.
        AnalyticsTracker.getInstance().logEvent(
            "complete_tapped_subcription_summary", mapOf("Subscription" to sub)
        )
        AnalyticsTracker.getInstance().logEvent(
            "subscription_purchase_attempt_mobile_app", mapOf("Subscription" to sub)
        )

        // The loader stays up until the backend callback dismisses it on the main dispatcher.
        LoaderManager.getInstance().showLoader(this)

        CoroutineScope(Dispatchers.IO).launch {
            PelmelixPurchase.purchaseIAP(
                iAPiD,
                null,
                HopperSession.accessor.instance.hopper?.id ?: "",
                transactionId
            ) { _: HopperAPIPurchaseResponse?, error: HopperAPIError? ->
                CoroutineScope(Dispatchers.Main).launch {
                    LoaderManager.getInstance().dismissLoader()

                    // On error, the message goes to Crashlytics and to an error dialog with Close
                    // buttons. The user stays on this screen, and the store purchase is not undone
                    // here.
                    if (error != null) {
                        FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")

                        AlertDialogManager.getInstance().show(
                            DialogType.ERROR,
                            this@HealthChecklistScreen,
                            error.errMessage ?: "",
                            "Close",
                            "Close"
                        ) { }
                    } else {
                        AnalyticsTracker.getInstance().logEvent(
                            "subscription_purchase_success_mobile_app",
                            mapOf("Subscription" to sub)
                        )
                        // Keyed by transaction id, so each successful purchase adds its own
                        // Crashlytics key holding the product id.
                        FirebaseCrashlytics.getInstance().setCustomKey(transactionId, product)
                        openMainTabs()
                    }
                }
            }
        }
    }

    fun openMainTabs() {
        val intent = Intent(this, TabBarMainActivity::class.java)
        // NEW_TASK with CLEAR_TASK removes the current task, this screen included, so the main
        // tabs become the root and Back cannot return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }
}
