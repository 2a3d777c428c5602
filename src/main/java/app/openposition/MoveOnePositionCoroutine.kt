/*
 * Asks PelmelixHopper to move one position of the session's hopper, reporting back through a
 * fragment-bound ReservePositionCallback.
 */
package app.openposition

import app.analytics.HopperSession
import unnamed.PelmelixHopper
import unnamed.HopperPosition

fun PositionOverviewFragment.moveOnePositionCoroutine(pos: HopperPosition?) {
    PelmelixHopper.moveOnePosition(HopperSession.getInstance().getHopper()?.getId() ?: "",
        (pos?.getId() ?: "0").toInt(), ReservePositionCallback(this))
}
