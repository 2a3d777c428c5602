/*
 * Continues the strategy flow after initOnboarding. On success it requests a strategy hopper with
 * the returned integer and hands the fragment and that integer to
 * StrategySkipHopperCreatedCallback for the final step. On error it logs to Crashlytics and
 * re-enables the create button through the main dispatcher, so another attempt can be made.
 */
package app.onboarding2

import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import app.botconfig.TradingBotConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixV2Onboarding

public class StrategySkipOnboardingCallback(private val fragment: OnboardingSummaryFragment): Function2<Int?, HopperAPIError?, Unit> {
    override fun invoke(p1: Int?, p2: HopperAPIError?) {
        onStrategySkipOnboarding(p1,p2)


        return
    }

    private fun onStrategySkipOnboarding(integer: Int?, error: HopperAPIError?) {
        if (error != null) {
            print(error)
            FirebaseCrashlytics.getInstance().log("Skip Onboarding Error : " + error.errMessage)
            CoroutineScope(
                Dispatchers.Main
            ).launch {
                skipErrorEnableButtonCoroutine(fragment)
            }
        } else {
            // Strategy requests pass null where the signal flow passes a signal id, and they send
            // riskLevel instead, defaulting to "low". A null integer is sent as 0.
            PelmelixV2Onboarding.createOnboardingHopper(
                integer ?: 0,
                TradingBotConfig.instance.showBanner,
                TradingBotConfig.instance.showHelp,
                TradingBotConfig.instance.showIntro,
                TradingBotConfig.instance.autoSync,
                (TradingBotConfig.instance.tradingMode != "real"),
                TradingBotConfig.instance.quoteCurrency ?: "usdt",
                null,
                TradingBotConfig.instance.riskLevel ?: "low",
                null,
                0,
                (StrategySkipHopperCreatedCallback(fragment,integer))
            )
        }
    }
}
