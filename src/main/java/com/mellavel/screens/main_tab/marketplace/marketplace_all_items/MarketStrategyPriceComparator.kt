/*
 * Sorts MarketStrategy items by price, compared as Float values.
 */
package com.mellavel.screens.main_tab.marketplace.marketplace_all_items

import unnamed.MarketStrategy

// Orders strategies by price, highest first.
class MarketStrategyPriceComparator: Comparator<MarketStrategy> {
    override fun compare(o1: MarketStrategy, o2: MarketStrategy): Int {
        val o2Price = o2.price?.toFloat()
        val o1Price = o1.price?.toFloat()
        // Equal prices return 0, and a null price ranks below any number, so it ends up after the
        // priced strategies.
        return compareValues(o2Price, o1Price)
    }
}
