package config

import unnamed.Exchange
import unnamed.HopperConfig
import unnamed.HopperSubscription

class HopperConfigStore {

    companion object {
        @JvmField var instance = HopperConfigStore()
        fun getInstance() = instance
        fun getStore() = instance
        fun getHopperStore() = instance
        val store get() = this
    }

    @JvmField var config: HopperConfig? = null
    @JvmField var subscription: HopperSubscription? = null
    @JvmField var exchanges: MutableList<Exchange> = mutableListOf()
    @JvmField var targetCurrency = ""
    var fastApiToken: String? = null

    @JvmField val params: MutableMap<String, String?> = mutableMapOf()
    @JvmField val values = params
    @JvmField val settings = params

    fun getConfig() = config
    fun getDataConfig() = config
    fun setConfig(value: HopperConfig?) { config = value }
    fun setSubscription(value: HopperSubscription?) { subscription = value }
    fun setSuscription(value: HopperSubscription?) { subscription = value }
    fun getExchanges() = exchanges
    fun setExchanges(value: MutableList<Exchange>) { exchanges = value }

    fun getParams() = params
    fun getValues() = values
    fun getSettings() = settings
    fun getModifiedData() = params
    fun getEditValues() = params
    fun getBaseSettings() = params

    fun getTargetCurrency() = targetCurrency
    fun setTargetCurrency(value: String) { targetCurrency = value }
    fun setCoin(value: String) { targetCurrency = value }
    fun saveSelectedCurrency(value: String) { targetCurrency = value }
    fun getDefaultPairPrefix() = targetCurrency
}
