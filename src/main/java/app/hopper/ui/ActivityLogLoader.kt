/*
 * Requests the newest informational output entries for the current hopper and passes them to a
 * callback bound to the dashboard fragment.
 */
package app.hopper.ui

import app.analytics.HopperSession
import java.util.Calendar
import java.util.Date
import unnamed.PelmelixHopper
import unnamed.HopperSearchOptionsItemEntry
import unnamed.HopperSearchOptionsItemSortField
import unnamed.HopperSearchOptionsItemSortOrder

class ActivityLogLoader(private val fragment: PositionsDashboardFragment) {

    fun load() {
        val from = Date()
        // Shifted back one month, this becomes the range start, and the range end lies two days
        // ahead of now.
        val now = Calendar.getInstance()
        now.add(Calendar.MONTH, -1)
        val calUntil = Calendar.getInstance()
        calUntil.add(Calendar.DATE, +(2))
        val until = calUntil.time
        val date = now.time
        // Asks for page 1 with at most 20 entries, newest entry date first, and results go to
        // CopyOutputCallback.onResult.
        PelmelixHopper.getOutput(
            hopperId = HopperSession.accessor.instance.hopper?.id ?: "",
            dateStart = date,
            dateEnd = until,
            entry = HopperSearchOptionsItemEntry.INFO,
            sortField = HopperSearchOptionsItemSortField.ENTRY_DATE,
            sortOrder = HopperSearchOptionsItemSortOrder.DESCENDING,
            page = 1,
            limit = 20,
            callback = CopyOutputCallback(fragment)::onResult
        )
    }
}
