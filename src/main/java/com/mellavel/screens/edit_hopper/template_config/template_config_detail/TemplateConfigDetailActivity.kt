/*
 * Shows the details of a single template and loads it into the current hopper when the user taps
 * the download button. On creation the screen binds its views, puts an overview fragment in place,
 * and reads the template identifiers and the user-or-marketplace flag from the intent. It then
 * starts one template request and one exchange-list request in parallel, each on the IO
 * dispatcher. Each request acquires a CallbackGate and releases it when its callback runs. The
 * scheduled gate action binds whichever template arrived into the logo view and the fragment, then
 * hides the loader. Every callback moves to the Main dispatcher before touching views or fields.
 */
package com.mellavel.screens.edit_hopper.template_config.template_config_detail

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import alert.AlertDialogManager
import dialog.DialogType
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.analytics.MarketUtils
import app.auth.LoaderManager
import app.progress.CallbackGate
import app.ui.TemplateDetailOverviewFragment
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixExchange
import unnamed.PelmelixMarketplace
import unnamed.PelmelixTemplate
import unnamed.Exchange
import unnamed.MarketplaceTemplate
import unnamed.Template

class TemplateConfigDetailActivity : BaseActivity() {
    /**
     * Set only on the marketplace path of loadTemplateData; stays null if that request fails.
     */
    var marketplaceTemplate: MarketplaceTemplate? = null
    /**
     * Set only on the user-template path of loadTemplateData; stays null if that request fails.
     */
    var template: Template? = null
    lateinit var backButton: ConstraintLayout
    lateinit var templateLogo: ImageView
    lateinit var overviewBottomView: ConstraintLayout
    lateinit var downloadButton: CardView
    lateinit var downloadButtonText: TextView
    /**
     * Chooses between the user-template and marketplace branches in loading, binding and applying;
     * read from the intent in loadTemplateData.
     */
    var isUserTemplate: Boolean = false
    /**
     * Created with the activity and placed into R.id.flfragment by bindViews, so it exists before
     * bindTemplateDetails calls into it.
     */
    val fragment = TemplateDetailOverviewFragment()
    /**
     * Intent strings; each must hold a decimal integer wherever its branch calls toInt, which
     * throws NumberFormatException otherwise.
     */
    var itemId = ""
    var templateId = ""

    /**
     * Starts empty and is replaced only by a successful exchange response, so binding after a
     * failed request passes an empty list.
     */
    var exchanges: List<Exchange> = listOf()

