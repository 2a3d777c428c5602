/*
 * Receives the outcome of the close request and moves its handling onto the main dispatcher, where
 * ShortCloseResultHandler updates the loader and dialogs.
 */
package app.shortdialog

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

data class ShortCloseErrorCallback(val fragment: ShortDetailOverviewFragment) {
    fun onCloseResult(message: String?, error: HopperAPIError?) {
        // UI callback
        CoroutineScope(Dispatchers.Main).launch {
            // Only error decides the outcome; message is ignored.
            ShortCloseResultHandler(error, fragment).run()
        }
    }
}
