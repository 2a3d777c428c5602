/*
 * Fills the positions list with hopper outputs. On the main thread, a successful result replaces
 * the fragment's outputs, applySortAndFilter runs, and a new PositionsAdapter replaces the
 * RecyclerView's adapter. Errors are only printed.
 */
package app.hopper.ui

import app.positions.PositionsAdapter
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperOutput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OutputsCallback(
    private val fragment: PositionsDashboardFragment
) {

    fun onResult(result: List<HopperOutput>?, error: HopperAPIError?) {
        CoroutineScope(Dispatchers.Main).launch {
            if (error != null) {
                println(error)
            } else {
                // A null result becomes an empty list, so the adapter gets no rows.
                fragment.outputs = result.orEmpty().toMutableList()
                // Called before the adapter is built, so any change it makes to the fragment's
                // lists is in place when the adapter reads them.
                fragment.applySortAndFilter()

                // With true, swapAdapter removes and recycles the old adapter's views.
                fragment.positionsRecyclerView.swapAdapter(
                    PositionsAdapter(
                        fragment.outputs,
                        fragment.tabIndex,
                        fragment.currentSortOrder,
                        fragment.currentTab,
                        fragment.itemHeights,
                        fragment
                    ),
                    true,
                )
            }

            // Sits outside the if/else, so progress is hidden after both errors and successes.
            fragment.hideProgress()
        }
    }
}
