/*
 * Builds an authenticated GET request for a hopper's trades at /hopper/{hopperId}/trade, adding
 * two optional filters as query items.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod

class HopperAPIGetTradeHistoryRequest(
    hopperId: String,
    dateFrom: String?,
    count: Int?
): HopperAPIRequest<HopperAPIGetTradeHistoryResponse>() {

    init {
        httpMethod = HopperAPIHttpMethod.GET
        needsAuthentication = true
        changeUrlPath("/hopper/$hopperId/trade")
        // A null filter is left out entirely rather than sent empty, e.g. count 50 with no
        // dateFrom adds only count=50.
        if (dateFrom != null) {
            addQueryItem("dateFrom", dateFrom)
        }
        if (count != null) {
            addQueryItem("count", count.toString())
        }
    }
}
