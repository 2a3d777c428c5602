/*
 * Runs the onboarding welcome screen, which shows estimated step durations, a start button that
 * leads into onboarding and a skip button that opens a confirmation dialog. On every resume it
 * rebinds views, reattaches listeners and loads the user profile and hopper list on an IO
 * coroutine. The results go into the shared TradingBotConfig and HopperSession singletons, and the
 * screen jumps to the main tabs if any hoppers exist. Skipping chains three callbacks: start an
 * onboarding, create an onboarding hopper, then fetch that hopper and open the main tabs.
 */
package com.mellavel.screens.tutorial.onboarding.welcome_screen

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.mellavel.screens.tutorial.onboarding.main_screen.OnboardingMainScreen
import com.google.android.material.button.MaterialButton
import com.google.firebase.crashlytics.FirebaseCrashlytics

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import pelmelix.android.sdk.SharedModels.Hopper.Enums.HopperBotType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.botconfig.TradingBotConfig
import onboarding.skipdialog.SkipDialogFragment
import onboarding.skipdialog.SkipDialogListener

import unnamed.PelmelixHopper
import unnamed.PelmelixUser
import unnamed.PelmelixV2Onboarding
import unnamed.Hopper
import unnamed.UserProfile

class OnboardingWelcomeScreen: BaseActivity() {
    /**
     * The five duration labels are filled once per resume by setupTimeTexts.
     */
    lateinit var generalInfoTime: TextView
    lateinit var connectExchangeTime: TextView
    lateinit var selectHopperTypeTime: TextView
    lateinit var configureHopperTime: TextView
    lateinit var startAutoTradingTime: TextView
    lateinit var startButton: MaterialButton
    lateinit var skipButton: ConstraintLayout
    lateinit var dialog: Dialog
    /**
     * Holds the size of the unfiltered hopper list from the last successful fetch, and stays 0
     * until one returns hoppers; openMainTabs reads it as its gate.
     */
    var hopperCount: Int = 0


    /**
     * Runs on every resume, but setOnClickListener replaces the previous listener, so taps never
     * fire twice.
     */
    fun setOnClickListeners() {
        startButton.setOnClickListener {
            // On Start Tapped
            AnalyticsTracker.instance.logEvent("onboarding_start_tapped", mapOf("mobilePlatform" to "android"))
            // autoSync comes from the profile request in loadUserData, so a tap made before that
            // callback runs reads whatever value the singleton already held.
            if (TradingBotConfig.instance.autoSync) {
                AnalyticsTracker.instance.logEvent("trial_user_onboarding_started", mapOf("mobilePlatform" to "android"))
            }
            // The shared flag is set before the next screen starts, so it is already true when
            // that activity is created.
            TradingBotConfig.instance.dryRun = true
            startActivity(Intent(this, OnboardingMainScreen::class.java))
        }
        skipButton.setOnClickListener {
            showSkipDialog()
        }

    }

