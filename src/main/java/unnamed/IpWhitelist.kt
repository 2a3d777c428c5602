package unnamed

import com.google.gson.annotations.SerializedName

data class IpWhitelist(
    @SerializedName("ips")
    val ips: String?,
    @SerializedName("showIpAddresses")
    val showIpAddresses: String?,
    @SerializedName("copyIPAddresses")
    val copyIPAddresses: String?
)
