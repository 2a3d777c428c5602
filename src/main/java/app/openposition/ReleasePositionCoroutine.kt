/*
 * Starts a release of one position for the session's hopper, with ReleasePositionCallback
 * reporting to the fragment.
 */
package app.openposition

import app.analytics.HopperSession
import unnamed.PelmelixHopper
import unnamed.HopperPosition

fun releasePositionCoroutine(
    position: HopperPosition?,
    fragment: PositionOverviewFragment
) {
    val hopperID: String = HopperSession.getInstance().hopper?.id ?: ""
    val positionID = position?.id ?: "0"
    // A null position sends 0; a non-numeric id makes toInt throw NumberFormatException.
    PelmelixHopper.releaseOnePosition(hopperID, positionID.toInt(), ReleasePositionCallback(fragment))
}
