/*
 * Wraps the countries result found under the JSON "data" key, null when missing.
 */
package pelmelix.android.sdk.API.Platform.Countries

import com.google.gson.annotations.SerializedName

data class HopperAPIPlatformCountriesResponse(
    @SerializedName("data")
    val data : HopperAPICountriesResult?
)
