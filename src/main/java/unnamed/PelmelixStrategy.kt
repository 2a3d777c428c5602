package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class PelmelixStrategy {
    companion object {
        fun getStrategies(callback: (List<Strategy>?, HopperAPIError?) -> Unit) =
            apiGet("/strategy").sendData(callback)

        fun getMarketStrategies(callback: (List<Strategy>?, HopperAPIError?) -> Unit) =
            apiGet("/strategy/market").sendData(callback)
    }
}
