/*
 * Handles an API error: the invalid access token, invalid refresh token and expired refresh token
 * cases pass a retry runner, built for the same request, and onFail to the session manager's
 * checkAuthentication. Every other error goes straight to onFail.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

internal class DcaResetCoinAuthCheck (private val request: HopperAPIRequest<Any>, private val onSuccess: (Any?) -> Unit, private val onFail: (HopperAPIError) -> Unit) : (HopperAPIError) -> Unit? {
    override fun invoke(error: HopperAPIError) {
        when (error.error) {
            HopperError.INVALID_ACCESS_TOKEN -> {
                // The parameter order differs: this class takes onSuccess before onFail, while the
                // retry runner takes onFail before onSuccess.
                HopperAPISessionManager.shared.checkAuthentication (DcaResetCoinRetryRunner(request, onFail, onSuccess), onFail)
            }
            HopperError.INVALID_REFRESH_TOKEN -> {
                HopperAPISessionManager.shared.checkAuthentication (DcaResetCoinRetryRunner(request, onFail, onSuccess), onFail)
            }
            HopperError.EXPIRED_REFRESH_TOKEN -> {
                HopperAPISessionManager.shared.checkAuthentication (DcaResetCoinRetryRunner(request, onFail, onSuccess), onFail)
            }
            else -> onFail(error)
        }
    }
}
