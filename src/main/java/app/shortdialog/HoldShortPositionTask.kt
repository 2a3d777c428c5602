/*
 * Requests holding one short position for the session's hopper and hands the result to
 * ShortHoldErrorCallback.
 */
package app.shortdialog

import app.analytics.HopperSession
import unnamed.PelmelixHopper
import unnamed.HopperShortPosition

data class HoldShortPositionTask(
    val position: HopperShortPosition?,
    val fragment: ShortDetailOverviewFragment
) {
    fun run() {
        // A null position sends id 0, and an id that is not numeric makes toInt throw before any
        // request goes out.
        PelmelixHopper.holdShortPosition(
            HopperSession.getInstance().hopper?.id ?: "",
            (position?.id ?: "0").toInt(),
            ShortHoldErrorCallback(fragment)::onHoldResult
        )
    }
}
