/*
 * Sorts MarketplaceTemplate items by price, converting each price to Float before comparing.
 */
package com.mellavel.screens.main_tab.marketplace.marketplace_all_items

import unnamed.MarketplaceTemplate

// Orders templates by price, highest first.
class MarketplaceTemplatePriceComparator: Comparator<MarketplaceTemplate> {
    override fun compare(o1: MarketplaceTemplate, o2: MarketplaceTemplate): Int {
        val o2Price = o2.price?.toFloat()
        val o1Price = o1.price?.toFloat()
        // Null prices rank lowest, so they sort after priced templates. Equal prices return 0.
        return compareValues(o2Price, o1Price)
    }
}
