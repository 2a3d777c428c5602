/*
 * Unregisters the activity from the event bus, then has the activity update its adapter, in that
 * order.
 */
package com.mellavel.screens.main_tab.marketplace.marketplace_all_items

class RefreshCoroutine (
    private val activity: MarketplaceAllItemsActivity
) {
    suspend fun invoke() {
        activity.unregisterEventBus()
        activity.updateAdapter()
    }
}
