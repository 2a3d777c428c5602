/*
 * Builds an authenticated GET request for one trade of one hopper, putting both identifiers into
 * the URL path.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod

class HopperAPIGetTradeHistoryByIdRequest(
    hopperId: String,
    tradeId: Int
): HopperAPIRequest<HopperAPIGetTradeHistoryByIdResponse>() {

    init {
        httpMethod = HopperAPIHttpMethod.GET
        needsAuthentication = true
        // Both ids are placed into the path as given, e.g. hopperId "h1" with tradeId 7 gives
        // /hopper/h1/trade/7.
        changeUrlPath("/hopper/$hopperId/trade/$tradeId")
    }
}
