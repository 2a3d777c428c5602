/*
 * Fetches all open orders for the current hopper and, on the main thread, rebuilds the positions
 * list when the orders tab is active and the order count has changed.
 */
package app.hopper.ui

import app.analytics.HopperSession
import app.positions.PositionsAdapter
import types.PositionTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper

class OpenOrdersFetcher(private val fragment: PositionsDashboardFragment) {

    fun fetch() {
        PelmelixHopper.getAllOpenOrders(
            HopperSession.accessor.instance.hopper?.id ?: ""
        ) { result, error ->
            CoroutineScope(Dispatchers.Main).launch {
                if (error != null) {
                    println(error)
                } else {
                    // Only a size change triggers a refresh: 3 cached orders and 5 received
                    // replace the list, while 5 received orders against 5 cached are ignored even
                    // if their contents differ.
                    if ((result?.toMutableList()?.size ?: 0) != fragment.orders.size && fragment.currentTab == PositionTab.ORDERS) {
                        fragment.orders = result?.toMutableList() ?: mutableListOf()
                        fragment.applySortAndFilter()
                        val adapter =
                            PositionsAdapter(
                                fragment.orders,
                                fragment.tabIndex,
                                fragment.currentSortOrder,
                                fragment.currentTab,
                                fragment.itemHeights,
                                fragment
                            )
                        // Passing true removes and recycles the views bound by the previous
                        // adapter.
                        fragment.positionsRecyclerView.swapAdapter(adapter, true)
                    }
                }
            }
        }
    }
}
