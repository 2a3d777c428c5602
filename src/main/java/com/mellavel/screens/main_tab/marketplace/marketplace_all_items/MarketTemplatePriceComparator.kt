/*
 * Sorts MarketTemplate items by price, compared as Float values.
 */
package com.mellavel.screens.main_tab.marketplace.marketplace_all_items

import unnamed.MarketTemplate

// Orders templates by price, highest first.
class MarketTemplatePriceComparator: Comparator<MarketTemplate> {
    override fun compare(o1: MarketTemplate, o2: MarketTemplate): Int {
        val o2Price = o2.price?.toFloat()
        val o1Price = o1.price?.toFloat()
        // Prices 3 and 7 give compareValues(7, 3) > 0, which puts 7 first. Null prices come last.
        return compareValues(o2Price, o1Price)
    }
}
