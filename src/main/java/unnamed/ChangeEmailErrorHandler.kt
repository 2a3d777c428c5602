/*
 * Routes a failed call's HopperAPIError: an invalid, missing or expired token hands a
 * ChangeEmailRetry, built from the stored request and callbacks, to
 * HopperAPISessionManager.checkAuthentication, while every other error, including one with a null
 * category, goes straight to onFail.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

/*
* Class to handle errors and initiate retry if needed
* */
internal class ChangeEmailErrorHandler(
    request: HopperAPIRequest<Any>,
    onSuccess: (Any?) -> Unit,
    onFail: (HopperAPIError) -> Unit
) : Function1<HopperAPIError, Unit> {

    /**
     * Nullable, but set once in init from non-null parameters and never reassigned, so the !!
     * reads in invoke cannot fail.
     */
    private var request: HopperAPIRequest<Any>? = null
    private var onSuccess: ((Any?) -> Unit)? = null
    private var onFail: ((HopperAPIError) -> Unit)? = null

    init {
        this.request = request
        this.onSuccess = onSuccess
        this.onFail = onFail
    }

    override fun invoke(error: HopperAPIError) {
        if (error.error != null) {
            when (error.error!!) {
                HopperError.INVALID_ACCESS_TOKEN, HopperError.TOKEN_NOT_FOUND, HopperError.TOKEN_EXPIRED -> {
                    /*Test refresh token*/
                    HopperAPISessionManager.shared.checkAuthentication(ChangeEmailRetry(request!!, onFail!!, onSuccess!!), onFail!!)
                }

                else -> {
                    onFail!!(error)
                }
            }
        }else{
            onFail!!(error)
        }
    }
}
