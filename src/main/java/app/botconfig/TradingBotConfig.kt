/*
 * Holds the current trading bot setup as one mutable, process-wide object: exchange, signal,
 * strategy, marketplace bots, credentials, display flags and a free-form settings map. Callers
 * reach it through ConfigHolder.instance and read or change fields directly or through the
 * Java-style accessors, so every screen sees whatever was last written.
 */
package app.botconfig

import app.percentage.SubscriptionItem
import pelmelix.android.sdk.API.apiv2.currencies.V2Currency
import pelmelix.android.sdk.API.apiv2.exchange.allv2exchange.V2Exchange
import pelmelix.android.sdk.API.apiv2.signals.getsignals.V2Signal
import pelmelix.android.sdk.API.apiv2.strategies.getstrategies.V2Strategy
import pelmelix.android.sdk.SharedModels.Marketplace.Models.MarketCopyBot
import pelmelix.android.sdk.SharedModels.Marketplace.Models.MarketPortfolioBot

class TradingBotConfig {

    companion object ConfigHolder {
        /**
         * The instance is a var, so assigning a new TradingBotConfig resets every field for all
         * later readers.
         */
        @JvmField var instance: TradingBotConfig = TradingBotConfig()
        fun getInstance() = instance
    }

    var botActive: Boolean = false
    var botPaused: Boolean = false
    var dryRun: Boolean = false
    @JvmField var exchange: V2Exchange? = null
    @JvmField var signal: V2Signal? = null
    @JvmField var strategy: V2Strategy? = null
    @JvmField var copyBot: MarketCopyBot? = null
    @JvmField var portfolioBot: MarketPortfolioBot? = null
    @JvmField var autoSync: Boolean = false
    var retryCount: Int = 0
    var apiKey: String? = ""
    var apiSecret: String? = ""
    var apiPassphrase: String? = ""
    var subAccount: String? = ""
    var accountId: String? = ""
    var label: String? = ""
    /**
     * These defaults hold until a caller overwrites them: signals_bot, real mode, USDT quote and
     * low risk.
     */
    var botName: String? = "signals_bot"
    @JvmField var subscriptionPlanId: String? = ""
    @JvmField var tradingMode: String? = "real"
    @JvmField var quoteCurrency: String? = "USDT"
    var riskLevel: String? = "low"
    var filterText: String = ""
    var selectedSymbols: List<String> = mutableListOf()
    var currencies: List<V2Currency> = emptyList()
    @JvmField var settingsMap: HashMap<String, Any?> = HashMap()
    var showIntro: Boolean = true
    var showTips: Boolean = true
    var showBanner: Boolean = true
    var showHelp: Boolean = true
    var connectionGuide: List<SubscriptionItem> = mutableListOf()

    fun getExchange() = exchange
    fun getSignal() = signal
    fun getStrategy() = strategy
    fun getCopyBot() = copyBot
    fun getPortfolioBot() = portfolioBot
    fun getAutoSync() = autoSync
    fun getSubscriptionPlanId() = subscriptionPlanId
    fun getTradingMode() = tradingMode
    fun getQuoteCurrency() = quoteCurrency
    fun getSettingsMap() = settingsMap
    /**
     * Copies the given map into a new HashMap, so later changes to the caller's map do not reach
     * the config.
     */
    fun setSettingsMap(value: Map<String, Any?>) { settingsMap = HashMap(value) }
    /**
     * The b- and s-prefixed accessors alias the same fields: getbAutoSync and getAutoSync both
     * read autoSync, and setsTradingMode writes the same tradingMode that getTradingMode returns.
     */
    fun getbActive() = botActive
    fun getbPaused() = botPaused
    fun getbAutoSync() = autoSync
    fun getsTradingMode() = tradingMode
    fun setsTradingMode(value: String?) { tradingMode = value }
    @JvmField var config: Map<String, Any?>? = null
    @JvmField var currency: String? = null
    @JvmField var id: String? = null
    var name: String? = null
    /**
     * setbTestMode writes only testMode, which is separate from dryRun.
     */
    var testMode: Boolean = false
    fun setExchange(value: V2Exchange?) { exchange = value }
    fun setQuoteCurrency(value: String?) { quoteCurrency = value }
    fun setCurrency(value: String?) { currency = value }
    fun setbTestMode(value: Boolean) { testMode = value }
    fun setbPaused(value: Boolean) { botPaused = value }
    fun setbActive(value: Boolean) { botActive = value }
    fun setId(value: String?) { id = value }
    fun setsName(value: String?) { name = value }
    fun setConfig(value: Map<String, Any?>?) { config = value }
}
