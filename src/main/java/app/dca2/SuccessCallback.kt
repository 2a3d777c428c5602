package app.dca2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

interface SuccessCallback : (String?, HopperAPIError?) -> Unit {
    fun onSuccessResult(loaded: Boolean, error: String?)

    override fun invoke(result: String?, error: HopperAPIError?) {
        CoroutineScope(Dispatchers.Main).launch { onSuccessResult(error == null, error?.errMessage) }
    }
}
