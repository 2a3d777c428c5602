/*
 * Turns a delete-request result into UI feedback by running ShowRemoveResultCoroutine on the main
 * dispatcher with the returned error.
 */
package app.shortdialog

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeleteShortPositionCallback(private val overview: ShortDetailOverviewFragment) :
    (String?, HopperAPIError?) -> Unit {
    override fun invoke(p1: String?, e: HopperAPIError?) {
        handleDeleteResult(p1,e)
    }
    /**
     * p1 is never read, and a null e counts as success.
     */
    private fun handleDeleteResult(p1: String?, e: HopperAPIError?) {
        CoroutineScope(Dispatchers.Main).launch {
            ShowRemoveResultCoroutine(e, overview).run()
        }
    }
}
