package unnamed

import pelmelix.android.sdk.API.apiv2.strategies.getstrategies.V2Strategy
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class PelmelixV2Strategy {
    companion object {
        fun getBuiltinStrategies(callback: (List<V2Strategy>?, HopperAPIError?) -> Unit) =
            apiGet("").apply { changeUrlPath("/strategies/list", ignoreDifferentURL = true) }.sendPlain(callback)
    }
}
