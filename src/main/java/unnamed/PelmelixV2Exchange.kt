package unnamed

import pelmelix.android.sdk.API.apiv2.exchange.allv2exchange.HopperAPIV2GetAllExchangesRequest
import pelmelix.android.sdk.API.apiv2.exchange.allv2exchange.V2Exchange
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class PelmelixV2Exchange {
    companion object {
        fun getAllExchanges(callback: (List<V2Exchange>?, HopperAPIError?) -> Unit) =
            HopperAPIV2GetAllExchangesRequest().sendPlain(callback)
    }
}
