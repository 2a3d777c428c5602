package unnamed

import pelmelix.android.sdk.API.apiv2.signals.getsignals.V2Signal
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class PelmelixV2Signal {
    companion object {
        fun getSignals(exchangeKey: String, callback: (List<V2Signal>?, HopperAPIError?) -> Unit) =
            apiGet("", "exchange" to exchangeKey).apply { changeUrlPath("/signals/list", ignoreDifferentURL = true) }.sendPlain(callback)
    }
}
