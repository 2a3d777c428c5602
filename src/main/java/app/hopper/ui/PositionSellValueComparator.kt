package app.hopper.ui

import app.analytics.MarketUtils
import app.analytics.TickerStore
import unnamed.HopperPosition

class PositionSellValueComparator<T> : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val position1 = o2 as HopperPosition
        val oldPrice: Double = (position1.rate ?: "").toDouble()
        val newPrice: Double = TickerStore.instance.getPrice("sell", position1.pair ?: "")
        val percentVal: Double? = MarketUtils.instance.percentChange(oldPrice, newPrice)

        val position2 = o1 as HopperPosition
        val oldPrice2: Double = (position2.rate ?: "").toDouble()
        val newPrice2: Double = TickerStore.instance.getPrice("sell", position2.pair ?: "")
        val percentVal2: Double? = MarketUtils.instance.percentChange(oldPrice2, newPrice2)

        // The o2 value comes first, so 5.0 against 2.0 gives a positive result and places the 5.0
        // position earlier.
        return compareValues(percentVal, percentVal2)
    }
}
