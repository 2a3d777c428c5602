/*
 * Builds an authenticated GET request to /platform/countries whose JSON reply is parsed into
 * HopperAPIPlatformCountriesResponse.
 */
package pelmelix.android.sdk.API.Platform.Countries

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod
import unnamed.HopperAPIRequest

class HopperAPIGetPlatformCountriesRequest(data: String) :
    HopperAPIRequest<HopperAPIPlatformCountriesResponse>() {
    init {
        httpMethod = HopperAPIHttpMethod.GET
        needsAuthentication = true
        // The path is a fixed literal, so every instance targets the same endpoint.
        changeUrlPath("/platform/countries")
    }
}
