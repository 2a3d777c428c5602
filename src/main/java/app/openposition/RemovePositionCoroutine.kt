/*
 * Starts a remove request for one position, passing RemovePositionCallback so the fragment gets
 * the result.
 */
package app.openposition

import app.analytics.HopperSession
import unnamed.PelmelixHopper
import unnamed.HopperPosition

fun removePositionCoroutine(
    position: HopperPosition?,
    fragment: PositionOverviewFragment
) {
    // exchangePairID holds the session hopper's id, or an empty string when no hopper is set.
    val exchangePairID: String = HopperSession.getInstance().hopper?.id ?: ""
    // A null position sends 0; toInt throws on non-numeric ids.
    val positionID = position?.id ?: "0"
    PelmelixHopper.removeOnePosition(
        exchangePairID,
        positionID.toInt(),
        RemovePositionCallback(fragment)
    )
}
