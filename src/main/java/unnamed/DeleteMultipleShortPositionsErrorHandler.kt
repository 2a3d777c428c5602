/*
 * Routes an error from a failed request. Token and authorization errors start an authentication
 * check that can retry the same request. Every other error goes to onFail unchanged.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class DeleteMultipleShortPositionsErrorHandler<T>(
    private val request: HopperAPIRequest<T>,
    private val onSuccess: (T) -> Unit,
    private val onFail: (HopperAPIError) -> Unit
) : (HopperAPIError) -> Unit {
    override operator fun invoke(error: HopperAPIError) {
        when (error.error) {
            // The retry gets onFail before onSuccess, which matches
            // DeleteMultipleShortPositionsRetry's constructor order. onFail is also handed to
            // checkAuthentication directly.
            HopperError.INVALID_ACCESS_TOKEN,HopperError.BREAKING_CHANGES,HopperError.UNAUTHORIZED -> {
                // Check authentication
                HopperAPISessionManager.shared.checkAuthentication(
                        DeleteMultipleShortPositionsRetry(request, onFail, onSuccess),
                        onFail
                )
            }
            else -> {
                // Trigger onFail method from request call
                onFail(error)
            }
        }
    }
}
