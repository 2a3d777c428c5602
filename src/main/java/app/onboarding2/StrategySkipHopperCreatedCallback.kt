/*
 * Handles the reply from createOnboardingHopper for a strategy bot created after the
 * skip-onboarding step, which passes the integer it received as count. Failure goes to Crashlytics
 * and the button is re-enabled on the main dispatcher. Success logs hopper_created_success, plus
 * trial_user_hopper_created when autoSync is on. It then calls createBot if the session holds
 * hoppers, and always calls submitSelection.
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

public class StrategySkipHopperCreatedCallback(private val fragment: OnboardingSummaryFragment, private val count : Int?): Function2<String?, HopperAPIError?, Unit>
{
    override fun invoke(p1: String?, p2: HopperAPIError?) {
        onSkipStrategyHopperCreated(p1,p2)


        return
    }

    private fun onSkipStrategyHopperCreated(id: String?, error: HopperAPIError?) {
        if (error != null) {
            print(error)
            FirebaseCrashlytics.getInstance().log("CreateOnboardingHopper Error : " + error.errMessage)
            // A fresh CoroutineScope on Dispatchers.Main is created for each error, so the button
            // change runs on the main thread. That scope is not cancelled together with the
            // fragment.
            CoroutineScope(
                Dispatchers.Main
            ).launch {
                strategyCreateErrorEnableButtonCoroutine(fragment)
            }
        } else {
            AnalyticsTracker.instance.logEvent2(
                "hopper_created_success",
                mapOf(
                    "exchange" to (TradingBotConfig.instance.exchange?.name ?: ""),
                    "botType" to "strategy",
                    "buying" to TradingBotConfig.instance.showBanner,
                    "selling" to TradingBotConfig.instance.showHelp,
                    "autosync" to TradingBotConfig.instance.autoSync,
                    "location" to fragment.getEntryLocation(),
                    "mobilePlatform" to "android"
                )
            )
            if(TradingBotConfig.instance.autoSync)
                AnalyticsTracker.instance.logEvent2("trial_user_hopper_created",mapOf("trial_hopper_type" to "strategy",
                    "mobilePlatform" to "android"))
            // A null count becomes 0 in both calls, for example createBot("0") and
            // submitSelection(0). createBot is skipped when hoppers is null or empty.
            if ((HopperSession.instance.hoppers?.size ?: 0) > 0) {
                fragment.createBot((count ?: 0).toString())
            }
            fragment.submitSelection(count ?: 0)
        }
    }
}
