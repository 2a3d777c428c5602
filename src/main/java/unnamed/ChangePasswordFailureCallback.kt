package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

/**
 * Error callback which gets called when the user fails to change their password.
 *
 * @param callback The callback to invoke when there is an error changing the password.
 *                 It provides no data and the error.
 */
internal class ChangePasswordFailureCallback(
    private val callback: (String?, HopperAPIError?) -> Unit
) : (HopperAPIError) -> Unit {
    /**
     * Data is always null here, so callers detect failure by a non-null error.
     */
    override fun invoke(error: HopperAPIError) {
        callback(null, error)
    }
}
