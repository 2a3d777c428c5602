/*
 * Asks the SDK to delete one short position, and DeleteShortPositionCallback handles the reply.
 */
package app.shortdialog

import app.analytics.HopperSession
import unnamed.PelmelixHopper
import unnamed.HopperShortPosition

class DeleteShortPositionCoroutine(private val position: HopperShortPosition?,private val overview: ShortDetailOverviewFragment) {

    fun run(){
        // Absent ids become an empty hopper id and 0, and a non-numeric position id throws.
        PelmelixHopper.deleteOneShortPosition(
            HopperSession.instance.hopper?.id?:"", (position?.id?:"0").toInt(),
            DeleteShortPositionCallback(overview)
        )
    }
}
