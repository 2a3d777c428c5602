/*
 * Handles a createOnboardingHopper result for a strategy bot that carries no count of its own.
 * Errors are logged to Crashlytics and the create button is re-enabled on the main thread. Success
 * logs a hopper_created_success event and advances the fragment. Unlike the skip variants, it
 * reads retryCount from TradingBotConfig only when the reply arrives, so a change to that field
 * between request and reply changes both the label and the selection.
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

public class StrategyHopperCreatedCallback(private val fragment: OnboardingSummaryFragment): Function2<String?, HopperAPIError?, Unit> {
    override fun invoke(p1: String?, p2: HopperAPIError?) {
        onStrategyHopperCreated(p1,p2)


        return
    }

    private fun onStrategyHopperCreated(id: String?, error: HopperAPIError?) {
        if (error != null) {
            print(error)
            FirebaseCrashlytics.getInstance().log("CreateOnboardingHopper Error : " + error.errMessage)
            CoroutineScope(
                Dispatchers.Main
            ).launch {
                strategyErrorEnableButtonCoroutine(fragment)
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
                )
            )
            val config = TradingBotConfig.instance
            // createBot needs at least one hopper in the session, and a null list counts as zero.
            // submitSelection always follows with the same retryCount, for example 3 gives
            // createBot("3") then submitSelection(3).
            if ((HopperSession.instance.hoppers?.size ?: 0) > 0) {
                fragment.createBot(config.retryCount.toString())
            }
            fragment.submitSelection(config.retryCount)
        }
    }
}
