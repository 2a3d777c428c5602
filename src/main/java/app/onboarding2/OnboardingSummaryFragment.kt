package app.onboarding2

import alert.AlertDialogManager
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import app.botconfig.TradingBotConfig
import com.mellavel.R
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import dialog.DialogResult
import dialog.DialogType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.auth.LoaderManager
import unnamed.PelmelixHopper
import unnamed.Hopper
import unnamed.GarreRo

class OnboardingSummaryFragment : Fragment() {
    var entryLocation: String? = null
    var selectedCount = 0
    private lateinit var createBotButton: View

    fun createBot(entryLocation: String?) {
    }

    fun submitSelection(retryCount: Int) {
    }

    /**
     * Stores the fetched hopper in the session on success. Both outcomes dismiss the loader and
     * then open the main screen.
     */
    class OnHopperSelectedCallback internal constructor(private val fragment: OnboardingSummaryFragment) :
        Function2<Hopper?, HopperAPIError?, Unit> {
        override fun invoke(hopper: Hopper?, error: HopperAPIError?) {
            if (error != null) {
                LoaderManager.getInstance().dismissLoader()

                System.out.print(error)
                val errMsg = "GetAndSelect Error : ${error.errMessage}"
                FirebaseCrashlytics.getInstance().log(errMsg)

                CoroutineScope(Dispatchers.Main).launch {
                    LoaderManager.getInstance().dismissLoader()
                }
            } else {
                HopperSession.getInstance().setHopper(hopper)

                LoaderManager.getInstance().dismissLoader()

                CoroutineScope(Dispatchers.Main).launch {
                    LoaderManager.getInstance().dismissLoader()
                }
            }

            // The main screen is opened whether or not the hopper could be loaded
            fragment.startActivity(
                Intent(
                    fragment.context ?: fragment.requireContext(),
                    TabBarMainActivity::class.java
                )
            )
        }

    }

    /**
     * On error, re-enables the create button on the main thread so the user can try again. On
     * success, logs the analytics event and continues the flow.
     */
    class TrackHopperCreatedCallback internal constructor(private val fragment: OnboardingSummaryFragment) :
        Function2<String?, HopperAPIError?, Unit> {
        override fun invoke(signalProviderId: String?, errorMessage: HopperAPIError?) {
            if (errorMessage != null) {
                System.out.print(errorMessage)
                val errMsg = "CreateOnboardingHopper Error : ${errorMessage.errMessage}"
                FirebaseCrashlytics.getInstance().log(errMsg)
                CoroutineScope(Dispatchers.Main).launch {
                    fragment.createBotButton.isEnabled = true
                }
            } else {
                // user completed onboarding
                val exchangeName = TradingBotConfig.getInstance().exchange?.name ?: ""
                // A missing exchange is logged as an empty string. The location may be null.
                AnalyticsTracker.getInstance().logEvent(
                    "hopper_created_success",
                    mapOf(
                        "exchange" to exchangeName,
                        "botType" to "signal",
                        "buying" to TradingBotConfig.getInstance().showBanner,
                        "selling" to TradingBotConfig.getInstance().showHelp,
                        "autosync" to TradingBotConfig.getInstance().autoSync,
                        "location" to fragment.entryLocation
                    )
                )

                //create bot
                if ((HopperSession.getInstance().hoppers?.size ?: 0) > 0) {
                    // Runs only when the session already holds at least one hopper. A null list
                    // counts as zero.
                    fragment.createBot(TradingBotConfig.getInstance().retryCount.toString())
                }
                // Runs on every success, whether or not createBot ran.
                fragment.submitSelection(TradingBotConfig.getInstance().retryCount)
            }
        }

    }

    /**
     * On success, shows the loader and then fetches the hopper using selectedCount.
     * OnHopperSelectedCallback dismisses that loader on both paths.
     */
    class OnHopperCreatedCallback internal constructor(private val fragment: OnboardingSummaryFragment) :
        Function2<String?, HopperAPIError?, Unit> {
        override fun invoke(name: String?, error: HopperAPIError?) {
            if (error != null) {
                CoroutineScope(Dispatchers.Main).launch {
                    LoaderManager.getInstance().dismissLoader()
                }
                System.out.print(error)
                val errMsg = "CreateOnboardingHopper Error : ${error.errMessage}"
                FirebaseCrashlytics.getInstance().log(errMsg)
            } else {
                LoaderManager.getInstance().showLoader(fragment.context ?: fragment.requireContext())
                CoroutineScope(Dispatchers.IO).launch {
                    PelmelixHopper.getHopper(fragment.selectedCount, OnHopperSelectedCallback(fragment))
                }
            }
        }

    }

    /**
     * View state must change on the main thread. This throws UninitializedPropertyAccessException
     * if createBotButton was never assigned.
     */
    fun enableBotButtonDelayedCoroutine(fragment: OnboardingSummaryFragment) {
        CoroutineScope(Dispatchers.Main).launch {
            fragment.createBotButton.isEnabled = true
        }
    }

    fun enableBotButtonNestedCoroutine(fragment: OnboardingSummaryFragment) {
        CoroutineScope(Dispatchers.Main).launch { // this: CoroutineScope
            fragment.createBotButton.isEnabled = true
        }
    }

    fun updateConfigCoroutine(
        botId: String,
        map: Map<String, Any>,
        fragment: OnboardingSummaryFragment
    ) {
        // The update runs off the main thread. ShowErrorDialogCallback handles the result.
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.updateConfig(botId, map, ShowErrorDialogCallback(fragment))
        }
    }

    class ShowErrorDialogCallback internal constructor(private val fragment: OnboardingSummaryFragment) :
        Function2<GarreRo?, HopperAPIError?, Unit> {
        /**
         * The error dialog's result needs no handling.
         */
        object NoOpCallback : Function1<DialogResult, Unit> {
            override fun invoke(result: DialogResult) {}
        }

        override fun invoke(config: GarreRo?, error: HopperAPIError?) {
            // The loader is dismissed on every result. The dialog appears only on error, and a
            // null message becomes an empty string.
            LoaderManager.getInstance().dismissLoader()
            if (error != null) {
                System.out.print(error)
                val errMsg = error.errMessage
                FirebaseCrashlytics.getInstance().log(errMsg ?: "")
                AlertDialogManager.getInstance().show(
                    DialogType.ERROR,
                    fragment.context ?: fragment.requireContext(),
                    errMsg ?: "",
                    (fragment.context ?: fragment.requireContext()).getString(R.string.close),
                    (fragment.context ?: fragment.requireContext()).getString(R.string.close),
                    NoOpCallback
                )
            }
        }

    }
}
