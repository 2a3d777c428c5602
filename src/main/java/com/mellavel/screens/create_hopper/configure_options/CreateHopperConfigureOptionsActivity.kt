/*
 * Lets the user start configuring a new hopper either from a template screen or by manual
 * configuration. The manual path calls PelmelixHopper.createHopper on an IO coroutine, sending
 * exchange parameters from ExchangeSession when it has any. On success it uploads the session's
 * exchange logo as a Base64 JPEG, stores the new id in hopperId and opens
 * CreateHopperAdvancedConfigurationActivity with it. A first-visit tutorial overlay is shown or
 * hidden from two shared-preference flags. onCreate must bind the lateinit views before checking
 * the tutorial or attaching listeners, since both read them.
 */
package com.mellavel.screens.create_hopper.configure_options

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics.AnalyticsTracker
import app.analytics.MarketUtils
import app.auth.LoaderManager
import app.session.ExchangeSession
import alert.AlertDialogManager
import dialog.DialogType
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.create_hopper.advanced_configuration.CreateHopperAdvancedConfigurationActivity
import com.mellavel.screens.create_hopper.choose_template.CreateHopperChooseTemplateActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper
import unnamed.Exchange
import unnamed.HopperConfig

class CreateHopperConfigureOptionsActivity : BaseActivity() {

    lateinit var topTitleText: TextView
    lateinit var title: TextView
    lateinit var beginnerText: TextView
    lateinit var manuelConfigureText: TextView
    lateinit var beginnerButton: ConstraintLayout
    lateinit var manuelConfigureButton: ConstraintLayout
    lateinit var backButton: ConstraintLayout
    lateinit var tutorialView: ConstraintLayout
    lateinit var tutorialTitle: TextView
    lateinit var tutorialDescription: TextView
    lateinit var tutorialSkipButton: TextView
    lateinit var outsideView: ConstraintLayout

    lateinit var hopperExchange: Exchange
    /**
     * Empty until a create call succeeds; after that, a later manual tap reopens the advanced
     * screen for this id instead of creating a second hopper.
     */
    var hopperId: String = ""
    /**
     * Re-read from ExchangeSession on every manual tap; an empty map selects createHopper, any
     * entries select createHopperWithParams.
     */
    var apiConfig: Map<String, String> = mutableMapOf()

