/*
 * Builds an authenticated GET request for the currency list path, so that its response is read as
 * a list of V2Currency entries.
 */
package pelmelix.android.sdk.API.apiv2.currencies

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod
import unnamed.HopperAPIRequest

class HopperAPIV2GetAllCurrenciesRequest(fallback: String? = null) : HopperAPIRequest<List<V2Currency>>() {
    init {
        this.setHttpMethod(HopperAPIHttpMethod.GET)
        this.setNeedsAuthentication(true)
        this.changeUrlPath("/currencies/list", ignoreDifferentURL = true)
    }
}
