/*
 * Builds an authenticated GET request for the exchange list path, so that its response is parsed
 * as a list of V2Exchange entries.
 */
package pelmelix.android.sdk.API.apiv2.exchange.allv2exchange

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod
import unnamed.HopperAPIRequest

class HopperAPIV2GetAllExchangesRequest(fallback: String? = null) :  HopperAPIRequest<List<V2Exchange>>(){
    init {
        this.setHttpMethod(HopperAPIHttpMethod.GET)
        this.setNeedsAuthentication(true)
        this.changeUrlPath("/exchange/list", ignoreDifferentURL = true)
    }
}
