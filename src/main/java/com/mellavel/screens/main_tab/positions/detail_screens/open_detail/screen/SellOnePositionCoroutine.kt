/*
 * Starts a sale of one position for the session's current hopper, with the result going to
 * SellOrderCallback for this screen.
 */
package com.mellavel.screens.main_tab.positions.detail_screens.open_detail.screen

import app.analytics.HopperSession
import unnamed.PelmelixHopper
import unnamed.HopperPosition

class SellOnePositionCoroutine(private val position: HopperPosition?, private val screen: OpenPositionDetailScreen) {

  fun run() {
    val hopper = HopperSession.getInstance().hopper
    // When the session has no hopper, an empty hopper ID is passed.
    val hopperID = hopper?.id ?: ""
    // A null position sends id 0, and an id that is not a number makes toInt throw.
    val id = position?.id ?: "0"
    PelmelixHopper.sellOnePosition(hopperID, id.toInt(),true, SellOrderCallback(screen))
  }
}
