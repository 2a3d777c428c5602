/*
 * Handles the result of createOnboardingHopper for a signal bot. On an error it logs to
 * Crashlytics and posts re-enabling of the create button to the main thread. On success it logs
 * analytics and moves the fragment on. SignalSkipOnboardingCallback supplies count as the integer
 * it received, and that value becomes both the bot label passed to createBot and the submitted
 * selection.
 */
package app.onboarding2

import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import app.botconfig.TradingBotConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

public class SignalHopperCreatedCallback(private val fragment: OnboardingSummaryFragment,private val count : Int?): Function2<String?, HopperAPIError?, Unit> {
    override fun invoke(p1: String?, p2: HopperAPIError?) {
        onSignalHopperCreated(p1,p2)


        return
    }

    private fun onSignalHopperCreated(id: String?, error: HopperAPIError?) {
        if (error != null) {

            print(error)
            FirebaseCrashlytics.getInstance().log("CreateOnboardingHopper Error : " + error.errMessage)
            // The button is touched through Dispatchers.Main, whichever thread invokes the
            // callback. The scope is new for each call and is not tied to the fragment's
            // lifecycle.
            CoroutineScope(
                Dispatchers.Main
            ).launch {
                enableBotButtonNestedCoroutine(fragment)
            }
        } else {
            AnalyticsTracker.instance.logEvent2(
                "hopper_created_success",
                mapOf(
                    "exchange" to (TradingBotConfig.instance.exchange?.name ?: ""),
                    "botType" to "signal",
                    "buying" to TradingBotConfig.instance.showBanner,
                    "selling" to TradingBotConfig.instance.showHelp,
                    "autosync" to TradingBotConfig.instance.autoSync,
                    "location" to fragment.getEntryLocation(),
                    "mobilePlatform" to "android"
                )
            )
            if(TradingBotConfig.instance.autoSync)
                AnalyticsTracker.instance.logEvent2("trial_user_hopper_created",mapOf("trial_hopper_type" to "signal",
                "mobilePlatform" to "android"))
            // createBot runs only when the session already lists at least one hopper, and a null
            // list counts as zero. submitSelection runs either way. A null count becomes 0 in both
            // calls, for example createBot("0") then submitSelection(0).
            if ((HopperSession.instance.hoppers?.size ?: 0) > 0) {
                fragment.createBot((count ?: 0).toString())
            }
            fragment.submitSelection(count ?: 0)
        }
    }
}
