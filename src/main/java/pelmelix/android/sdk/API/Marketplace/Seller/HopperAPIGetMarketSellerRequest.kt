/*
 * Builds an authenticated GET request for one seller, whose reply is parsed into
 * HopperAPIGetMarketSellerResponse.
 */
package pelmelix.android.sdk.API.Marketplace.Seller

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod
import unnamed.HopperAPIRequest

class HopperAPIGetMarketSellerRequest(id: String) :
    HopperAPIRequest<HopperAPIGetMarketSellerResponse>() {
    init {
        httpMethod = HopperAPIHttpMethod.GET
        needsAuthentication = true
        // The id is appended as is, so id "42" gives the path /market/seller/42.
        changeUrlPath("/market/seller/" + id)
    }
}
