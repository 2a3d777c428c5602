/*
 * Gives the same descending fee order as MarketSignalSubscriptionFeeComparator, even though its
 * parameter names are swapped.
 */
package com.mellavel.screens.main_tab.marketplace.marketplace_all_items

import unnamed.MarketSignal

// Orders signals by subscription fee, highest first.
class MarketSignalSubscriptionFeeOrderComparator: Comparator<MarketSignal> {
    override fun compare(p1: MarketSignal, p0: MarketSignal): Int {
        val p0SubsFee = p0.subscription_fee?.toFloat()
        val p1SubsFee = p1.subscription_fee?.toFloat()
        // The first argument is named p1, so this compares the second fee against the first. Null
        // fees sort last.
        return compareValues(p0SubsFee, p1SubsFee)
    }
}
