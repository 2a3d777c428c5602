/*
 * Loads the past year of trade history for the current hopper and, when the history tab is showing
 * and the record count has changed, rebuilds the trade lists and swaps a fresh adapter into the
 * positions list. The request runs through PelmelixHopper.getTradeHistory with a start timestamp
 * built here. Its callback hops onto the main dispatcher before touching fragment state. It then
 * writes allTradeHistory and displayedTradeHistory, sorts and filters them, and replaces the
 * adapter, in that order.
 */
package app.hopper.ui

import app.analytics.HopperSession
import app.positions.PositionsAdapter
import types.PositionTab
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper

fun PositionsDashboardFragment.fetchTradeHistoryJob() {
    val calendar = Calendar.getInstance()
    // Subtracting 365 days from the current local time gives the start of the history window.
    calendar.add(Calendar.DAY_OF_MONTH, -365)
    val theDate = calendar.time
    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    val dateString = formatter.format(theDate)
    // With no hopper in the session an empty id is sent; the third argument is passed as a fixed
    // 200.
    PelmelixHopper.getTradeHistory(
        HopperSession.instance.hopper?.id ?: "",
        dateString,
        200
    ) { history, error ->
        CoroutineScope(Dispatchers.Main).launch {
            if (error != null) {
                println(error)
            } else {
                // A null history counts as empty, so the refresh runs only on a count change: 50
                // stored items and 50 returned means no update, even if their contents differ.
                if (((history ?: listOf()).toMutableList()
                        .count() != this@fetchTradeHistoryJob.allTradeHistory.count())
                    && this@fetchTradeHistoryJob.currentTab == PositionTab.HISTORY
                ) {
                    // Each list gets its own toMutableList copy, so sorting and filtering the
                    // displayed list leaves allTradeHistory in server order.
                    this@fetchTradeHistoryJob.allTradeHistory = history?.toMutableList() ?: mutableListOf()
                    this@fetchTradeHistoryJob.displayedTradeHistory = history?.toMutableList() ?: mutableListOf()
                    this@fetchTradeHistoryJob.displayedTradeHistory.sortWith(PositionsDashboardFragment.TradeHistoryDateComparator<Any>())
                    this@fetchTradeHistoryJob.applySortAndFilter()
                    val adapter = PositionsAdapter(this@fetchTradeHistoryJob.displayedTradeHistory, this@fetchTradeHistoryJob.tabIndex, this@fetchTradeHistoryJob.currentSortOrder, this@fetchTradeHistoryJob.currentTab, this@fetchTradeHistoryJob.itemHeights, this@fetchTradeHistoryJob)
                    // Passing true to swapAdapter makes the RecyclerView remove and recycle the
                    // existing item views.
                    this@fetchTradeHistoryJob.positionsRecyclerView.swapAdapter(adapter, true)
                }
            }
        }
    }
}
