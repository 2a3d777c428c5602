/*
 * Sorts short positions newest first, using buyTime unless it is null or empty, then sellTime,
 * then a fixed default string.
 */
package app.hopper.ui

import unnamed.HopperShortPosition
import java.util.Date

class ShortPositionTimeComparator<T> : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val hp2 = (o2 as HopperShortPosition)
        val d2 = Date(
            (if (hp2.buyTime ?: "" == "") (hp2.sellTime ?: "1600000000")
            else (hp2.buyTime ?: "1600000000")).toLong() * 1000L
        ).toInstant().toEpochMilli()

        val hp1 = (o1 as HopperShortPosition)
        val d1 = Date(
            (if (hp1.buyTime ?: "" == "") (hp1.sellTime ?: "1600000000")
            else (hp1.buyTime ?: "1600000000")).toLong() * 1000L
        ).toInstant().toEpochMilli()

        // Reversed operands put the later timestamp first. Example: 2000 seconds sorts before 1000
        // seconds.
        return compareValues(d2, d1)
    }
}
