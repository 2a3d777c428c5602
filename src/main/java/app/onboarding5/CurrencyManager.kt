package app.onboarding5

import app.botconfig.TradingBotConfig

class CurrencyManager {
    val currencies get() = TradingBotConfig.instance.currencies

    fun getInstance(): CurrencyManager? = shared

    companion object {
        private val shared = CurrencyManager()
    }
}
