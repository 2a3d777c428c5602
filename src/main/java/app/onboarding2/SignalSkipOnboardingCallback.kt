/*
 * Receives the integer result of initOnboarding and, on success, chains straight into
 * createOnboardingHopper with that integer. It passes the same value to
 * SignalHopperCreatedCallback, so it later reaches createBot and submitSelection. On error nothing
 * is created: the failure is logged and the button is re-enabled on the main thread.
 */
package app.onboarding2

import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import app.botconfig.TradingBotConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixV2Onboarding

public class SignalSkipOnboardingCallback(private val fragment: OnboardingSummaryFragment): Function2<Int?, HopperAPIError?, Unit> {
    override fun invoke(p1: Int?, p2: HopperAPIError?) {
        onSignalSkipOnboarding(p1,p2)


        return
    }

    private fun onSignalSkipOnboarding(integer: Int?, error: HopperAPIError?) {
        if (error != null) {
            print(error)
            FirebaseCrashlytics.getInstance().log("Skip Onboarding Error : " + error.errMessage)
            CoroutineScope(
                Dispatchers.Main
            ).launch {
                enableBotButtonDelayedCoroutine(fragment)
            }
        } else {
            // A null integer is sent as 0, while the callback still receives the raw value, which
            // it also maps to 0. signal must be non-null, or the !! throws inside this callback.
            PelmelixV2Onboarding.createOnboardingHopper(
                integer ?: 0,
                TradingBotConfig.instance.showBanner,
                TradingBotConfig.instance.showHelp,
                TradingBotConfig.instance.showIntro,
                TradingBotConfig.instance.autoSync,
                (TradingBotConfig.instance.tradingMode != "real"),
                TradingBotConfig.instance.quoteCurrency ?: "usdt",
                TradingBotConfig.instance.signal!!.id,
                null,
                null,
                0,
                (SignalHopperCreatedCallback(fragment,integer))
            )
        }
    }
}
