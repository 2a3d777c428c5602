package app.openposition

import app.analytics.HopperSession
import unnamed.PelmelixHopper
import unnamed.HopperPosition

/**
 * Handles split position action.
 */
class SplitPositionAction(
    private val position: HopperPosition?,
    private val fragment: PositionOverviewFragment
) {
    fun run() {
        val hopperId = HopperSession.instance.hopper?.id ?: ""
        // A null position sends id 0, and toInt() throws NumberFormatException on any non-numeric
        // id.
        val position4ID = position?.id ?: "0"
        // The third parameter is left at its default value
        PelmelixHopper.splitOnePosition(
            hopperId,
            position4ID.toInt()
        ) { success, error ->
            SplitCallback(fragment).onSplitResult(success, error)
        }
    }
}
