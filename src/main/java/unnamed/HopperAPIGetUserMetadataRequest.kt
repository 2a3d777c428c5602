/*
 * Builds an authenticated GET request to /user/usermetadata, decoded as
 * HopperAPIGetUserMetadataResponse; it sets no query items here.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod

class HopperAPIGetUserMetadataRequest(
    data: String
): HopperAPIRequest<HopperAPIGetUserMetadataResponse>() {

    init {
        httpMethod = HopperAPIHttpMethod.GET
        needsAuthentication = true
        changeUrlPath("/user/usermetadata")
    }
}
