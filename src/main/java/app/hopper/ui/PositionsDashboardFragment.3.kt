package app.hopper.ui

import app.analytics.HopperSession
import app.positions.PositionsAdapter

import app.tabs.PositionTab

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperOutput
import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperTradeHistory

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Comparator
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.PelmelixHopper
import unnamed.HopperReserved
import unnamed.HopperSearchOptionsItemEntry
import unnamed.HopperSearchOptionsItemSortField
import unnamed.HopperSearchOptionsItemSortOrder
import unnamed.HopperShortPosition

class PositionsDashboardFragment {

    private fun loadShortPositions() {
        val hopper = HopperSession.accessor.instance.hopper

        // With no hopper, the request goes out with an empty id.
        val hopperId = hopper?.id ?: ""

        // The callback's thread is not fixed, so UI work is moved onto Dispatchers.Main.
        PelmelixHopper.getShortPositions(hopperId)
        { data: List<HopperShortPosition>?, error: HopperAPIError? ->
            CoroutineScope(Dispatchers.Main).launch {
                if (error == null) {
                    // The lists are replaced only when the item count changes and this tab is
                    // showing. A response with the same count leaves the current list in place.
                    if ((data ?: emptyList()).toMutableList().size != allShortPositions.size
                        && currentTab == PositionTab.SHORTPOSITIONS) {

                        // toMutableList gives each field its own list, so changes to the displayed
                        // list leave allShortPositions intact.
                        displayedShortPositions = (data ?: emptyList()).toMutableList()
                        allShortPositions = (data ?: emptyList()).toMutableList()

                        // Runs before the adapter is built, so the adapter gets the lists in their
                        // state after this call.
                        applySortAndFilter()

                        val adapter = PositionsAdapter(
                            displayedShortPositions,
                            tabIndex,
                            currentSortOrder,
                            currentTab,
                            itemHeights,
                            this@PositionsDashboardFragment
                        )

                        // Passing true makes the RecyclerView drop its current views rather than
                        // reuse them.
                        positionsRecyclerView.swapAdapter(adapter, true)
                    }
                } else {
                    // Errors are only printed; the current list and adapter stay as they were.
                    println(error)
                }
            }
        }
    }

    private fun loadReservedPositions() {
        val hopper = HopperSession.accessor.instance.hopper

        val hopperId = hopper?.id ?: ""

        PelmelixHopper.getReservedPositions(hopperId)
        { data: List<HopperReserved>?, error: HopperAPIError? ->
            CoroutineScope(Dispatchers.Main).launch {
                if (error == null) {
                    if ((data ?: emptyList()).toMutableList().size != allReservedPositions.size
                        && currentTab == PositionTab.RESERVEDPOSITIONS) {

                        displayedReservedPositions = (data ?: emptyList()).toMutableList()
                        allReservedPositions = (data ?: emptyList()).toMutableList()

                        applySortAndFilter()

                        val adapter = PositionsAdapter(
                            displayedReservedPositions,
                            tabIndex,
                            currentSortOrder,
                            currentTab,
                            itemHeights,
                            this@PositionsDashboardFragment
                        )

                        positionsRecyclerView.swapAdapter(adapter, true)
                    }
                } else {
                    println(error)
                }
            }
        }
    }

    private fun loadOutputs() {
        val endDate = Date()

        val calendar = Calendar.getInstance()
        // Calendar clamps the day when needed: on the 31st the start falls on the last day of the
        // previous month.
        calendar.add(Calendar.MONTH, -1)
        val startDate = calendar.time

        val entry = HopperSearchOptionsItemEntry.INFO

        val sortField  = HopperSearchOptionsItemSortField.ENTRY_DATE
        val sortorder  = HopperSearchOptionsItemSortOrder.DESCENDING
        // Only the first page of 20 is requested, newest entry date first.
        val page  = 1
        val limit = 20


        val hopper = HopperSession.accessor.instance.hopper

        val hopperId = hopper?.id ?: ""

        PelmelixHopper.getOutput(hopperId, startDate, endDate, entry, sortField, sortorder, page, limit) { data: List<HopperOutput>?, error: HopperAPIError? ->
            CoroutineScope(Dispatchers.Main).launch {
                if (error == null) {
                    if ((data ?: emptyList()).toMutableList().size != outputs.size
                        && currentTab == PositionTab.OUTPUT) {

                        outputs = (data ?: emptyList()).toMutableList()

                        applySortAndFilter()

                        val adapter = PositionsAdapter(
                            outputs,
                            tabIndex,
                            currentSortOrder,
                            currentTab,
                            itemHeights,
                            this@PositionsDashboardFragment
                        )

                        positionsRecyclerView.swapAdapter(adapter, true)
                    }
                } else {
                    println(error)
                }
            }
        }
    }

    // Newest first; entries without a date are treated as 2099-01-01 00:00:00 UTC.
    class TradeHistoryDateComparator : Comparator<HopperTradeHistory> {
        /**
         * The arguments are swapped when parsing: timeA comes from b and timeB from a, so a later
         * date in a yields a negative result and a sorts first. A date string not in the pattern
         * throws DateTimeParseException.
         */
        override fun compare(a: HopperTradeHistory, b: HopperTradeHistory): Int {
            val formatterA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            val timeA = Date.from(
                LocalDateTime
                    .parse(b.date ?: "2099-01-01 00:00:00", formatterA)
                    .atZone(ZoneId.of("UTC"))
                    .toInstant()
            )

            val formatterB = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            val timeB = Date.from(
                LocalDateTime
                    .parse(a.date ?: "2099-01-01 00:00:00", formatterB)
                    .atZone(ZoneId.of("UTC"))
                    .toInstant()
            )

            // Both values are in UTC, so only the instants are compared.
            return timeA.compareTo(timeB)
        }
    }
}
