/*
 * Takes the result of a move request and, on the main thread, invokes a ReserveResultDialog built
 * from the error and the screen.
 */
package com.mellavel.screens.main_tab.positions.detail_screens.open_detail.screen

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MoveOnePositionCallback(private val screen: OpenPositionDetailScreen) : (String?, HopperAPIError?) -> Unit {
    override fun invoke(message: String?, error: HopperAPIError?) {
        // The work runs on Dispatchers.Main whichever thread calls invoke.
        CoroutineScope(Dispatchers.Main).launch {
            ReserveResultDialog(error, screen)()
        }
    }
}