    /**
     * Loads either the user's own template (by itemId) or a marketplace template (by templateId)
     * into the session hopper. The two branches differ only in which call and which id they use.
     */
    fun applyTemplate() {
        if (isUserTemplate) {
            LoaderManager.getInstance().showLoader(this)
            CoroutineScope(Dispatchers.IO).launch {
                // If the session has no hopper, or the hopper has no id, the hopper id sent is 0.
                PelmelixTemplate.loadTemplateIntoHopper(
                    itemId.toInt(),
                    HopperSession.getInstance().hopper?.id?.toInt() ?: 0
                ) { string, error ->
                    CoroutineScope(Dispatchers.Main).launch {
                        LoaderManager.getInstance().dismissLoader()

                        // On failure the message is logged to Crashlytics and an error dialog is
                        // shown; the screen stays open because the callback is empty.
                        if (error != null) {
                            FirebaseCrashlytics.getInstance()
                                .log(error.errMessage ?: "")
                            AlertDialogManager.getInstance().show(
                                DialogType.ERROR,
                                this@TemplateConfigDetailActivity,
                                error.errMessage ?: "",
                                getString(R.string.close),
                                getString(R.string.close),
                                callback = {

                                }
                            )
                        } else {
                            AnalyticsTracker.getInstance()
                                .logEvent("template_load_edit_hopper", null)

                            // The response string is only printed to standard output and is not
                            // otherwise used.
                            print(string ?: "")

                            // Closing the success dialog goes back through onBackPressed, which
                            // leaves this screen after a successful load.
                            AlertDialogManager.getInstance().show(
                                DialogType.SUCCESS,
                                this@TemplateConfigDetailActivity,
                                getString(R.string.template) + " " + getString(R.string.successfully_updated),
                                getString(R.string.ok),
                                getString(R.string.ok),
                                callback = {
                                    onBackPressed()
                                }
                            )
                        }
                    }
                }
            }
        } else {
            LoaderManager.getInstance().showLoader(this)
            CoroutineScope(Dispatchers.IO).launch {
                // Marketplace branch: identical flow, but it uses templateId and the market load
                // call.
                PelmelixTemplate.loadMarketTemplateIntoHopper(
                    templateId.toInt(),
                    HopperSession.getInstance().hopper?.id?.toInt() ?: 0
                ) { string, error ->
                    CoroutineScope(Dispatchers.Main).launch {
                        LoaderManager.getInstance().dismissLoader()

                        if (error != null) {
                            FirebaseCrashlytics.getInstance()
                                .log(error.errMessage ?: "")
                            AlertDialogManager.getInstance().show(
                                DialogType.ERROR,
                                this@TemplateConfigDetailActivity,
                                error.errMessage ?: "",
                                getString(R.string.close),
                                getString(R.string.close),
                                callback = {

                                }
                            )
                        } else {
                            AnalyticsTracker.getInstance()
                                .logEvent("template_load_edit_hopper", null)

                            print(string ?: "")

                            AlertDialogManager.getInstance().show(
                                DialogType.SUCCESS,
                                this@TemplateConfigDetailActivity,
                                getString(R.string.template) + " " + getString(R.string.successfully_updated),
                                getString(R.string.ok),
                                getString(R.string.ok),
                                callback = {
                                    onBackPressed()
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Must run after setContentView, because it looks up the views in the inflated layout and
     * commits the fragment that binding relies on.
     */
    fun bindViews() {
        templateLogo = findViewById(R.id.templateDetailImage)

        backButton = findViewById(R.id.templateDetailBackButton)
        overviewBottomView = findViewById(R.id.templateDetailOverviewBottomView)
        downloadButton = findViewById(R.id.templateDetailDownloadButton)
        downloadButtonText = findViewById(R.id.templateDetailDownloadButtonText)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.flfragment, fragment)
        transaction.commit()

        // Goes straight to the superclass back handling, skipping any override in this class.
        backButton.setOnClickListener {
            super.onBackPressed()
        }
        downloadButton.setOnClickListener {
            applyTemplate()
        }
    }

    fun showLoading() {
        LoaderManager.getInstance().showLoader(this)
    }

    fun hideLoading() {
        LoaderManager.getInstance().dismissLoader()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.template_config_detail_layout)
        // bindViews must come before loadTemplateData, because the loading callbacks write to
        // templateLogo and the fragment.
        bindViews()
        loadTemplateData()
        AnalyticsTracker.getInstance().trackScreen("TemplateConfigDetailsScreen")
    }

    /**
     * Loads the logo and hands the loaded template plus exchanges to the fragment. A logo without
     * "https" is treated as a bare file name: for example, logo.png gets the fixed logo path
     * prefixed, while a full https address is loaded unchanged.
     */
    fun bindTemplateDetails() {
        if (isUserTemplate) {
            template?.let {
                it.logo?.let { it1 ->
                    if (!it1.contains("https")) {
                        val url = "https://cdn.app.example/images/logos/$it1"
                        Picasso.get().load(url).into(templateLogo)
                    } else {
                        Picasso.get().load(it1).into(templateLogo)
                    }
                }
                // The non-null assertion holds because it runs inside template?.let.
                fragment.bindTemplate(template!!, exchanges)

            }
        } else {
            marketplaceTemplate?.let {
                it.logo?.let { it1 ->
                    if (!it1.contains("https")) {
                        val url = "https://cdn.app.example/images/logos/$it1"
                        Picasso.get().load(url).into(templateLogo)
                    } else {
                        Picasso.get().load(it1).into(templateLogo)
                    }
                }
                fragment.bindMarketplaceTemplate(marketplaceTemplate!!, exchanges)

            }
        }
    }

    /**
     * The loader shown here is hidden only by the scheduled gate action at the end.
     */
    fun loadTemplateData() {
        showLoading()
        itemId = intent.getStringExtra("itemID") ?: ""
        templateId = intent.getStringExtra("templateID") ?: ""
        isUserTemplate = intent.getBooleanExtra("isUserTemplate", false)
        // The gate is acquired twice, once for the template request and once for the exchanges
        // request. Each callback releases it on both success and error.
        val gate = CallbackGate()
        if (isUserTemplate) {
            gate.acquire()
            CoroutineScope(Dispatchers.IO).launch {
                PelmelixTemplate.getOneTemplate(
                    itemId.toInt()
                ) { templateModel, error ->
                    CoroutineScope(Dispatchers.Main).launch {
                        if (error != null) {
                            MarketUtils.logInfo(error.toString())
                            FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                        } else {
                            // Loads the raw logo value right away; bindTemplateDetails later loads
                            // it again with the path-prefix rule.
                            template = templateModel!!
                            template?.logo?.let { Picasso.get().load(it).into(templateLogo) }
                        }
                        // Released outside the if/else, so a failed request still counts as
                        // finished.
                        gate.release()
                    }
                }
            }
        } else {
            gate.acquire()
            CoroutineScope(Dispatchers.IO).launch {
                // Uses itemId, not templateId, for the marketplace lookup.
                PelmelixMarketplace.getMarketTemplate(
                    itemId.toInt()
                ) {
                     market, error ->
                    CoroutineScope(Dispatchers.Main).launch {
                        if (error != null) {
                            MarketUtils.logInfo(error.toString())
                            FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                        } else {
                            // Assumes a null error means market is non-null; otherwise the
                            // assertion throws.
                            marketplaceTemplate = market!!
                            market.logo?.let { Picasso.get().load(it).into(templateLogo) }
                        }
                        gate.release()
                    }
                }
            }
        }

        // also load the exchanges, they are passed on when binding the template
        gate.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixExchange.getExchanges { exchangesResponse, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (error != null) {
                        MarketUtils.logInfo(error.toString())
                        FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                    } else {
                        // A null response with no error is stored as an empty list.
                        exchanges = exchangesResponse ?: listOf()
                    }
                    gate.release()
                }
            }
        }

        // once both requests are done, proceed
        gate.schedule {
            // Switches to Main, since the thread the gate action runs on is not fixed here.
            CoroutineScope(Dispatchers.Main).launch {
                // If both template requests failed, nothing is bound, but the loader is still
                // hidden.
                if (marketplaceTemplate != null || template != null) {
                    bindTemplateDetails()
                }
                hideLoading()
            }
        }
    }
}
