package app.onboarding5

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

interface Callback<T> : (Any?, HopperAPIError?) -> Unit {
    fun onSuccess(data: Any?)
    fun onFail(error: String?)
    override fun invoke(data: Any?, error: HopperAPIError?) = if (error != null) onFail(error.errMessage) else onSuccess(data)
}
