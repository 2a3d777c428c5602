package app.dca2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import unnamed.HopperPosition

interface OpenPositionResultListener : (HopperPosition?, HopperAPIError?) -> Unit {
    fun onOpenPositionsResult(openPosition: HopperPosition?, success: Boolean, error: String?)

    override fun invoke(position: HopperPosition?, error: HopperAPIError?) {
        CoroutineScope(Dispatchers.Main).launch { onOpenPositionsResult(position, error == null, error?.errMessage) }
    }
}
