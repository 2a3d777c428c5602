/*
 * Shares one nullable order book snapshot app-wide through a replaceable static instance.
 */
package app.analytics

import unnamed.HopperAPIGetPairOrderBookOfExchangeData

class OrderBookHolder {
    companion object {
        @JvmField var instance = OrderBookHolder()
        fun getInstance() = instance
    }

    var orderBook: HopperAPIGetPairOrderBookOfExchangeData? = null
}
