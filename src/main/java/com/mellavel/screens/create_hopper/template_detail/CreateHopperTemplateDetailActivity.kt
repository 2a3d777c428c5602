/*
 * Shows the details of a chosen basic template in a list and, when Next is tapped, logs an
 * analytics event and creates a hopper through PelmelixHopper. The template is read once from the
 * TemplateHolder singleton, and whether it is present decides which rows the adapter gets.
 * Submission reads the exchange name, parameters, label, description and logo from the
 * ExchangeSession singleton. It calls one of two create paths, with or without API parameters, and
 * then uploads the exchange logo as the new hopper's image. A create error shows an error dialog
 * and stops; otherwise a success dialog leads back to the main tab screen.
 */
package com.mellavel.screens.create_hopper.template_detail

import templatedetail.TemplateDetailAdapter
import alert.AlertDialogManager
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.analytics.MarketUtils
import app.auth.LoaderManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cells.CellViewType
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dialog.DialogType
import app.session.ExchangeSession
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.template.TemplateHolder
import unnamed.BasicTemplate
import unnamed.PelmelixHopper
import unnamed.HopperConfig
import unnamed.MarketplaceTemplate

class CreateHopperTemplateDetailActivity : BaseActivity() {
    /**
     * Used by toMap to turn the hopper config into a map for the create call.
     */
    val gson = Gson()

    lateinit var mainRecycler: RecyclerView
    lateinit var coinRecycler: RecyclerView
    lateinit var topViewTitleText: TextView
    lateinit var nextButton: Button
    lateinit var backButton: ConstraintLayout