    /**
     * Does nothing while hopperCount is 0; FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing
     * TabBarMainActivity in the task to the front instead of stacking a new one.
     */
    fun openMainTabs() {
        if (hopperCount != 0) {
            val intent = Intent(this, TabBarMainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }
    }


    /**
     * Each label is built by concatenation, e.g. the exchange step becomes "(5 " + the localized
     * minute string + ")"; the durations 1, 5, 1, 2 and 1 add up to 10 minutes.
     */
    fun setupTimeTexts() {
        generalInfoTime.text = "(1 " + getString(R.string.minute) + ")"
        connectExchangeTime.text = "(5 " + getString(R.string.minute) + ")"
        selectHopperTypeTime.text = "(1 " + getString(R.string.minute) + ")"
        configureHopperTime.text = "(2 " + getString(R.string.minute) + ")"
        startAutoTradingTime.text = "(1 " + getString(R.string.minute) + ")"
    }

    /**
     * Because this runs from onResume, the view lookups repeat and a new Dialog is made on each
     * resume.
     */
    fun bindViews() {
        generalInfoTime = findViewById(R.id.onboardingWelcomeGeneralInformationTimeText)
        connectExchangeTime = findViewById(R.id.onboardingWelcomeConnectHopperExchangeTimeText)
        selectHopperTypeTime = findViewById(R.id.onboardingWelcomeCyvaToTypeTimeText)
        configureHopperTime = findViewById(R.id.onboardingWelcomeSelectConfigureHopperTimeText)
        startAutoTradingTime = findViewById(R.id.onboardingWelcomeSelectStartAutoTradingTimeText)
        startButton = findViewById(R.id.onboardingWelcomeStartButton)
        skipButton = findViewById(R.id.onboardingWelcomeSkipButton)
        dialog = Dialog(this, R.style.StatusBarTheme)
    }

    /**
     * Leaving out the super call makes the back button do nothing on this screen.
     */
    override fun onBackPressed() {
        // deactive back button
    }

    /**
     * A new fragment is created for each tap, and its listener routes confirmation to
     * initOnboarding and cancellation to dismiss.
     */
    fun showSkipDialog() {
        val skipDialog = SkipDialogFragment()
        skipDialog.setListener(object : SkipDialogListener {
            override fun onSkip() {
                if (TradingBotConfig.instance.autoSync) {
                    AnalyticsTracker.instance.logEvent("trial_user_onboarding_skipped", mapOf("mobilePlatform" to "android"))
                }
                AnalyticsTracker.instance.logEvent("onboarding_skip_tapped", mapOf("mobilePlatform" to "android"))
                // onSkip does not dismiss the dialog itself; it only starts the skip-onboarding
                // request chain.
                initOnboarding()
            }

            override fun onDismiss() {
                skipDialog.dismiss()
            }
        })
        skipDialog.show(supportFragmentManager, "skip_dialog")
    }

    /**
     * Only the layout is set here, because view binding and data loading are done in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.onboarding_welcome_screen_activity)
    }


    override fun onResume() {
        super.onResume()
        // bindViews has to run first, since the following calls touch lateinit views and would
        // throw UninitializedPropertyAccessException otherwise.
        bindViews()
        showSkipButton()
        setupTimeTexts()
        setOnClickListeners()
        loadUserData()
    }

    override fun onStart() {
        super.onStart()
        AnalyticsTracker.instance.trackScreen("OnboardingOverview")
    }

    /**
     * Does the same profile request and config update as the first step of loadUserData, without
     * fetching hoppers.
     */
    fun loadUserProfile() {
        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixUser.getUserProfile {
                userProfile: UserProfile?, pelmelixException: HopperAPIError? ->
                if (pelmelixException != null) {
                    LoaderManager.getInstance().dismissLoader()
                    System.out.print(pelmelixException)
                    FirebaseCrashlytics.getInstance().log("GetAndSelect Error : " + pelmelixException.errMessage)
                } else {
                    LoaderManager.getInstance().dismissLoader()
                    // This is true only when isTrialUser is null, and a null profile also counts:
                    // null gives true, while any non-null value, even an empty one, gives false.
                    TradingBotConfig.instance.autoSync = userProfile?.isTrialUser == null && userProfile?.isTrialUser != ""
                    // The profile name is stored as apiKey, or an empty string when the profile or
                    // name is null.
                    TradingBotConfig.instance.apiKey = userProfile?.name ?: ""
                }
            }
        }
    }

