/*
 * Turns a release-request result into UI feedback by running ShortReleaseResultHandler on the main
 * dispatcher with the returned error.
 */
package app.shortdialog

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReleaseShortPositionCallback(private val overview: ShortDetailOverviewFragment) :
    (String?, HopperAPIError?) -> Unit {
    override fun invoke(p1: String?, e: HopperAPIError?) {
        handleReleaseResult(p1, e)
    }

    /**
     * p1 is never read, and only the error is passed on.
     */
    private fun handleReleaseResult(p1: String?, e: HopperAPIError?) {
        CoroutineScope(Dispatchers.Main).launch {
            ShortReleaseResultHandler(e,overview).run()
        }
    }
}
