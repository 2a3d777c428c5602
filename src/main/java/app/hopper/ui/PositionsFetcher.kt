/*
 * Fetches all open positions for the current hopper and, on the main thread, refreshes the open
 * positions tab when the number received differs from the cached full list.
 */
package app.hopper.ui

import app.analytics.HopperSession
import app.positions.PositionsAdapter
import types.PositionTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper

class PositionsFetcher(private val fragment: PositionsDashboardFragment) {

    fun fetch() {
        PelmelixHopper.getAllPositions(
            HopperSession.accessor.instance.hopper?.id ?: ""
        ) { result, error ->
            CoroutineScope(Dispatchers.Main).launch {
                if (error != null) {
                    println(error)
                } else {
                    if ((result?.toMutableList()?.size
                            ?: 0) != fragment.allOpenPositions.size && fragment.currentTab == PositionTab.OPENPOSITIONS
                    ) {
                        // This runs before the lists are replaced, so the session receives the
                        // size of the list displayed until now.
                        HopperSession.accessor.instance.openPositionCount = fragment.displayedOpenPositions.size
                        // Each toMutableList call makes a separate copy, so the displayed list and
                        // the full list are distinct objects.
                        fragment.displayedOpenPositions = result?.toMutableList() ?: mutableListOf()
                        fragment.allOpenPositions = result?.toMutableList() ?: mutableListOf()
                        fragment.applySortAndFilter()
                        // The adapter is built after applySortAndFilter, so it receives whatever
                        // displayed list that call leaves on the fragment.
                        val adapter =
                            PositionsAdapter(
                                fragment.displayedOpenPositions,
                                fragment.tabIndex,
                                fragment.currentSortOrder,
                                fragment.currentTab,
                                fragment.itemHeights,
                                fragment
                            )
                        fragment.positionsRecyclerView.swapAdapter(adapter, true)
                    }
                }
            }
        }
    }
}
