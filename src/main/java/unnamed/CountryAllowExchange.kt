package unnamed

import com.google.gson.annotations.SerializedName

data class CountryAllowExchange(
    @SerializedName("ip_country")
    val ipCountry: String?,
    @SerializedName("country_settings")
    val countrySettings: Any?
)
