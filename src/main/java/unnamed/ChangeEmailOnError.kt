package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

/*
* Handles the error response of the API call
* */
internal class ChangeEmailOnError(private val callback: (String?, HopperAPIError?) -> Unit) :
    Function1<HopperAPIError, Unit> {

    /**
     * Failure is reported as a null result paired with the error.
     */
    override fun invoke(error: HopperAPIError) {
        callback(null, error)
    }
}
