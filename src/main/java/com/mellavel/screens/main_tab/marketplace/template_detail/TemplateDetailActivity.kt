/*
 * Shows one marketplace template's detail screen and lets the user download it, buy it or review
 * it. On create it starts three backend requests at once: the template itself, the templates the
 * user already owns, and the exchange list. When all three have settled it binds the results into
 * the overview and review fragments and styles the tabs. The three callbacks write the shared
 * fields marketTemplate, purchased and exchanges on the main thread, and refreshData and
 * updateTabStyle read them afterwards. The download button leads to one of two paths: a free
 * template goes to downloadItem, while a priced one goes from a store product lookup to a purchase
 * and then to reporting the order id to the backend.
 */
package com.mellavel.screens.main_tab.marketplace.template_detail

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.analytics.MarketUtils
import app.auth.LoaderManager
import dialog.DialogResult
import dialog.DialogType
import app.progress.CallbackGate
import app.ui.TemplateDetailOverviewFragment
import app.ui.TemplateReviewFragment
import alert.AlertDialogManager
import com.mellavel.BaseActivity
import com.mellavel.BaseApplication
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.StoreTransaction
import com.squareup.picasso.Picasso
import pelmelix.android.sdk.PelmelixPurchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixExchange
import unnamed.PelmelixMarketplace
import unnamed.PelmelixTemplate
import unnamed.Exchange
import unnamed.MarketplaceTemplate

/**
 * The activity owns both tab fragments and all view references, and it keeps the current tab in
 * selectedTab.
 */
class TemplateDetailActivity  : BaseActivity() {

    /**
     * Both fragments are created once per activity instance and are swapped into the flfragment
     * container. refreshData binds data into both of them, whichever one is showing.
     */
    val overviewFragment = TemplateDetailOverviewFragment()
    val reviewFragment = TemplateReviewFragment()
    /**
     * Filled from the "templateID" intent extra, or set to an empty string when the extra is
     * missing. It is passed through toInt() for the template request and for review posting, so it
     * must hold a numeric id.
     */
    var templateId = ""
    lateinit var templateLogo: ImageView
    lateinit var backButton: ConstraintLayout
    lateinit var overviewBottomView :ConstraintLayout
    lateinit var reviewBottomView :ConstraintLayout
    lateinit var downloadButton: CardView
    lateinit var downloadButtonText: TextView
    lateinit var reviewText: EditText
    lateinit var sendReviewButton: ImageView
    /**
     * Becomes true when any template the user owns has an itemId equal to templateId. It decides
     * the download button's label and handler, and whether the review input bar is shown.
     */
    var purchased = false
    /**
     * A value of 0 means the overview tab, and any other value means the review tab.
     */
    var selectedTab = 0
    lateinit var overViewButton: TextView
    lateinit var reviewButton: TextView
    lateinit var overviewLine1: View
    lateinit var reviewLine1: View
    /**
     * Stays empty until the exchanges request succeeds, and is then handed to the overview
     * fragment together with the template.
     */
    var exchanges: List<Exchange> = emptyList()

    /**
     * Stays uninitialized if the template request fails, so every reader checks isInitialized or
     * runs only after it has been set.
     */
    lateinit var marketTemplate: MarketplaceTemplate

    /**
     * initViews must run before loadTemplateData, because the request callbacks write into the
     * lateinit views. The review bar starts hidden until tab styling decides whether the user may
     * review.
     */
    public override fun onCreate(inState: Bundle?) {
        super.onCreate(inState)
        setContentView(R.layout.tab_marketplace_template_detail)
        initViews()
        loadTemplateData()
        reviewBottomView.visibility = View.GONE
        AnalyticsTracker.getInstance().trackScreen("TemplateDetailsScreen")
    }


