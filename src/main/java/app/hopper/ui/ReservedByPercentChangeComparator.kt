/*
 * Sorts reserved entries by percent change from their rate to the last ticker price, descending.
 * The price comes from the tickers map, not from getPrice. The order comes from comparing o2's
 * change before o1's.
 */
package app.hopper.ui

import app.analytics.MarketUtils
import app.analytics.TickerStore
import unnamed.HopperReserved

class ReservedByPercentChangeComparator<T> : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val reserve1: HopperReserved = o2 as HopperReserved
        val price1: Double = (reserve1.rate ?: "").toDouble()
        // The last price becomes 0.0 when the tickers map, the pair's entry or its last value is
        // absent.
        val lastTicker1: Double = TickerStore.instance.tickers?.get(reserve1.pair ?: "")?.last?.toDouble() ?: 0.0

        val price2: Double? = MarketUtils.instance.percentChange(price1, lastTicker1)

        val reserve2 : HopperReserved = o1 as HopperReserved
        val oldPrice: Double = (reserve2.rate ?: "").toDouble()
        val newPrice: Double = TickerStore.instance.tickers?.get(reserve2.pair ?: "")?.last?.toDouble() ?: 0.0
        val percentVal2: Double? = MarketUtils.instance.percentChange(oldPrice, newPrice)

        // Null percentages sort after numeric ones, because compareValues treats null as smallest
        // and the operands are reversed.
        return compareValues(price2, percentVal2)
    }
}
