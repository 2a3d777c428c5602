/*
 * Handles the result of creating an onboarding hopper. On error it logs to Crashlytics and closes
 * the loader. On success it records an analytics event built from the shared bot config and moves
 * the screen to its final step.
 */
package com.mellavel.screens.tutorial.onboarding.main_screen

import app.analytics.AnalyticsTracker
import app.auth.LoaderManager
import app.botconfig.TradingBotConfig
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HopperCreatedCallback(private val screen: OnboardingMainScreen) : (String?, HopperAPIError?) -> Unit {
    override fun invoke(data: String?, error: HopperAPIError?) {
        // The work is launched on the main dispatcher so that the screen and the loader are only
        // touched from the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            if (error != null) {
                print(error)
                FirebaseCrashlytics.getInstance().log("CreateOnboardingHopper Error : ${error.errMessage}")
                LoaderManager.getInstance().dismissLoader()
            } else {
                AnalyticsTracker.getInstance().logEvent2(
                    "hopper_created_success", mapOf(
                        "exchange" to (TradingBotConfig.instance.exchange?.name ?: ""),
                        "botType" to "dallaBex",
                        "buying" to TradingBotConfig.instance.showBanner,
                        "selling" to TradingBotConfig.instance.showHelp,
                        "autosync" to TradingBotConfig.instance.showTips,
                        "location" to screen.flowType,
                    )
                )
                // The final step is shown before the loader is dismissed. On error the screen
                // stays on its current step.
                screen.showFinalStep()
                LoaderManager.getInstance().dismissLoader()
            }
        }
    }
}
