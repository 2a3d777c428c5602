package app.onboarding2

import app.botconfig.TradingBotConfig
import unnamed.PelmelixV2Onboarding

fun InitOnboardingSuspend(fragment: OnboardingSummaryFragment) {
    if (TradingBotConfig.instance.retryCount != 0) {
        PelmelixV2Onboarding.createOnboardingHopper(
            TradingBotConfig.instance.retryCount,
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
            (StrategyHopperCreatedCallback(fragment))
        )
    } else {
        PelmelixV2Onboarding.initOnboarding(
            TradingBotConfig.instance.exchange?.id ?: 5,
            TradingBotConfig.instance.settingsMap,
            (TradingBotConfig.instance.tradingMode != "real"),
            TradingBotConfig.instance.quoteCurrency ?: "usdt",
            (StrategySkipOnboardingCallback(fragment))
        )
    }
}
