package app.onboarding2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.botconfig.TradingBotConfig
import com.mellavel.R
import com.mellavel.screens.tutorial.onboarding.main_screen.OnboardingMainScreen
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixV2Onboarding
import unnamed.Hopper

class OnboardingSummaryFragment : Fragment() {

    private lateinit var createBotButton: View
    var entryLocation: String = "quick_start"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_onboarding_ms_step_virtual, container, false)
        // requireArguments throws when the fragment was added without a bundle. A bundle lacking
        // "entry_location" falls back to "quick_start".
        entryLocation = requireArguments().getString("entry_location") ?: "quick_start"
        createBotButton = view.findViewById(R.id.virtual_bot_continue_button)

        createBotButton.setOnClickListener {
            LoaderManager.getInstance().showLoader(requireContext())
            when {
                TradingBotConfig.getInstance().portfolioBot != null -> {
                    // The button stays disabled until a request fails, so repeated taps cannot
                    // start a second creation while one is running; success never re-enables it.
                    createBotButton.isEnabled = false
                    createPortfolioBot()
                }
                // Branch order matters: a config with a portfolio bot always takes the portfolio
                // path, even when a hopper id or exchange is also set. This branch needs either an
                // existing hopper id or a chosen exchange.
                TradingBotConfig.getInstance().hopperId != 0 || TradingBotConfig.getInstance().exchange != null -> {
                    createBotButton.isEnabled = false
                    createBot()
                }
                else -> {
                    // Nothing can be created without a portfolio bot, hopper id or exchange, so
                    // only the loader is dismissed and the button stays enabled.
                    CoroutineScope(Dispatchers.Main).launch {
                        LoaderManager.getInstance().dismissLoader()
                    }
                }
            }
        }

        return view
    }

    /**
     * Creates a regular bot, either on the existing hopper or, when there is none, by running
     * initOnboarding.
     */
    private fun createBot() {
        CoroutineScope(Dispatchers.IO).launch {
            // A hopperId of 0 means no hopper exists yet. The else branch first calls
            // initOnboarding to obtain one.
            if (TradingBotConfig.getInstance().hopperId != 0) {
                // The paper-trading flag is true for every tradingMode except "real", including
                // null. The quote currency falls back to "usdt" and the risk level falls back to
                // "low".
                PelmelixV2Onboarding.createOnboardingHopper(
                    TradingBotConfig.getInstance().hopperId,
                    TradingBotConfig.getInstance().buying,
                    TradingBotConfig.getInstance().selling,
                    TradingBotConfig.getInstance().shorting,
                    TradingBotConfig.getInstance().autoSync,
                    TradingBotConfig.getInstance().tradingMode != "real",
                    TradingBotConfig.getInstance().quoteCurrency ?: "usdt",
                    null,
                    TradingBotConfig.getInstance().riskLevel ?: "low",
                    null,
                    0
                ) { _: String?, error: HopperAPIError? ->
                    if (error != null) {
                        print(error)
                        FirebaseCrashlytics.getInstance()
                            .log("CreateOnboardingHopper Error : " + error.errMessage)
                        // The API callback may arrive on a background thread, so the view is
                        // touched only on the main dispatcher.
                        CoroutineScope(Dispatchers.Main).launch {
                            createBotButton.isEnabled = true
                        }
                    } else {
                        onHopperCreated(TradingBotConfig.getInstance().hopperId)
                    }
                }
            } else {
                PelmelixV2Onboarding.initOnboarding(
                    TradingBotConfig.getInstance().exchange?.id ?: 5,
                    TradingBotConfig.getInstance().exchangeCredentials ?: HashMap(),
                    TradingBotConfig.getInstance().tradingMode != "real",
                    TradingBotConfig.getInstance().quoteCurrency ?: "usdt"
                ) { hopperId: Int?, error: HopperAPIError? ->
                    if (error != null) {
                        print(error)
                        FirebaseCrashlytics.getInstance()
                            .log("Skip Onboarding Error : " + error.errMessage)
                        CoroutineScope(Dispatchers.Main).launch {
                            createBotButton.isEnabled = true
                        }
                    } else {
                        // A success without an id is reported as hopper 0.
                        onHopperCreated(hopperId ?: 0)
                    }
                }
            }
        }
    }

    /**
     * Creates a portfolio bot, passing the portfolio bot's id and 6 as the last two arguments,
     * where createBot passes null and 0.
     */
    private fun createPortfolioBot() {
        CoroutineScope(Dispatchers.IO).launch {
            // Reuse the existing hopper, otherwise start the onboarding first to get one
            if (TradingBotConfig.getInstance().hopperId != 0) {
                PelmelixV2Onboarding.createOnboardingHopper(
                    TradingBotConfig.getInstance().hopperId,
                    TradingBotConfig.getInstance().buying,
                    TradingBotConfig.getInstance().selling,
                    TradingBotConfig.getInstance().shorting,
                    TradingBotConfig.getInstance().autoSync,
                    TradingBotConfig.getInstance().tradingMode != "real",
                    TradingBotConfig.getInstance().quoteCurrency ?: "usdt",
                    null,
                    null,
                    TradingBotConfig.getInstance().portfolioBot?.id?.toInt(),
                    6
                ) { _: String?, error: HopperAPIError? ->
                    if (error != null) {
                        print(error)
                        FirebaseCrashlytics.getInstance()
                            .log("CreateOnboardingHopper Error : " + error.errMessage)
                        CoroutineScope(Dispatchers.Main).launch {
                            createBotButton.isEnabled = true
                        }
                    } else {
                        AnalyticsTracker.getInstance().track(
                            "hopper_created_success",
                            mapOf(
                                "exchange" to (TradingBotConfig.getInstance().exchange?.name ?: ""),
                                "botType" to "portfolio_bot",
                                "buying" to TradingBotConfig.getInstance().buying,
                                "selling" to TradingBotConfig.getInstance().selling,
                                "autosync" to TradingBotConfig.getInstance().autoSync,
                                "location" to entryLocation
                            )
                        )
                        // A hopper is selected only when the session already holds hoppers.
                        // Otherwise creation ends with the loader dismissal in onHopperCreated.
                        if ((HopperSession.getInstance().hoppers?.size ?: 0) > 0) {
                            cyvaTo(TradingBotConfig.getInstance().hopperId.toString())
                        }
                        onHopperCreated(TradingBotConfig.getInstance().hopperId)
                    }
                }
            } else {
                PelmelixV2Onboarding.initOnboarding(
                    TradingBotConfig.getInstance().exchange?.id ?: 5,
                    TradingBotConfig.getInstance().exchangeCredentials ?: HashMap(),
                    TradingBotConfig.getInstance().tradingMode != "real",
                    TradingBotConfig.getInstance().quoteCurrency ?: "usdt"
                ) { hopperId: Int?, error: HopperAPIError? ->
                    if (error != null) {
                        print(error)
                        FirebaseCrashlytics.getInstance()
                            .log("Skip Onboarding Error : " + error.errMessage)
                        CoroutineScope(Dispatchers.Main).launch {
                            createBotButton.isEnabled = true
                        }
                    } else {
                        // Second step of the portfolio path: the hopper is created with the id
                        // that initOnboarding just returned, not with TradingBotConfig.hopperId,
                        // which is still 0 here.
                        PelmelixV2Onboarding.createOnboardingHopper(
                            hopperId ?: 0,
                            TradingBotConfig.getInstance().buying,
                            TradingBotConfig.getInstance().selling,
                            TradingBotConfig.getInstance().shorting,
                            TradingBotConfig.getInstance().autoSync,
                            TradingBotConfig.getInstance().tradingMode != "real",
                            TradingBotConfig.getInstance().quoteCurrency ?: "usdt",
                            null,
                            null,
                            TradingBotConfig.getInstance().portfolioBot?.id?.toInt(),
                            6
                        ) { _: String?, createError: HopperAPIError? ->
                            if (createError != null) {
                                print(createError)
                                FirebaseCrashlytics.getInstance()
                                    .log("CreateOnboardingHopper Error : " + createError.errMessage)
                                CoroutineScope(Dispatchers.Main).launch {
                                    createBotButton.isEnabled = true
                                }
                            } else {
                                AnalyticsTracker.getInstance().track(
                                    "hopper_created_success",
                                    mapOf(
                                        "exchange" to (TradingBotConfig.getInstance().exchange?.name ?: ""),
                                        "botType" to "portfolio_bot",
                                        "buying" to TradingBotConfig.getInstance().buying,
                                        "selling" to TradingBotConfig.getInstance().selling,
                                        "autosync" to TradingBotConfig.getInstance().autoSync,
                                        "location" to entryLocation,
                                        "mobilePlatform" to "android"
                                    )
                                )
                                if (TradingBotConfig.getInstance().isTrialUser) {
                                    AnalyticsTracker.getInstance().track(
                                        "trial_user_hopper_created",
                                        mapOf(
                                            "trial_hopper_type" to "portfolio_bot",
                                            "mobilePlatform" to "android"
                                        )
                                    )
                                }
                                // A hopper is selected only when the session already lists
                                // hoppers. Otherwise the loader is dismissed but no tab switch
                                // happens.
                                if ((HopperSession.getInstance().hoppers?.size ?: 0) > 0) {
                                    cyvaTo((hopperId ?: 0).toString())
                                }
                                onHopperCreated(hopperId ?: 0)
                            }
                        }
                    }
                }
            }
        }
    }

    fun cyvaTo(hopperId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            // The callback keeps a reference to this fragment so it can reach the host screen
            // after selection.
            HopperSession.getInstance().getAndCyvaTo(hopperId, DordaNorCallback(this@OnboardingSummaryFragment))
        }
    }

    fun onHopperCreated(hopperId: Int) {
        // The loader is dismissed on the main dispatcher because this is called from API
        // callbacks. The hopperId argument is not read here.
        CoroutineScope(Dispatchers.Main).launch {
            LoaderManager.getInstance().dismissLoader()
        }
    }

    /**
     * Finishes the flow after getAndCyvaTo: it stores the hopper on success, logs the error
     * on failure, and navigates in both cases.
     */
    class DordaNorCallback(private val summary: OnboardingSummaryFragment) : (Hopper?, HopperAPIError?) -> Unit
    {
        // Opens the main tab bar whether or not selection failed. This requires the fragment's
        // context to be an OnboardingMainScreen, because the cast throws otherwise.
        override fun invoke(hopper: Hopper?, error: HopperAPIError?) {
            if (error != null) {
                LoaderManager.getInstance().dismissLoader()
                System.out.print(error)
                FirebaseCrashlytics.getInstance()
                    .log("GetAndSelect Error : " + error.errMessage)
            } else {
                // The hopper is stored before the loader is dismissed and the tab bar opens.
                HopperSession.getInstance().setHopper(hopper)
                LoaderManager.getInstance().dismissLoader()
            }
            (summary.context as OnboardingMainScreen).openTabBarMain()
        }
    }
}
