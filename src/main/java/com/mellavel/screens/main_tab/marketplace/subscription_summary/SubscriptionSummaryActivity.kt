/*
 * Shows an order summary for one of three monthly plans, fetches that plan's store price, and runs
 * the purchase through RevenueCat before reporting it to the app's backend. The plan comes from
 * the "subModel" intent extra and is kept in subscriptionType, which every later step maps to
 * product IDs, backend IDs and labels. Control runs from onCreate to initViews, which fills the
 * labels and starts loadPrices. A tap on the complete button then runs fetchProductDetails,
 * purchaseProduct and completePurchase in that order. Store callbacks arrive off the main thread,
 * so each step switches to Dispatchers.Main before it touches views, the loader or dialogs.
 */
package com.mellavel.screens.main_tab.marketplace.subscription_summary

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.auth.LoaderManager
import alert.AlertDialogManager
import dialog.DialogType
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
import pelmelix.android.sdk.PelmelixPurchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Summary and checkout screen; every lateinit view below is bound in initViews, so nothing may
 * read them before that call finishes.
 */
class SubscriptionSummaryActivity : BaseActivity() {
    lateinit var titleText: TextView
    lateinit var summaryType: TextView
    lateinit var summaryDescription: TextView
    lateinit var summaryDuration: TextView
    lateinit var subTotalText: TextView
    lateinit var subTotalValue: TextView
    lateinit var totalAmountText: TextView
    lateinit var totalAmountValue: TextView
    lateinit var totalAmountDuration: TextView
    lateinit var completeButton: TextView
    lateinit var backButton: ConstraintLayout
    lateinit var subscriptionSummaryImage: ImageView