    lateinit var templateItem: MarketplaceTemplate
    /**
     * Null when TemplateHolder holds no template; then the list gets no rows and the analytics
     * fields fall back to blanks.
     */
    var basicTemplate: BasicTemplate? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_hopper_template_detail_activity)

        // Must be read before setupRecycler, because the adapter and the view-type list both
        // capture this value when they are built.
        basicTemplate = TemplateHolder.getInstance().template

        // Order matters: bindViews assigns the lateinit views that the next two calls use, so
        // calling them first would throw UninitializedPropertyAccessException.
        bindViews()
        setupClickListeners()
        setupRecycler()

        AnalyticsTracker.getInstance().trackScreen("CreateHopperTemplateDetailScreen")
    }

    fun bindViews() {
        mainRecycler = findViewById(R.id.createHopperTemplateDetailRecyclerView)
        topViewTitleText = findViewById(R.id.createHopperTemplateDetailTopViewTitleText)
        nextButton = findViewById(R.id.createHopperTemplateDetailNextButton)
        backButton = findViewById(R.id.createHopperTemplateDetailBackButton)
    }

    fun setupClickListeners() {
        backButton.setOnClickListener { finish() }
        nextButton.setOnClickListener {
            trackHopperCreated()
        }
    }

    fun setupRecycler() {
        mainRecycler.layoutManager = LinearLayoutManager(this)
        // Passing true removes and recycles any views held from a previous adapter before the new
        // one binds.
        mainRecycler.swapAdapter(TemplateDetailAdapter(this, basicTemplate, buildViewTypes()), true)
    }

    /**
     * One entry per row in display order: image, title, list title, four list cells, then selected
     * coins, so eight rows with a template and none without.
     */
    fun buildViewTypes(): ArrayList<CellViewType> {
        val types = arrayListOf<CellViewType>()
        if (basicTemplate != null) {
            types.add(CellViewType.VIEW_TYPE_IMAGE)
            types.add(CellViewType.VIEW_TYPE_TITLE)
            types.add(CellViewType.VIEW_TYPE_LIST_TITLE)
            types.add(CellViewType.VIEW_TYPE_LIST_CELL)
            types.add(CellViewType.VIEW_TYPE_LIST_CELL)
            types.add(CellViewType.VIEW_TYPE_LIST_CELL)
            types.add(CellViewType.VIEW_TYPE_LIST_CELL)
            types.add(CellViewType.VIEW_TYPE_SELECTED_COINS)
        }
        return types
    }

    fun trackHopperCreated() {
        // A missing template, config or flag falls back to "0", so only the exact string "1"
        // reports "Yes" and every other value reports "No".
        val paperTrading = basicTemplate?.config?.paper_trading ?: "0"
        val paperTradingStr = if (paperTrading == "1") "Yes" else "No"

        AnalyticsTracker.getInstance().logEvent2(
            "hopper_created",
            mapOf(
                "TemplateId" to (basicTemplate?.id ?: ""),
                "TemplateName" to (basicTemplate?.name ?: ""),
                "Exchange" to (basicTemplate?.config?.exchange ?: ""),
                "isPaperTrading" to paperTradingStr
            )
        )

        // Submission runs only after the event is logged, so each tap on Next logs hopper_created
        // even when creation later fails.
        submitHopper()
    }

    inline fun <I, reified O> I.convertViaJson(): O {
        val json = gson.toJson(this)
        val type = object : TypeToken<O>() {}.type
        return gson.fromJson(json, type)
    }

    inline fun <reified T> Map<String, Any>.fromMap(): T {
        val json = gson.toJson(this)
        val type = object : TypeToken<T>() {}.type
        return gson.fromJson(json, type)
    }

    /**
     * Round-trips through JSON; Gson leaves out null fields by default and reads numbers back as
     * Double in an untyped map.
     */
    fun <T> T.toMap(): Map<String, Any?> {
        val json = gson.toJson(this)
        val type = object : TypeToken<Map<String, Any?>>() {}.type
        return gson.fromJson(json, type)
    }

    fun submitHopper() {
        val templateId: String
        if (basicTemplate != null){
            // For example an id of "42" gives "basic_42", while a template with a null id gives
            // "basic_".
            templateId = "basic_" + (basicTemplate?.id ?: "")
        }else {
            templateId = ""
        }

        val exchangeSession = ExchangeSession.getInstance()
        val configParams = exchangeSession.params
        // The config sent with the create call is built from the exchange session, not from the
        // template that analytics reported.
        val socketConfig = HopperConfig().apply {
            paper_trading = exchangeSession.description
            exchange = exchangeSession.label
        }

        // Without an API config the hopper is created with a null config
        if (configParams.isEmpty()) {
            createHopperDirect(templateId, socketConfig)
        } else {
            createHopperWithApiConfig(templateId, socketConfig, configParams)
        }
    }

    fun createHopperWithApiConfig(
        templateId: String,
        config: HopperConfig,
        apiConfig: Map<String, String>
    ) {
        // A null exchange name is sent as an empty string.
        val exchange = ExchangeSession.getInstance().name
        val configMap = config.toMap()
        val loaderManager = LoaderManager.getInstance()

        // The loader appears before the work moves to the IO dispatcher, so it covers the whole
        // network call.
        loaderManager.showLoader(this)

        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.createHopper(
                exchange ?: "",
                1,
                templateId,
                apiConfig,
                configMap
            ) { hopper, error ->
                loaderManager.dismissLoader()

                // The loader was already dismissed above, so it is closed for both the error and
                // the success outcome.
                if (error != null) {
                    FirebaseCrashlytics.getInstance().log("Craete hopper error : ${error.errMessage}")
                    AlertDialogManager.getInstance().show(
                        DialogType.ERROR,
                        this@CreateHopperTemplateDetailActivity,
                        error.errMessage ?: "",
                        "Close",
                        "Close"
                    ) { }
                    Log.d("HOPPERIMGERR", "HOPPERIMGERR")
                } else {
                    val bitmap = ExchangeSession.getInstance().logo
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    // Compresses the logo to JPEG at quality 80; with a null logo nothing is
                    // written and the upload still runs with zero bytes encoded.
                    bitmap?.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
                    // Base64.DEFAULT inserts line breaks into long output.
                    val encoded = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)

                    val hopperId = hopper?.id.toString()
                    // Stores the new hopper's id as the selected pair before the image upload
                    // starts.
                    MarketUtils.setSelectedPair(hopperId)

                    // Shown again because the earlier dismiss closed it; the image callback closes
                    // it once more.
                    loaderManager.showLoader(this@CreateHopperTemplateDetailActivity)

                    PelmelixHopper.changeHopperImage(
                        hopperId,
                        encoded
                    ) { _, imgError ->
                        loaderManager.dismissLoader()
                        // An image failure is only logged; the success dialog still follows,
                        // because the hopper already exists.
                        if (imgError != null) {
                            FirebaseCrashlytics.getInstance().log("Change hopper image error ${imgError.errMessage}")
                            Log.d("ConfigureOptionsErr", "ConfigureOptionsErr")
                        }
                        // Switches to the main dispatcher, since the dialog touches views.
                        CoroutineScope(Dispatchers.Main).launch {
                            showSuccessDialog()
                        }
                    }
                }
            }
        }
    }

    /**
     * Same flow as createHopperWithApiConfig but passes null API parameters.
     */
    fun createHopperDirect(templateId: String, config: HopperConfig) {
        val exchangeSession = ExchangeSession.getInstance()
        val exchange = exchangeSession.name
        val loaderManager = LoaderManager.getInstance()
        loaderManager.showLoader(this)
        val configMap = config.toMap()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.createHopper(
                exchange ?: "",
                1,
                templateId,
                null,
                configMap
            ) { hopper, error ->
                if (error != null) {
                    // Unlike the API path, the loader is dismissed here only on error; on success
                    // it stays up into the image upload.
                    loaderManager.dismissLoader()
                    FirebaseCrashlytics.getInstance()
                        .log("Create hopper error template detail : ${error.errMessage}")
                    AlertDialogManager.getInstance().show(
                        DialogType.ERROR,
                        this@CreateHopperTemplateDetailActivity,
                        error.errMessage ?: "",
                        "Close",
                        "Close"
                    ) { }
                    Log.d("errorInCreateHopper", "Can't create hopper")
                } else {
                    val bitmap = ExchangeSession.getInstance().logo
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    bitmap?.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
                    val encoded = Base64.encodeToString(
                        byteArrayOutputStream.toByteArray(),
                        Base64.DEFAULT
                    )

                    // A null hopper or id becomes "0", so the selected pair and the image call
                    // receive "0" in that case.
                    val hopperId = (hopper?.id ?: 0).toString()
                    MarketUtils.setSelectedPair(hopperId)

                    loaderManager.showLoader(this@CreateHopperTemplateDetailActivity)

                    PelmelixHopper.changeHopperImage(
                        hopperId,
                        encoded
                    ) { _, imgError ->
                        loaderManager.dismissLoader()
                        if (imgError != null) {
                            FirebaseCrashlytics.getInstance()
                                .log("Change hopper image error ${imgError.errMessage}")
                            Log.d("ConfigureOptionsErr", "ConfigureOptionsErr")
                        }

                        CoroutineScope(Dispatchers.Main).launch {
                            this@CreateHopperTemplateDetailActivity.showSuccessDialog()
                        }
                    }
                }
            }
        }
    }

    fun showSuccessDialog() {
        // Logged when the dialog opens, before the user taps OK.
        AnalyticsTracker.getInstance().logEvent2("hopper_created_success", null)

        AlertDialogManager.getInstance().show(
            DialogType.SUCCESS,
            this@CreateHopperTemplateDetailActivity,
            "New hopper is successfully created",
            "OK",
            null
        ) {
            // Marks the wallet ready and clears the session's hopper, then leaves for the main tab
            // screen only after OK is tapped.
            HopperSession.getInstance().isWalletReady = true
            HopperSession.getInstance().hopper = null
            val intent = Intent(this@CreateHopperTemplateDetailActivity, TabBarMainActivity::class.java)
            // CLEAR_TOP with NEW_TASK finishes the activities above an existing TabBarMainActivity
            // in its task, so this screen is removed from the back stack.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }
}