    /**
     * The loader stays visible from here until the gate's scheduled block runs. Because of that,
     * every request callback releases the gate on both its error path and its success path.
     */
    fun loadTemplateData(){
        showLoading()
        val receivedID = this.intent.getStringExtra("templateID")
        templateId = receivedID ?: ""
        // Each request holds the gate until its result is handled on the main thread
        val asyncLoader = CallbackGate()
        asyncLoader.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixMarketplace.getMarketTemplate(templateId.toInt()){ marketplaceTemplate, pelmelixError ->
                CoroutineScope(Dispatchers.Main).launch {
                    if(pelmelixError!=null){
                        MarketUtils.instance.logInfo(pelmelixError.toString())
                        FirebaseCrashlytics.getInstance().log(pelmelixError.errMessage.orEmpty())
                    } else {
                        // On success the template is assumed to be non-null. Assigning it is what
                        // makes refreshData bind anything later.
                        marketTemplate = marketplaceTemplate!!
                        // The logo is requested only when the template has one, and Picasso fills
                        // the image view asynchronously.
                        if (marketplaceTemplate.logo != null){
                            Picasso.get().load(marketplaceTemplate.logo).into(templateLogo)
                        }
                    }
                    asyncLoader.release()
                }
            }
        }

        asyncLoader.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixTemplate.getMarketTemplates { templates, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    if(error!=null){
                        MarketUtils.instance.logInfo(error.toString())
                        FirebaseCrashlytics.getInstance().log(error.errMessage.orEmpty())
                    } else {
                        // A null list is treated as empty, which leaves purchased false. The loop
                        // does not stop at the first match, so duplicate entries give the same
                        // result.
                        val buffer = templates ?: listOf()
                        purchased = false
                        for (temp in buffer){
                            if (temp.itemId == templateId) {
                                purchased = true
                            }
                        }
                    }
                    asyncLoader.release()
                }
            }
        }

        asyncLoader.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixExchange.getExchanges { list, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    if(error!=null) {
                        MarketUtils.instance.logInfo(error.toString())
                        FirebaseCrashlytics.getInstance().log(error.errMessage.orEmpty())
                    } else {
                        // A null list from a successful call becomes an empty list, so the
                        // overview fragment never receives null.
                        exchanges = list ?: emptyList()
                    }
                    asyncLoader.release()
                }
            }
        }

        // Runs once all three requests above have finished
        asyncLoader.schedule {
            // Moving to Main keeps refreshData and hideLoading on the UI thread, whatever thread
            // the gate runs this block on.
            CoroutineScope(Dispatchers.Main).launch {
                refreshData()
                hideLoading()
            }
        }

    }

    /**
     * If the template request failed, nothing is bound and the tabs keep their layout defaults.
     * The exchanges and purchased results are still stored but are not shown.
     */
    fun refreshData(){
        if (this::marketTemplate.isInitialized){
            overviewFragment.bindMarketplaceTemplate(marketTemplate, exchanges)
            reviewFragment.updateTemplate(marketTemplate)
            // Tab styling is applied only here, after purchased is known, so the button label
            // reflects ownership.
            updateTabStyle(0)
        }
    }

    fun hideLoading(){
        LoaderManager.getInstance().dismissLoader()
    }

    fun showLoading(){
        LoaderManager.getInstance().showLoader(this)
    }

    /**
     * The initial transaction puts the overview fragment in place. Every click is routed through
     * the companion handlers, which receive this activity.
     */
    fun initViews() {
        templateLogo = findViewById(R.id.templateDetailImage)
        backButton = findViewById(R.id.templateDetailBackButton)
        overviewBottomView = findViewById(R.id.templateDetailOverviewBottomView)
        reviewBottomView = findViewById(R.id.templateDetailReviewBottomView)
        downloadButton = findViewById(R.id.templateDetailDownloadButton)
        downloadButtonText = findViewById(R.id.templateDetailDownloadButtonText)
        sendReviewButton = findViewById(R.id.templateDetailSendReviewButton)
        reviewText = findViewById(R.id.templateDetailReviewText)
        overViewButton = findViewById(R.id.overViewButton)
        reviewButton = findViewById(R.id.reviewButton)
        overviewLine1 = findViewById(R.id.overviewLine1)
        reviewLine1 = findViewById(R.id.reviewLine1)

        val fragment = supportFragmentManager.beginTransaction()
        fragment.replace(R.id.flfragment, overviewFragment)
        fragment.commit()

        overViewButton.setOnClickListener {
            onOverviewClick(this,it)
        }
        reviewButton.setOnClickListener {
            onReviewClick(this,it)
        }
        // This listener is only the initial one. updateTabStyle(0) replaces it with either the buy
        // handler or the no-op handler, depending on ownership.
        downloadButton.setOnClickListener {
            onDownloadClick(this,it)
        }
        backButton.setOnClickListener{
            onBackButtonClick(this,it)
        }

        sendReviewButton.setOnClickListener {
            onSendReviewClick(this,it)
        }
    }

    /**
     * Recolours the two tab labels and underlines, then sets up the bottom area for the chosen
     * tab. When tab 0 is chosen it also rebinds the download button's handler and label.
     */
    fun updateTabStyle(tab: Int){
        selectedTab = tab
        val regularFont = ResourcesCompat.getFont(this, R.font.sourcesans_pro_regular)
        val boldFont = ResourcesCompat.getFont(this, R.font.sourcesans_pro_semibold)
        if (selectedTab == 0) {
            overViewButton.setTextColor(Color.parseColor("#00B2C8"))
            reviewButton.setTextColor(Color.parseColor("#FFFFFF"))
            overviewLine1.setBackgroundColor(Color.parseColor("#00B2C8"))
            reviewLine1.setBackgroundColor(Color.parseColor("#E2E2E9"))

            // An owned template gets a grey tint, the "already downloaded" text and a click
            // handler that does nothing.
            if (purchased) {
                downloadButton.setOnClickListener {
                    onDownloadedClick(it)
                }
                downloadButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(BaseApplication.getInstance(), R.color.login_button_background)))
                downloadButtonText.setTextColor(Color.rgb(90, 91, 114))
                downloadButtonText.text = getString(R.string.already_downloaded)
            } else {
                downloadButton.setOnClickListener {
                    onBuyClick(this,it)
                }
                downloadButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(BaseApplication.getInstance(), R.color.authentication_teal_color)))
                downloadButtonText.setTextColor(Color.WHITE)
                // The price is a string. It falls back to "0.0" when it is missing or when the
                // template has not loaded. For example, "0" parses to 0.0 and shows Download,
                // while "1.99" shows Buy.
                val price = if (this::marketTemplate.isInitialized) marketTemplate.price ?: "0.0" else "0.0"

                if (price.toDouble() == 0.0) {
                    downloadButtonText.text = getString(R.string.download)
                } else {
                    downloadButtonText.text = getString(R.string.buy)
                }
            }
            overviewBottomView.visibility = View.VISIBLE
            reviewBottomView.visibility = View.GONE

        } else {
            overViewButton.setTextColor(Color.parseColor("#FFFFFF"))
            reviewButton.setTextColor(Color.parseColor("#00B2C8"))
            overviewLine1.setBackgroundColor(Color.parseColor("#E2E2E9"))
            reviewLine1.setBackgroundColor(Color.parseColor("#00B2C8"))

            // The review input bar appears only on the review tab, and only for users who own the
            // template.
            if (purchased) {
                reviewBottomView.visibility = View.VISIBLE
            } else {
                reviewBottomView.visibility = View.GONE
            }
            overviewBottomView.visibility = View.GONE
        }
    }

    /**
     * Sends the typed review after the user confirms it. On success a dialog is shown, and
     * dismissing it finishes the activity.
     */
    fun submitReview() {
        val body = reviewText.text.toString()

        // Text that is empty or made only of spaces is ignored without any dialog. For example, "
        // " becomes "" once the spaces are removed. Only space characters are stripped, so a body
        // made of newlines still passes.
        if (body != "" && body.replace(" ", "") != "") {
            AlertDialogManager.getInstance().show(
                DialogType.WARNING,
                this,
                getString(R.string.do_you_want_send_review),
                getString(R.string.send),
                getString(R.string.cancel)
            ) { alertDialogButtonType ->
                if (alertDialogButtonType == DialogResult.ACTION_TAPPED) {
                    LoaderManager.getInstance().showLoader(this)
                    // Besides the template id and the body, the call passes an empty string and
                    // -1.
                    PelmelixMarketplace.postTemplateReview(templateId.toInt(),"",body,-1){ response, error ->
                        LoaderManager.getInstance().dismissLoader()
                        if (error != null) {
                            FirebaseCrashlytics.getInstance().log(error.errMessage.orEmpty())
                            AlertDialogManager.getInstance().show(
                                DialogType.ERROR,
                                this,
                                error.errMessage.orEmpty(),
                                getString(R.string.close),
                                getString(R.string.close)
                            ) { alertDialogButtonType -> }
                        } else {
                            AlertDialogManager.getInstance().show(
                                DialogType.SUCCESS,
                                this,
                                getString(R.string.reviews_sent_success),
                                getString(R.string.ok),
                                getString(R.string.ok)
                            ) {
                                finish()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing until the template has loaded. A price that parses to 0.0 downloads the
     * template directly. Any other price starts the store purchase chain: loadStoreProduct, then
     * startPurchase, then reportPurchase.
     */
    fun onDownloadOrBuy() {
        if (!this::marketTemplate.isInitialized) return
        val price = marketTemplate.price ?: "0.0"

        if (price.toDouble() == 0.0) {
            LoaderManager.getInstance().showLoader(this)
            CoroutineScope(Dispatchers.IO).launch {
                // A missing template id is sent as an empty string.
                PelmelixMarketplace.downloadItem(marketTemplate.id.orEmpty()) { response, error ->
                    CoroutineScope(Dispatchers.Main).launch {
                        LoaderManager.getInstance().dismissLoader()
                        if(error!=null) {
                            FirebaseCrashlytics.getInstance().log(error.errMessage.orEmpty())
                            AlertDialogManager.getInstance().show(
                                DialogType.ERROR,
                                this@TemplateDetailActivity,
                                error.errMessage.orEmpty(),
                                getString(R.string.close),
                                getString(R.string.close)
                            ) { alertDialogButtonType -> }

                        } else {
                            // The response is only written to standard output and is not otherwise
                            // used.
                            print(response.orEmpty())

                            // On success an analytics event is logged with the template's itemId
                            // and name. After that, dismissing the success dialog navigates back.
                            AnalyticsTracker.getInstance().logEvent(
                                "template_downloaded_template_details", mapOf(
                                    "TemplateId" to marketTemplate.itemId.orEmpty(),
                                    "TemplateName" to marketTemplate.name.orEmpty()
                                )
                            )
                            AlertDialogManager.getInstance().show(
                                DialogType.SUCCESS,
                                this@TemplateDetailActivity,
                                getString(R.string.down_temp_succ),
                                getString(R.string.ok),
                                getString(R.string.ok)
                            ) { alertDialogButtonType ->
                                onBackPressed()
                            }
                        }
                    }
                }
            }
        }else {
            loadStoreProduct()
        }
    }

    fun loadStoreProduct() {
        // The store product id is the fixed prefix followed by priceId. For example, a priceId of
        // "12" gives a prefix ending in "_12", and a missing priceId leaves the prefix alone.
        val product = "com.pelmelix.mobile.internal_priceid_" + (marketTemplate.priceId ?: "")
        CoroutineScope(Dispatchers.IO).launch {
            Purchases.sharedInstance.getProducts(listOf(product), object :
                GetStoreProductsCallback {
                // A lookup error does nothing. No loader was shown on this path, so there is
                // nothing to dismiss.
                override fun onError(error: PurchasesError) {
                }

                override fun onReceived(storeProducts: List<StoreProduct>) {
                    // The purchase starts only when a returned product's id matches exactly; if
                    // none matches, the flow stops here quietly.
                    val selectedProduct = storeProducts.find { it.id == product }
                    if (selectedProduct != null) {
                        startPurchase(selectedProduct)
                    }
                }
            })
        }
    }

    /**
     * The purchase is started from an IO coroutine, with this activity passed in as the purchase
     * context. Only a completed transaction continues to reportPurchase; errors, including a user
     * cancel, end the flow.
     */
    fun startPurchase(product: StoreProduct) {
        CoroutineScope(Dispatchers.IO).launch {
            val purchaseParams = PurchaseParams.Builder(this@TemplateDetailActivity, product).build()
            val callback = object : PurchaseCallback {
                override fun onCompleted(
                    storeTransaction: StoreTransaction,
                    customerInfo: CustomerInfo
                ) {
                    // A missing orderId is reported as an empty string.
                    reportPurchase(storeTransaction.orderId.orEmpty())
                }

                override fun onError(error: PurchasesError, userCancelled: Boolean) {
                }
            }
            Purchases.sharedInstance.purchase(purchaseParams, callback)
        }
    }

    /**
     * Tells the backend about a completed store purchase. It sends the order id, the template id
     * and the current session's hopper id (an empty string if there is none), with null as the
     * first argument. The result is handled on the main thread.
     */
    fun reportPurchase(transaction: String) {
        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixPurchase.purchaseIAP(null,marketTemplate.id, HopperSession.accessor.instance.hopper?.id.orEmpty(), transaction) {
                json, e-> CoroutineScope(Dispatchers.Main).launch {
                    LoaderManager.getInstance().dismissLoader()
                    if(e!=null) {
                        FirebaseCrashlytics.getInstance().log(e.errMessage.orEmpty())
                        AlertDialogManager.getInstance().show(DialogType.ERROR, this@TemplateDetailActivity, e.errMessage.orEmpty(),getString(R.string.close), getString(R.string.close) ) { alertDialogButtonType -> }
                        MarketUtils.instance.logInfo(e.toString()) } else {
                        // A successful purchase logs two events, one for the purchase and one for
                        // the download. The purchase path therefore also counts as a download.
                        AnalyticsTracker.getInstance().logEvent(
                            "marketplace_item_purchased_mobile_app", mapOf(
                                "ItemType" to "Template",
                                "TemplateId" to marketTemplate.itemId.orEmpty(),
                                "TemplateName" to marketTemplate.name.orEmpty()
                            )
                        )

                        AnalyticsTracker.getInstance().logEvent(
                            "template_downloaded_template_details", mapOf(
                                "TemplateId" to marketTemplate.itemId.orEmpty(),
                                "TemplateName" to marketTemplate.name.orEmpty()
                            )
                        )
                        // Dismissing the success dialog navigates back, the same way the
                        // free-download path does.
                        AlertDialogManager.getInstance().show(
                            DialogType.SUCCESS,
                            this@TemplateDetailActivity,
                            getString(R.string.purchase_temp_succ),
                            getString(R.string.ok),
                            getString(R.string.ok)
                        ) { alertDialogButtonType ->
                            onBackPressed()
                        }
                    }
                }
            }
        }
    }

    /**
     * The click handlers receive the activity explicitly instead of capturing it. The download and
     * buy handlers both lead to onDownloadOrBuy, which chooses the path from the price again at
     * click time.
     */
    companion object {
        /**
         * The tab style is updated before the fragment replacement is committed, and the
         * transaction itself is applied asynchronously by the fragment manager.
         */
        private fun onOverviewClick(activity: TemplateDetailActivity, view: View) {
            val fragment = activity.supportFragmentManager.beginTransaction()
            fragment.replace(R.id.flfragment, activity.overviewFragment)
            activity.updateTabStyle(0)
            fragment.commit()
        }

        private fun onReviewClick(activity: TemplateDetailActivity, view: View) {
            val fragment = activity.supportFragmentManager.beginTransaction()
            fragment.replace(R.id.flfragment, activity.reviewFragment)
            activity.updateTabStyle(1)
            fragment.commit()
        }

        private fun onDownloadClick(activity: TemplateDetailActivity, view: View) {
            activity.onDownloadOrBuy()
        }

        private fun onBuyClick(activity: TemplateDetailActivity, view: View) {
            activity.onDownloadOrBuy()
        }

        private fun onDownloadedClick(view: View) {
            // Template already owned: the button does nothing
        }

        private fun onBackButtonClick(activity: TemplateDetailActivity, view: View) {
            activity.onBackPressed()
        }

        /**
         * Delegates to submitReview, which performs its own check for empty text and its own
         * confirmation.
         */
        private fun onSendReviewClick(activity: TemplateDetailActivity, view: View) {
            activity.submitReview()
        }
    }

}