    val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_hopper_configure_options_activity)

        // Views are bound first because checkTutorialState and setupListeners dereference the
        // lateinit fields and would throw if they were unset.
        bindViews()

        checkTutorialState()

        setupListeners()

        initData()

        // Track screen
        AnalyticsTracker.getInstance().trackScreen("CreateHopperConfigureOptionsScreen")
    }

    /**
     * Back Button Click
     */
    private fun onBackClicked(view: View) {
        finish()
    }

    /**
     * Template Button Click
     */
    private fun onTemplateClicked(view: View) {
        // Track Selected Template
        AnalyticsTracker.getInstance().logEvent("use_template_selected_create_hopper", null)

        val selectTemplateIntent = Intent(this, CreateHopperChooseTemplateActivity::class.java)
        // With this flag, an instance of the template screen already in the task is moved to the
        // front rather than stacked again.
        selectTemplateIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(selectTemplateIntent)
        // hideTutorial also stores isConfigureTutorialShown, so picking an option counts as having
        // seen the tutorial.
        hideTutorial()
    }

    private fun onManualConfigureClicked(view: View) {
        apiConfig = ExchangeSession.getInstance().getParams()
        if (hopperId != "") {
            openAdvancedConfiguration(hopperId)
        } else {
            val newHopper = HopperConfig()
            // paper_trading takes the session's description value as it stands; exchange takes its
            // label.
            newHopper.paper_trading = ExchangeSession.getInstance().getDescription()
            with(newHopper) {
                exchange = ExchangeSession.getInstance().getLabel()
            }
            if (apiConfig.isEmpty()) {
                createHopper(newHopper)
            } else {
                createHopperWithParams(newHopper, apiConfig)
            }

        }
        hideTutorial()
    }

    private fun onSkipAllClicked(view: View) {
        // Track Event
        AnalyticsTracker.getInstance().logEvent("skip_all_selected_tutorial", mapOf("ScreenName" to "ConfigureOptionsTutorial"))
        // checkTutorialState tests this flag before the per-screen one, so once it is set the
        // overlay stays hidden on later visits.
        getSharedPrefs().edit().putBoolean("areAllCreateTutorialsShown", true).apply()
        hideTutorial()
    }

    private fun onOutsideClicked(view: View) {
        getSharedPrefs().edit().putBoolean("isConfigureTutorialShown", true).apply()
        hideTutorial()
        // Disabling the overlay's background view stops further taps from re-running this handler
        // after the tutorial is gone.
        outsideView.isEnabled = false
    }

    fun createHopper(config: HopperConfig) {
        // The loader is shown on the calling thread before switching to IO and is dismissed only
        // on error or after the image step.
        LoaderManager.getInstance().showLoader(this)
        val hopperData = config.toParamMap()
        CoroutineScope(Dispatchers.IO).launch {
            // A null exchange name is sent as an empty string; the literal 1 and the null
            // arguments are passed unchanged.
            PelmelixHopper.createHopper(ExchangeSession.getInstance().getName() ?: "", 1, null, null, hopperData) { createModel, error ->
                if (error != null) {
                    FirebaseCrashlytics.getInstance().log("Create Hopper No Api Config : ${error.errMessage}")
                    AlertDialogManager.getInstance().show(DialogType.ERROR, this@CreateHopperConfigureOptionsActivity, error.errMessage ?: "", "Close", "Close") {}
                    LoaderManager.getInstance().dismissLoader()
                    Log.d("errorInCreateHopper", "Can't create hopper")
                } else {
                    val logo = ExchangeSession.getInstance().getLogo()
                    val outputStream = ByteArrayOutputStream()
                    // With no logo nothing is compressed, so an empty byte array is encoded; with
                    // a logo, quality 80 gives a lossy JPEG.
                    logo?.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
                    val byteArray = outputStream.toByteArray()
                    val encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT)
                    // A missing id becomes "0"; for example, id 42 gives "42", which is used both
                    // as the selected pair and as hopperId.
                    val newHopperId = (createModel?.id ?: 0).toString()
                    MarketUtils.setSelectedPair(newHopperId)
                    hopperId = newHopperId
                    // The loader is raised again to cover the image upload; the Main-dispatched
                    // block in the callback dismisses it.
                    LoaderManager.getInstance().showLoader(this@CreateHopperConfigureOptionsActivity)
                    PelmelixHopper.changeHopperImage(newHopperId, encodedImage) { hopperId, changeHopperImageError ->
                        if (changeHopperImageError != null) {
                            FirebaseCrashlytics.getInstance().log("Change image create hopper ${changeHopperImageError.errMessage}")
                            Log.d("ConfigureOptionsErr", "ConfigureOptionsErr")
                        }
                        // Navigation goes ahead whether or not the image upload failed, so an
                        // image error is only logged.
                        CoroutineScope(Dispatchers.Main).launch {
                            LoaderManager.getInstance().dismissLoader()
                            openAdvancedConfiguration(newHopperId)
                        }
                    }
                }
            }
        }
    }

    fun createHopperWithParams(config: HopperConfig, apiConfig: Map<String, String>) {
        val exchangeName = ExchangeSession.getInstance().getName()
        val param = config.toParamMap()
        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.createHopper(exchangeName ?: "", 1, null, apiConfig, param) { createModel, error ->
                LoaderManager.getInstance().dismissLoader()
                if (error != null) {
                    FirebaseCrashlytics.getInstance().log("Create hopper error ${error.errMessage}")
                    AlertDialogManager.getInstance().show(DialogType.ERROR, this@CreateHopperConfigureOptionsActivity, error.errMessage ?: "", "Close", "Close") {}
                    Log.d("HOPPERIMGERR", "HOPPERIMGERR")
                } else {
                    val logo = ExchangeSession.getInstance().getLogo()
                    val outputStream = ByteArrayOutputStream()
                    logo?.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
                    val byteArray = outputStream.toByteArray()
                    val encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT)
                    // Here a null id goes through Kotlin's nullable toString and becomes the
                    // string "null", unlike the "0" fallback in createHopper.
                    MarketUtils.setSelectedPair(createModel?.id.toString())
                    hopperId = createModel?.id.toString()
                    LoaderManager.getInstance().showLoader(this@CreateHopperConfigureOptionsActivity)
                    PelmelixHopper.changeHopperImage(createModel?.id.toString(), encodedImage) { hopperId, changeHopperImageError ->
                        if (changeHopperImageError != null) {
                            FirebaseCrashlytics.getInstance().log("Change hopper image error : ${changeHopperImageError.errMessage}")
                            Log.d("CREATEHOPPERIMGERROR", "CREATEHOPPERIMGERROR")
                        }
                        CoroutineScope(Dispatchers.Main).launch {
                            LoaderManager.getInstance().dismissLoader()
                            openAdvancedConfiguration(createModel?.id.toString())
                        }
                    }
                }
            }
        }
    }

    /**
     * Goes the next screen
     */
    fun openAdvancedConfiguration(hopperId: String) {
        // Launched on Main so the callbacks in the create methods can call this from any thread
        // and still start the activity from the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            // Track configure yourself selection
            AnalyticsTracker.getInstance().logEvent("configure_yourself_selected_create_hopper", null)

            val configureIntent = Intent(this@CreateHopperConfigureOptionsActivity, CreateHopperAdvancedConfigurationActivity::class.java)
            configureIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            // The target screen reads the hopper under the "hopperId" extra.
            configureIntent.putExtra("hopperId", hopperId)
            startActivity(configureIntent)
        }
    }

    /**
     * Converts any object to a map by a Gson round trip; Gson's default adapter turns numbers into
     * Double (an int 1 becomes 1.0) and leaves out null fields.
     */
    fun <T> T.toParamMap(): Map<String, Any> {
        val json = gson.toJson(this)
        return gson.fromJson<Map<String, Any>>(json, object : TypeToken<Map<String, Any>>() {}.type)
    }

    /**
     * inline plus reified lets the TypeToken capture the real T at each call site; without it,
     * type erasure would lose the generic type.
     */
    inline fun <reified T> Map<String, Any>.fromMap(): T {
        val json = gson.toJson(this)
        return gson.fromJson(json, object : TypeToken<T>() {}.type)
    }

    inline fun <I, reified O> I.convert(): O {
        val json = gson.toJson(this)
        return gson.fromJson(json, object : TypeToken<O>() {}.type)
    }

    fun bindViews() {
        topTitleText = findViewById(R.id.createHopperConfigureOptionsTopViewTitleText)
        title = findViewById(R.id.createHopperConfigureOptionsTitleText)
        beginnerText = findViewById(R.id.createHopperConfigureOptionsBeginnerTemplateText)
        manuelConfigureText = findViewById(R.id.createHopperConfigureOptionsManuelConfigureText)
        beginnerButton = findViewById(R.id.createHopperConfigureOptionsBeginnerTemplateLayout)
        manuelConfigureButton = findViewById(R.id.createHopperConfigureOptionsManuelConfigureLayout)
        backButton = findViewById(R.id.createHopperConfigureOptionsBackButton)
        tutorialView = findViewById(R.id.configureOptionsTutorialConstraintLayout)
        tutorialTitle = findViewById(R.id.configureOptionsTutorialTitle)
        tutorialDescription = findViewById(R.id.configureOptionsTutorialDescription)
        tutorialSkipButton = findViewById(R.id.configureOptionsTutorialSkipButton)
        outsideView = findViewById(R.id.configureOptionsOutsideConstraintLayout)
    }

    /**
     * Checking if the tutorial is already shown to user
     */
    fun checkTutorialState() {
        val isConfigureTutorialShown = getSharedPrefs().getBoolean("isConfigureTutorialShown", false)
        // The global skip flag wins over the per-screen flag, and both default to false, so a
        // fresh install shows the tutorial.
        if (getSharedPrefs().getBoolean("areAllCreateTutorialsShown", false)) {
            hideTutorial()
        } else if (isConfigureTutorialShown) {
            hideTutorial()
        } else {
            showTutorial()
        }
    }

    fun initData() {
    }

    /**
     * Sets all click listeners
     */
    fun setupListeners() {
        backButton.setOnClickListener { view ->
            onBackClicked(view)
        }

        beginnerButton.setOnClickListener { view ->
            onTemplateClicked(view)
        }

        manuelConfigureButton.setOnClickListener { view ->
            onManualConfigureClicked(view)
        }

        tutorialSkipButton.setOnClickListener { view ->
            onSkipAllClicked(view)
        }

        outsideView.setOnClickListener { view ->
            onOutsideClicked(view)
        }
    }

    fun showTutorial() {
        beginnerButton.run {
            // The cast assumes the button's parent is a ConstraintLayout; the overlay is made room
            // for by anchoring the button below the tutorial view.
            val lp: ConstraintLayout.LayoutParams = layoutParams as ConstraintLayout.LayoutParams
            lp.topToBottom = tutorialView.id
            requestLayout()
        }

        window.run {

        }
    }

    fun hideTutorial() {
        beginnerButton.run {
            val lp: ConstraintLayout.LayoutParams = layoutParams as ConstraintLayout.LayoutParams
            // Re-anchors the button under the title so the layout closes up once the tutorial view
            // is GONE.
            lp.topToBottom = title.id
            requestLayout()
        }
        tutorialView.visibility = View.GONE
        tutorialView.isEnabled = false
        // Every hide, including the one from checkTutorialState, stores the flag, so the overlay
        // appears at most until the first hide.
        getSharedPrefs().edit().putBoolean("isConfigureTutorialShown", true).apply()
    }
}
