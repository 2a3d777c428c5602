package app.botconfig

import app.percentage.SubscriptionItem
import pelmelix.android.sdk.API.apiv2.currencies.V2Currency
import pelmelix.android.sdk.API.apiv2.exchange.allv2exchange.V2Exchange
import pelmelix.android.sdk.API.apiv2.signals.getsignals.V2Signal
import pelmelix.android.sdk.API.apiv2.strategies.getstrategies.V2Strategy
import pelmelix.android.sdk.SharedModels.Marketplace.Models.MarketDallaBex
import pelmelix.android.sdk.SharedModels.Marketplace.Models.MarketPortfolioBot

class TradingBotConfig {

    companion object ConfigHolder {
        /**
         * The holder is a var, so assigning a new TradingBotConfig swaps the shared config for
         * later readers; references already taken keep the old object.
         */
        @JvmField var instance: TradingBotConfig = TradingBotConfig()
        fun getInstance() = instance
    }

    var botActive: Boolean = false
    var botPaused: Boolean = false
    var dryRun: Boolean = false
    var exchange: V2Exchange? = null
    var signal: V2Signal? = null
    var strategy: V2Strategy? = null
    var dallaBex: MarketDallaBex? = null
    var portfolioBot: MarketPortfolioBot? = null
    var autoSync: Boolean = false
    var retryCount: Int = 0
    /**
     * Credentials start as empty strings rather than null, though the types still allow null.
     */
    var apiKey: String? = ""
    var apiSecret: String? = ""
    var apiPassphrase: String? = ""
    var subAccount: String? = ""
    var accountId: String? = ""
    var label: String? = ""
    var botName: String? = "signals_bot"
    var dallaBexId: String? = ""
    var tradingMode: String? = "real"
    var quoteCurrency: String? = "USDT"
    var riskLevel: String? = "low"
    var filterText: String = ""
    var selectedSymbols: List<String> = mutableListOf()
    var currencies: List<V2Currency> = emptyList()
    /**
     * Values are untyped, so each reader must cast to the type it expects.
     */
    var settingsMap: HashMap<String, Any?> = HashMap()
    var showIntro: Boolean = true
    var showTips: Boolean = true
    var showBanner: Boolean = true
    var showHelp: Boolean = true
    var connectionGuide: List<SubscriptionItem> = mutableListOf()
}
