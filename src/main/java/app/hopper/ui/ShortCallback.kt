/*
 * Loads short positions into the dashboard. On the main thread, a successful result is copied into
 * a displayed list and a full list on the fragment, and the empty-state text is toggled.
 * applySortAndFilter then runs, and a new PositionsAdapter over the displayed list is swapped in.
 * Errors are only printed, and progress is hidden afterwards in every case.
 */
package app.hopper.ui

import android.view.View
import app.positions.PositionsAdapter
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.HopperShortPosition

class ShortCallback(
    private val fragment: PositionsDashboardFragment
) {

    fun onResult(result: List<HopperShortPosition>?, error: HopperAPIError?) {
        CoroutineScope(Dispatchers.Main).launch {
            if (error != null) {
                println(error)
            } else {
                // Two separate copies, so filtering the displayed list cannot shrink
                // allShortPositions.
                fragment.displayedShortPositions = result.orEmpty().toMutableList()
                fragment.allShortPositions = result.orEmpty().toMutableList()

                // At this point the displayed list has the same size as the full result, so a null
                // or empty result shows "No short positions".
                if (fragment.displayedShortPositions.size == 0) {
                    fragment.noPositionsText.visibility = View.VISIBLE
                    fragment.noPositionsText.text = "No short positions"
                } else {
                    fragment.noPositionsText.visibility = View.GONE
                }

                fragment.applySortAndFilter()

                // Built after applySortAndFilter, so the adapter uses the displayed list as that
                // call left it; true recycles the old views.
                fragment.positionsRecyclerView.swapAdapter(
                    PositionsAdapter(
                        fragment.displayedShortPositions,
                        fragment.tabIndex,
                        fragment.currentSortOrder,
                        fragment.currentTab,
                        fragment.itemHeights,
                        fragment
                    ),
                    true,
                )
            }

            // Outside the if/else, so progress is hidden on errors too.
            fragment.hideProgress()
        }
    }
}
