/*
 * Builds an authenticated GET request to /market/portfolios whose JSON reply is parsed into
 * HopperAPIGetPortfolioBotsResponse.
 */
package pelmelix.android.sdk.API.Marketplace.Portfoliobot

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod
import unnamed.HopperAPIRequest

class HopperAPIGetPortfolioBotsRequest(data: String) :
    HopperAPIRequest<HopperAPIGetPortfolioBotsResponse>() {
    init {
        httpMethod = HopperAPIHttpMethod.GET
        needsAuthentication = true
        // The path is a fixed literal, so every instance targets the same endpoint.
        changeUrlPath("/market/portfolios")
    }
}
