package app.hopper.ui

import app.analytics.MarketUtils
import app.analytics.TickerStore
import unnamed.HopperPosition

class PositionValueComparator<T> : java.util.Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val position1 = o2 as HopperPosition
        val oldPrice: Double = (position1.rate ?: "").toDouble()
        val newPrice: Double = TickerStore.instance.getPrice("sell", position1.pair ?: "")
        val percentVal: Double? = MarketUtils.instance.percentChange(oldPrice, newPrice)

        val position2 = o1 as HopperPosition
        val oldPrice2: Double = (position2.rate ?: "").toDouble()
        val newPrice2: Double = TickerStore.instance.getPrice("sell", position2.pair ?: "")
        val percentVal2: Double? = MarketUtils.instance.percentChange(oldPrice2, newPrice2)

        // Example: percents 1.5 for o1 and -3.0 for o2 give a negative result, so o2 sorts later.
        return compareValues(percentVal, percentVal2)
    }
}
