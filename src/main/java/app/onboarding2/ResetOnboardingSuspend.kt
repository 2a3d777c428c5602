package app.onboarding2

import app.botconfig.TradingBotConfig

fun ResetOnboardingSuspend() {
    TradingBotConfig.instance = TradingBotConfig()
}