    /**
     * The two async blocks are awaited in turn, so the profile request is issued before the hopper
     * request; whether each callback has finished by then depends on the Pelmelix call.
     */
    fun loadUserData() {
        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            async {
                PelmelixUser.getUserProfile {
                    userProfile: UserProfile?, pelmelixException: HopperAPIError? ->
                    if (pelmelixException != null) {
                        // The loader is dismissed here and again on the main thread at the end, so
                        // an early failure does not leave it showing.
                        LoaderManager.getInstance().dismissLoader()
                        System.out.print(pelmelixException)
                        FirebaseCrashlytics.getInstance().log("GetAndSelect Error : " + pelmelixException.errMessage)
                    } else {
                        LoaderManager.getInstance().dismissLoader()
                        TradingBotConfig.instance.autoSync = userProfile?.isTrialUser == null && userProfile?.isTrialUser != ""
                        TradingBotConfig.instance.apiKey = userProfile?.name ?: ""
                    }
                }
            }.await()
            async {
                PelmelixHopper.getAllHoppers(null, null, null) {
                    hopperList: MutableList<Hopper>?, pelmelixException: HopperAPIError? ->
                    if (pelmelixException != null) {
                        FirebaseCrashlytics.getInstance().log(pelmelixException.errMessage ?: "")
                        // On error the shared list is emptied, but hopperCount keeps its previous
                        // value.
                        HopperSession.instance.hoppers?.clear()
                    } else {
                        HopperSession.instance.hoppers?.clear()
                        // A null or empty list leaves hoppers cleared and hopperCount unchanged,
                        // so the user stays on this screen.
                        if ((hopperList?.size ?: 0) > 0) {
                            // Keep only complete hoppers that are not market makers
                            val filteredList = mutableListOf<Hopper>()
                            hopperList?.forEach {
                                // A hopper with a null name or exchange, or of the market maker
                                // type, is left out of the cache but still counted below.
                                if (it.name != null && it.exchange != null && it.botType != HopperBotType.MARKET_MAKER_HOPPER) {
                                    filteredList.add(it)
                                }
                            }
                            // Example: three hoppers with one market maker give hoppers 3,
                            // hopperCount 3 and a cache of 2, and the main tabs open.
                            HopperSession.instance.hoppers = hopperList?.toMutableList()
                            HopperSession.instance.hopperCache = filteredList
                            hopperCount = HopperSession.instance.hoppers?.size ?: 0
                            if (hopperCount != 0) {
                                openMainTabs()
                            }
                        }
                    }
                }
            }.await()
            // Dismissal is moved to the main thread because the loader is tied to this activity's
            // UI.
            withContext(Dispatchers.Main) {
                LoaderManager.getInstance().dismissLoader()
            }
        }
    }


    fun showSkipButton() {
        skipButton.visibility = View.VISIBLE
        skipButton.isEnabled = true
    }

    /**
     * Runs the same hopper filtering as loadUserData, but the callback body runs in a Main
     * coroutine and the loader is dismissed both before and after it.
     */
    fun fetchHoppers() {
        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.getAllHoppers(null, null, null) {
                    hopperList: MutableList<Hopper>?, pelmelixException: HopperAPIError? ->
                CoroutineScope(Dispatchers.Main).launch {
                    LoaderManager.getInstance().dismissLoader()
                    if (pelmelixException != null) {
                        FirebaseCrashlytics.getInstance().log(pelmelixException.errMessage ?: "")
                        HopperSession.instance.hoppers?.clear()
                    } else {
                        HopperSession.instance.hoppers?.clear()
                        if ((hopperList?.size ?: 0) > 0) {
                            // Keep only complete hoppers that are not market makers
                            val filteredList = mutableListOf<Hopper>()
                            hopperList?.forEach {
                                if (it.name != null && it.exchange != null && it.botType != HopperBotType.MARKET_MAKER_HOPPER) {
                                    filteredList.add(it)
                                }
                            }
                            HopperSession.instance.hoppers = hopperList?.toMutableList()
                            HopperSession.instance.hopperCache = filteredList
                            hopperCount = HopperSession.instance.hoppers?.size ?: 0
                            if (hopperCount != 0) {
                                openMainTabs()
                            }
                        }
                    }
                    LoaderManager.getInstance().dismissLoader()
                }
            }
        }
    }

    /**
     * Stores the hopper detail in HopperSession.hopper on success, then opens TabBarMainActivity
     * whether or not the request failed.
     */
    fun fetchHopper(hopperId: Int) {
        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.getHopper (hopperId){
                    hopperDetail: Hopper?, pelmelixException: HopperAPIError? ->
                if (pelmelixException != null) {
                    LoaderManager.getInstance().dismissLoader()
                    System.out.print(pelmelixException)
                    FirebaseCrashlytics.getInstance().log("GetAndSelect Error : " + pelmelixException.errMessage)
                } else {
                    HopperSession.instance.hopper = hopperDetail
                    LoaderManager.getInstance().dismissLoader()
                }
                // Unlike openMainTabs, no reorder flag is added here, so a new TabBarMainActivity
                // can be started.
                val intent = Intent(this@OnboardingWelcomeScreen, TabBarMainActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Each step starts only from the previous success callback; any error is logged to Crashlytics
     * and ends the chain with the user still on this screen.
     */
    fun initOnboarding() {
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixV2Onboarding.initOnboarding(5, hashMapOf(), true, "usdt") {
                    onboardingId: Int?, pelmelixException: HopperAPIError? ->
                if (pelmelixException != null) {
                    System.out.print(pelmelixException)
                    FirebaseCrashlytics.getInstance().log("Skip Onboarding Error : " + pelmelixException.errMessage)
                } else {
                    // A null onboardingId is sent as 0.
                    PelmelixV2Onboarding.createOnboardingHopper(onboardingId ?: 0, true,
                        true, true, true,
                        true, "usdt", null,
                        "low", null, 0
                    ){
                            response: String?, pelmelixException: HopperAPIError? ->
                        if (pelmelixException != null) {
                            System.out.print(pelmelixException)
                            FirebaseCrashlytics.getInstance().log("CreateOnboardingHopper Error : " + pelmelixException.errMessage)
                        } else {
                            // The onboarding id returned by initOnboarding is passed as the hopper
                            // id to fetch.
                            fetchHopper(onboardingId ?: 0)
                        }
                    }
                }
            }
        }
    }
}
