/*
 * Builds an authenticated GET request to the /template path, whose reply is decoded as
 * HopperAPIGetTemplatesResponse; no query items are added.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod

class HopperAPIGetTemplatesRequest(
    data: String
): HopperAPIRequest<HopperAPIGetTemplatesResponse>() {

    init {
        httpMethod = HopperAPIHttpMethod.GET
        needsAuthentication = true
        changeUrlPath("/template")
    }
}
