/*
 * Sends one DCA request for the shown position and hands the reply to BuyDcaResponseHandler for
 * this screen.
 */
package com.mellavel.screens.main_tab.positions.detail_screens.open_detail.screen

import app.analytics.HopperSession
import unnamed.PelmelixHopper
import unnamed.HopperPosition

/** Fires the DCA request for the viewed position. */
internal class BuyDcaLauncher(private val position: HopperPosition?, private val screen: OpenPositionDetailScreen) {
    fun run() {
        // A null position sends id 0, and a non-numeric id throws before any request is made.
        PelmelixHopper.dcaOnePosition(
            HopperSession.instance.hopper?.id ?: "",
            (position?.id ?: "0").toInt(),
            true,
            BuyDcaResponseHandler(screen)
        )
    }
}
