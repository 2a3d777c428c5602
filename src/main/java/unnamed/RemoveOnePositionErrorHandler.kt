package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

/**
 * Here onSuccess comes before onFail, the reverse of RemoveOnePositionRetry. The retry below
 * passes them in that class's order.
 */
class RemoveOnePositionErrorHandler(private val hopperRequest: HopperAPIRequest<Any>, private val onSuccess: ((Any) -> Unit),
                                private val onFail: ((HopperAPIError) -> Unit)) : ((HopperAPIError) -> Unit) {

    override fun invoke(error: HopperAPIError) {

        // For these errors the request is retried once authentication has been checked
        when (error.error) {
            HopperError.NO_INTERNET_CONNECTION -> {

                // The retry reuses the same hopperRequest, so headers are added to it again.
                HopperAPISessionManager.shared.checkAuthentication(
                    RemoveOnePositionRetry(hopperRequest, onFail, onSuccess), onFail)
            }
            HopperError.BAD_REQUEST_ERROR -> {

                HopperAPISessionManager.shared.checkAuthentication(
                    RemoveOnePositionRetry(hopperRequest, onFail, onSuccess), onFail)
            }
            HopperError.TIMEDOUT_ERROR -> {

                HopperAPISessionManager.shared.checkAuthentication(
                    RemoveOnePositionRetry(hopperRequest, onFail, onSuccess), onFail)
            }
            else -> {

                // Every other kind, including UNKOWN_ERROR, fails at once without a retry.
                onFail(error)
            }
        }

    }

}
