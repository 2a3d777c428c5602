package unnamed

import pelmelix.android.sdk.API.AI.General.GetAIs.HopperAPIGetAIsDataItem
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class PelmeLixAIs {
    companion object {
        fun getHopperAIs(callback: (List<HopperAPIGetAIsDataItem>?, HopperAPIError?) -> Unit) =
            apiGet("/ai").sendData(callback)
    }
}
