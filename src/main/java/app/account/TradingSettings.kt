/*
 * Holds mutable trading settings as plain properties, with a process-wide instance held in a
 * replaceable companion field. Hopper status and the five config-backed string fields are read
 * from the hopper session and config store once, when an instance is constructed, so later changes
 * there appear only after a new instance is created and assigned.
 */
package app.account

import app.analytics.HopperSession
import config.HopperConfigStore
import java.util.LinkedHashMap

/**
 * Shared trading settings state.
 */
class TradingSettings {

    companion object {
        /**
         * Reassigning this field changes what every later getInstance call returns.
         */
        @JvmField public var instance: TradingSettings = TradingSettings()
        fun getInstance() = instance
    }

    var autoTradeEnabled: Boolean = false
        public set
    var isPaused: Boolean = false
        public set

    var stopLossEnabled: Boolean = false
        public set

    var notifyEnabled: Boolean = false
        public set

    var trailingEnabled: Boolean = false
        public set
    var isDemoMode: Boolean = false
        public set

    var tickerFilter: String = ""
        public set

    // True only when the current hopper reports enabled == 1
    var isHopperEnabled: Boolean = HopperSession.instance.hopper?.enabled == 1
        public set

    var tickerToggles: Map<String, Boolean> = LinkedHashMap()
    /**
     * A key missing from the config store gives an empty string rather than null.
     */
    var bidPercentage: String = HopperConfigStore.instance.values["bid_percentage"] ?: ""
    var maxOpenTimeBuy: String = HopperConfigStore.instance.values["max_open_time_buy"] ?: ""
    var minBuyAmount: String = HopperConfigStore.instance.values["min_buy_amount"] ?: ""
    var maxAmountAllocated: String = HopperConfigStore.instance.values["max_amount_allocated"] ?: ""
    var maxOpenTime: String = HopperConfigStore.instance.values["max_open_time"] ?: ""
    var exchangeName: String = "Binance"
    var tickerTypeLabel: String = "Choose Ticker Type"
    var extraParams: MutableMap<String, String> = LinkedHashMap()
    var notes: String = ""
}
