/*
 * Moves the outcome of the Hold callback onto the main thread for HoldResultHandler.
 */
package com.mellavel.screens.main_tab.positions.detail_screens.open_detail.screen

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Bridges PelmelixHopper.holdOnePosition callback → HoldResultHandler on Main. */
internal class HoldResponseHandler(private val screen: OpenPositionDetailScreen) : (String?, HopperAPIError?) -> Unit {
    override fun invoke(p1: String?, p2: HopperAPIError?) { onHoldResponse(p1, p2) }
    private fun onHoldResponse(_result: String?, e: HopperAPIError?) {
        // Main is needed because the result handler touches the loader and dialogs. Only the
        // error, not the result string, decides the outcome.
        CoroutineScope(Dispatchers.Main).launch {
            HoldResultHandler(e, screen).run()
        }
    }
}
