/*
 * Loads reserved positions into the dashboard. On the main thread, a successful result is copied
 * into two separate lists on the fragment and the empty-state text is shown or hidden. Then
 * applySortAndFilter runs, and a new PositionsAdapter over the displayed list replaces the current
 * one. Errors are only printed, and progress is hidden in both cases.
 */
package app.hopper.ui

import android.view.View
import app.positions.PositionsAdapter
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.HopperReserved

class ReservedCallback(
    private val fragment: PositionsDashboardFragment
) {

    fun onResult(result: List<HopperReserved>?, error: HopperAPIError?) {
        CoroutineScope(Dispatchers.Main).launch {
            if (error != null) {
                println(error)
            } else {
                // Each toMutableList call makes its own copy, so changes to the displayed list
                // leave allReservedPositions holding the full result.
                fragment.displayedReservedPositions = result.orEmpty().toMutableList()
                fragment.allReservedPositions = result.orEmpty().toMutableList()

                // A null or empty result shows "No reserved positions"; any rows hide the text.
                if (fragment.allReservedPositions.size == 0) {
                    fragment.noPositionsText.visibility = View.VISIBLE
                    fragment.noPositionsText.text = "No reserved positions"
                } else {
                    fragment.noPositionsText.visibility = View.GONE
                }

                fragment.applySortAndFilter()

                // The adapter reads displayedReservedPositions after applySortAndFilter has run,
                // and true recycles the old views.
                fragment.positionsRecyclerView.swapAdapter(
                    PositionsAdapter(
                        fragment.displayedReservedPositions,
                        fragment.tabIndex,
                        fragment.currentSortOrder,
                        fragment.currentTab,
                        fragment.itemHeights,
                        fragment
                    ),
                    true,
                )
            }

            // Runs after both errors and successes, so progress never stays on screen.
            fragment.hideProgress()
        }
    }
}
