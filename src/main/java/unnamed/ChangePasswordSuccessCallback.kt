package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

/**
 * Success callback which gets called when the user successfully changed their password
 *
 * @param callback The callback to invoke when the password is changed successfully.
 *                 It provides the response data and no error.
 */
internal class ChangePasswordSuccessCallback(
    private val callback: (String?, HopperAPIError?) -> Unit
) : (HopperCommonMessageResponse) -> Unit {
    /**
     * Only the data field is passed on, and the error is always null, so a null data still means
     * success.
     */
    override fun invoke(data: HopperCommonMessageResponse) {
        callback(data.data, null)
    }
}
