/*
 * Decides what happens after a failed request. The three authorization-related error kinds start a
 * session check that, through SyncPositionRetryAction, resends the same request with the original
 * callbacks. Every other error goes straight to onFail.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

// On an authorization error, re-authenticates and retries the request; otherwise reports the error.
class SyncPositionAuthCheck(
    private val request: HopperAPIRequest<Any>,
    private val onSuccess: (Any) -> Unit,
    private val onFail: (HopperAPIError) -> Unit
) : (HopperAPIError) -> Unit {
    override fun invoke(error: HopperAPIError) {
        if (error.error == HopperError.API_UNAUTHORIZED || error.error == HopperError.API_UNAUTHORIZED_USER || error.error == HopperError.API_INVALID_REFRESH_TOKEN) {
            HopperAPISessionManager.shared.checkAuthentication(
                SyncPositionRetryAction(
                    request,
                    onFail,
                    onSuccess
                ), onFail
            )
        } else {
            onFail(error)
        }
    }
}
