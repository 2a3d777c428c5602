/*
 * Sorts Strategy items by price, compared as Float values.
 */
package com.mellavel.screens.main_tab.marketplace.marketplace_all_items

import unnamed.Strategy

// Orders strategies by price, highest first.
class StrategyPriceComparator: Comparator<Strategy> {
    override fun compare(o1: Strategy, o2: Strategy): Int {
        val o2Price = o2.price?.toFloat()
        val o1Price = o1.price?.toFloat()
        // Null prices count as smallest, so priced strategies come first.
        return compareValues(o2Price, o1Price)
    }
}
