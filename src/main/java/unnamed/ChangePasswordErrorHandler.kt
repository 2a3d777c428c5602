/*
 * Decides what happens after a password-change call fails. Token and client-ID errors go to an
 * authentication check, which receives a new ChangePasswordRequestTask built from the same request
 * and callbacks. Every other error goes straight to onFail.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

internal class ChangePasswordErrorHandler(
    private val request: HopperAPIRequest<HopperCommonMessageResponse>,
    private val onSuccess: (HopperCommonMessageResponse) -> Unit,
    private val onFail: (HopperAPIError) -> Unit
) : (HopperAPIError) -> Unit {
    override fun invoke(error: HopperAPIError) {
        // Authentication-related errors re-check the session and then retry the request
        when (error.error) {
            HopperError.INVALID_ACCESS_TOKEN, HopperError.EXPIRED_ACCESS_TOKEN, HopperError.INVALID_CLIENT_ID -> {
                HopperAPISessionManager.shared.checkAuthentication(
                    ChangePasswordRequestTask(request, onFail, onSuccess), onFail
                )
            }

            else -> {
                onFail(error)
            }
        }
    }
}
