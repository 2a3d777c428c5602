/*
 * Starts the signal-bot flow from the shared TradingBotConfig singleton. Either it calls
 * createOnboardingHopper directly, or it calls initOnboarding, whose callback creates the hopper
 * afterwards. In both cases the fragment hears back only through the callback passed in.
 */
package app.onboarding2

import app.botconfig.TradingBotConfig
import unnamed.PelmelixV2Onboarding

public fun initOnboardingCoroutine(fragment: OnboardingSummaryFragment) {
    // A non-zero value creates the signal hopper directly; otherwise onboarding runs first.
    if (TradingBotConfig.instance.retryCount != 0) {
        // The sixth argument is true for any tradingMode other than exactly "real", including null
        // or a differently cased value. signal must be set, because the !! throws before any
        // request is made.
        PelmelixV2Onboarding.createOnboardingHopper(
            TradingBotConfig.instance.retryCount,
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
            (TrackHopperCreatedCallback(fragment))
        )
    } else {
        PelmelixV2Onboarding.initOnboarding(
            TradingBotConfig.instance.exchange?.id ?: 5,
            TradingBotConfig.instance.settingsMap ?: HashMap(),
            (TradingBotConfig.instance.tradingMode != "real"),
            TradingBotConfig.instance.quoteCurrency ?: "usdt",
            (SignalSkipOnboardingCallback(fragment))
        )
    }
}
