/*
 * Sorts positions newest first, by buyTime, or by sellTime when buyTime is null or empty.
 */
package app.hopper.ui

import unnamed.HopperPosition
import java.util.Date

class PositionTimeComparator<T> : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val hp2 = (o2 as HopperPosition)
        val d2 = Date(
            (if (hp2.buyTime ?: "" == "") (hp2.sellTime ?: "1600000000")
            else (hp2.buyTime ?: "1600000000")).toLong() * 1000L
        ).toInstant().toEpochMilli()

        val hp1 = (o1 as HopperPosition)
        val d1 = Date(
            (if (hp1.buyTime ?: "" == "") (hp1.sellTime ?: "1600000000")
            else (hp1.buyTime ?: "1600000000")).toLong() * 1000L
        ).toInstant().toEpochMilli()

        // Comparing d2 with d1 reverses natural order, so larger timestamps sort first.
        return compareValues(d2, d1)
    }
}
