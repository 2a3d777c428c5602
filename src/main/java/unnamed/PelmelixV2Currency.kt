package unnamed

import pelmelix.android.sdk.API.apiv2.currencies.HopperAPIV2GetAllCurrenciesRequest
import pelmelix.android.sdk.API.apiv2.currencies.V2Currency
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class PelmelixV2Currency {
    companion object {
        fun getCurrencies(callback: (List<V2Currency>?, HopperAPIError?) -> Unit) =
            HopperAPIV2GetAllCurrenciesRequest().sendPlain(callback)
    }
}
