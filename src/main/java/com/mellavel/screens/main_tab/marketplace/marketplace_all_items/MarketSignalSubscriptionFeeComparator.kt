/*
 * Sorts signals by subscription fee, compared as Float values.
 */
package com.mellavel.screens.main_tab.marketplace.marketplace_all_items

import unnamed.MarketSignal

// Orders signals by subscription fee, highest first.
class MarketSignalSubscriptionFeeComparator: Comparator<MarketSignal> {
    override fun compare(p0: MarketSignal, p1: MarketSignal): Int {
        val p1SubsFee = p1.subscription_fee?.toFloat()
        val p0SubsFee = p0.subscription_fee?.toFloat()
        // Passing p1 before p0 reverses the natural order, and compareValues treats a null fee as
        // smallest, so null fees sort last. For fees 5 and 10, compareValues(10, 5) > 0, so 10
        // goes first.
        return compareValues(p1SubsFee, p0SubsFee)
    }
}