    /**
     * Shared plan key read by every mapping in this class; any value other than "explorer" or
     * "adventure", including the empty default, is treated as the hero plan.
     */
    var subscriptionType: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.marketplace_subscription_summary_screen_layout)
        initViews()
        // Must run after initViews, because it reads the lateinit button fields and would throw
        // UninitializedPropertyAccessException if they were unbound.
        setupClickListeners()

        AnalyticsTracker.getInstance().trackScreen("SubscriptionSummaryScreen")
    }

    fun navigateToMain() {
        val intent = Intent(this@SubscriptionSummaryActivity, TabBarMainActivity::class.java)
        // NEW_TASK together with CLEAR_TASK clears the existing task, so Back from the main tab
        // screen cannot return to this summary after a purchase.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    fun setupClickListeners() {
        backButton.setOnClickListener {
            super.onBackPressed()
        }

        completeButton.setOnClickListener {
            // Each tap starts a new product lookup and, if that succeeds, a new store purchase
            // flow.
            fetchProductDetails()
        }
    }

    fun fetchProductDetails() {
        // Maps the plan to the RevenueCat subscription ID without a base plan suffix; for example
        // "adventure" gives the adventure ID, and "" or any unknown value gives the hero ID.
        val productId = when (subscriptionType) {
            "explorer" -> "com.pelmelix.mobile.explorer_hopper"
            "adventure" -> "com.pelmelix.mobile.adventure_hopper"
            else -> "com.pelmelix.mobile.hero_hopper"
        }

        Log.d("payTapped", "Attempting to fetch product details for ID: $productId")

        // The coroutine only issues the request; getProducts is callback based, so the result
        // arrives later in onReceived or onError.
        CoroutineScope(Dispatchers.IO).launch {
            Purchases.sharedInstance.getProducts(
                listOf(productId),
                object : GetStoreProductsCallback {
                    override fun onReceived(storeProducts: List<StoreProduct>) {
                        // An empty list only logs an error; no purchase starts and nothing is
                        // shown to the user.
                        if (storeProducts.isNotEmpty()) {
                            Log.d("payTapped", "Received products: ${storeProducts.map { it.id }}")
                            Log.d("payTapped", "Received products xxxx: ${storeProducts[0].id}")

                            // Find the correct product by matching the base plan ID
                            val selectedProduct = storeProducts.firstOrNull { product ->
                                product.id == "$productId:p1m"
                            }

                            // Only a product whose ID carries the ":p1m" base plan suffix is
                            // bought; when none matches, the elvis branch logs the miss instead.
                            selectedProduct?.let { product ->
                                Log.d("payTapped",
                                    "Found product: ${product.id} - Starting purchase process."
                                )
                                purchaseProduct(product)
                            } ?: Log.e("payTapped", "Product ID $productId not found among available products.")

                        } else {
                            Log.e(
                                "payTapped",
                                "No products received. Check product IDs and RevenueCat configuration."
                            )
                        }
                    }


                    // Lookup failures are only logged, and the screen stays as it was.
                    override fun onError(error: PurchasesError) {
                        Log.e("payTapped", "Error fetching products: ${error.message}")
                    }
                }
            )
        }
    }

    fun purchaseProduct(product: StoreProduct) {
        CoroutineScope(Dispatchers.IO).launch {
            // The builder needs the activity because RevenueCat launches the Play billing flow
            // from it.
            val purchaseParams = PurchaseParams.Builder(this@SubscriptionSummaryActivity, product)
                .build()

            Purchases.sharedInstance.purchase(purchaseParams, object : PurchaseCallback {
                override fun onCompleted(
                    storeTransaction: StoreTransaction,
                    customerInfo: CustomerInfo
                ) {
                    // A null orderId becomes an empty string, so the backend call still runs, with
                    // an empty transaction.
                    completePurchase(storeTransaction.orderId ?: "")
                }

                override fun onError(error: PurchasesError, userCancelled: Boolean) {
                    // A user cancellation also arrives here with userCancelled set to true; both
                    // cases are only logged.
                    Log.e("buyingerr", error.message)
                }
            })
        }
    }

    /**
     * Derives three parallel values from subscriptionType, and they must stay aligned with the
     * mappings in fetchProductDetails and loadPrices. For example, "explorer" gives backend ID
     * "1", label "Explorer" and product "…explorer_hopper:p1m", while anything unrecognised gives
     * "3", "Hero" and the hero product.
     */
    fun completePurchase(transaction:String) {
        var productID : String = ""
        var subscriptionId : String = ""
        var plan : String = ""

        if (subscriptionType == "explorer") {
            subscriptionId = "1"
            plan = "Explorer"
            productID = "com.pelmelix.mobile.explorer_hopper:p1m"
        } else if (subscriptionType == "adventure") {
            subscriptionId = "2"
            plan = "Adventure"
            productID = "com.pelmelix.mobile.adventure_hopper:p1m"

        } else {
            subscriptionId = "3"
            plan = "Hero"
            productID = "com.pelmelix.mobile.hero_hopper:p1m"
        }

        // analytics
        AnalyticsTracker.getInstance().logEvent2(
            "complete_tapped_subcription_summary",
            mapOf("Subscription" to plan)
        )
        // analytics
        AnalyticsTracker.getInstance().logEvent2(
            "subscription_purchase_attempt_mobile_app",
            mapOf("Subscription" to plan)
        )

        // Shown before the background call and dismissed in its callback, on both the success and
        // the error path.
        LoaderManager.getInstance().showLoader(this)

        CoroutineScope(Dispatchers.IO).launch {
            // Sends the store order ID to the backend with no coupon; when HopperSession has no
            // hopper, an empty hopper ID is sent.
            PelmelixPurchase.purchaseIAP(
                subscription_id = subscriptionId,
                subscription_coupon = null,
                subscription_hopper = HopperSession.getInstance().hopper?.id ?: "",
                subscription_transaction = transaction
            ) { success, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    // The callback is moved to the main thread, so dismissing the loader and
                    // showing a dialog or a new activity are UI-safe.
                    LoaderManager.getInstance().dismissLoader()
                    if (error != null) {
                        // On failure, the backend message goes to Crashlytics and to an error
                        // dialog. Its handler is empty, so the user stays on this screen and can
                        // tap Complete again.
                        FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                        AlertDialogManager
                            .getInstance()
                            .show(
                                DialogType.ERROR,
                                this@SubscriptionSummaryActivity,
                                error.errMessage ?: "",
                                getString(R.string.close),
                                getString(R.string.close)
                            ) {

                            }
                    } else {


                        // The success event is logged only after the backend accepted the
                        // transaction, not when the store purchase completed.
                        AnalyticsTracker.getInstance().logEvent2(
                            "subscription_purchase_success_mobile_app",
                            mapOf("Subscription" to plan)
                        )
                        // Records a Crashlytics custom key named by the transaction ID, with the
                        // product ID as its value.
                        FirebaseCrashlytics.getInstance().setCustomKey(transaction, productID)
                        navigateToMain()
                    }
                }
            }
        }
    }

    /**
     * Requests all three plans at once and writes the formatted price of the one matching the
     * current plan into both the subtotal and total labels.
     */
    fun loadPrices() {
        CoroutineScope(Dispatchers.IO).launch {

            val subscriptionIds = listOf(
                "com.pelmelix.mobile.adventure_hopper",
                "com.pelmelix.mobile.explorer_hopper",
                "com.pelmelix.mobile.hero_hopper"
            )

            // This catch only covers exceptions thrown while making the call; failures reported
            // later arrive through onError.
            try {
                Purchases.sharedInstance.getProducts(
                    productIds = subscriptionIds,
                    callback = object : GetStoreProductsCallback {
                        override fun onError(error: PurchasesError) {
                            // This launch resolves to the enclosing IO coroutine's scope, so it
                            // starts a child coroutine on the main thread.
                            launch(Dispatchers.Main) {
                                FirebaseCrashlytics.getInstance().log(error.toString())

                                Log.e("GetPrices", "Error fetching products: ${error.message}")
                            }
                        }

                        override fun onReceived(storeProducts: List<StoreProduct>) {
                            val subscriptions = mutableListOf<String>()
                            // Same plan mapping as fetchProductDetails, but with the ":p1m"
                            // suffix, because store products are matched by their full base plan
                            // ID.
                            val productID = when (subscriptionType) {
                                "explorer" -> "com.pelmelix.mobile.explorer_hopper:p1m"
                                "adventure" -> "com.pelmelix.mobile.adventure_hopper:p1m"
                                else -> "com.pelmelix.mobile.hero_hopper:p1m"
                            }
                            Log.i("GetPrices", "Received products: $storeProducts")
                            // If no product matches productID, the labels keep the loading text
                            // set in initViews.
                            storeProducts.forEach { product ->
                                Log.d("IAP", "Products received: ${storeProducts.count()}")

                                if (product.id == productID) {
                                    // price.formatted is RevenueCat's localized price string,
                                    // currency symbol included.
                                    val subscriptionName = product.price.formatted

                                    CoroutineScope(Dispatchers.Main).launch {
                                        subTotalValue.text = subscriptionName
                                        totalAmountValue.text = subscriptionName

                                        // The loader is dismissed only when a matching price
                                        // arrives.
                                        LoaderManager.getInstance().dismissLoader()
                                    }
                                }
                            }
                            Log.i("GetPrices", "Subscription data prepared: $subscriptions")

                        }
                    }
                )
            } catch (exception: Exception) {
                CoroutineScope(Dispatchers.Main).launch {
                    FirebaseCrashlytics.getInstance().log(exception.toString())

                    Log.e("GetPrices", "Exception: ${exception.message}")
                }
            }
        }
    }

    fun initViews() {
        // A missing extra becomes an empty string, which every later mapping treats as the hero
        // plan.
        subscriptionType = intent.getStringExtra("subModel") ?: ""
        Log.d("SUBSCRIPTIONTYPE", subscriptionType)

        titleText = findViewById(R.id.subscriptionSummaryTitleText)
        summaryType = findViewById(R.id.subscriptionSummaryName)
        summaryDescription = findViewById(R.id.subscriptionSummaryDescription)
        summaryDuration = findViewById(R.id.subscriptionSummaryDuration)
        subTotalText = findViewById(R.id.subscriptionSummarySubTotalText)
        subTotalValue = findViewById(R.id.subscriptionSummarySubTotalValue)
        totalAmountText = findViewById(R.id.subscriptionSummaryTotalAmountText)
        totalAmountValue = findViewById(R.id.subscriptionSummaryPriceText)
        totalAmountDuration = findViewById(R.id.subscriptionSummaryPriceDuration)
        completeButton = findViewById(R.id.subscriptionSummaryCompleteButton)
        backButton = findViewById(R.id.subscriptionSummaryBackButton)
        subscriptionSummaryImage = findViewById(R.id.subscriptionSummaryImage)

        // Set data based on subscription type
        if (subscriptionType == "explorer") {
            summaryType.text = getString(R.string.explorer)
            summaryDescription.text = getString(R.string.starter_pack)
            summaryDuration.text = getString(R.string.monthly)
            subTotalText.text = getString(R.string.subtotal)
            subscriptionSummaryImage.setBackgroundResource(R.drawable.app_explorer)
        } else if (subscriptionType == "adventure") {
            summaryType.text = getString(R.string.adventure)
            summaryDescription.text = getString(R.string.trader_plus_pack)
            summaryDuration.text = getString(R.string.monthly)
            subscriptionSummaryImage.setBackgroundResource(R.drawable.app_adventurer)
        } else {
            summaryType.text = getString(R.string.hero)
            summaryDescription.text = getString(R.string.pro_pack)
            summaryDuration.text = getString(R.string.monthly)
            subscriptionSummaryImage.setBackgroundResource(R.drawable.app_hero)
        }
        // Placeholders that loadPrices replaces; they stay visible if the price lookup fails or
        // finds no match.
        subTotalValue.text = getString(R.string.loading)
        totalAmountValue.text = getString(R.string.loading)
        // Called last, after every view is bound, because its callback writes into subTotalValue
        // and totalAmountValue.
        loadPrices()
    }

}
