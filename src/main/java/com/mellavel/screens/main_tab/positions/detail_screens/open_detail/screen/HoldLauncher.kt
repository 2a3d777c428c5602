/*
 * Sends one Hold request for the shown position and hands the reply to HoldResponseHandler for
 * this screen.
 */
package com.mellavel.screens.main_tab.positions.detail_screens.open_detail.screen

import app.analytics.HopperSession
import unnamed.PelmelixHopper
import unnamed.HopperPosition

/** Fires the Hold request for the viewed position. */
internal class HoldLauncher(private val position: HopperPosition?, private val screen: OpenPositionDetailScreen) {
    fun run() {
        // A null position sends id 0, and a non-numeric id throws before any request is made.
        PelmelixHopper.holdOnePosition(
            HopperSession.instance.hopper?.id ?: "",
            (position?.id ?: "0").toInt(),
            HoldResponseHandler(screen)
        )
    }
}
