/*
 * Carries the countries payload: a string map from the "countries" object and the "ip_country"
 * string, each null when absent.
 */
package pelmelix.android.sdk.API.Platform.Countries

import com.google.gson.annotations.SerializedName

data class HopperAPICountriesResult(
    @SerializedName("countries")
    val countries : Map<String, String>?,
    @SerializedName("ip_country")
    val ipCountry : String?
)
