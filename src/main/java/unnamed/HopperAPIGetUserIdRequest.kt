/*
 * Builds an authenticated GET request to /user/id, decoded as HopperAPIGetUserIdResponse; it sets
 * no query items here.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod

class HopperAPIGetUserIdRequest(
    data: String
): HopperAPIRequest<HopperAPIGetUserIdResponse>() {

    init {
        httpMethod = HopperAPIHttpMethod.GET
        needsAuthentication = true
        changeUrlPath("/user/id")
    }
}
