/*
 * Adapts a HopperCommonMessageResponse to the two-argument callback, passing its data as the
 * result and null as the error; callback is set in init, so the safe call reaches it.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

/*
* Handles the successful response of the API call
* */
internal class ChangeEmailOnSuccess(callback: (String?, HopperAPIError?) -> Unit) :
    Function1<HopperCommonMessageResponse, Unit> {

    private var callback: ((String?, HopperAPIError?) -> Unit)? = null

    init {
        this.callback = callback
    }

    override fun invoke(data: HopperCommonMessageResponse) {
        callback?.invoke(data.data, null)
    }
}
