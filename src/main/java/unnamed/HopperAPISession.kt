package unnamed

import com.google.gson.annotations.SerializedName

class HopperAPISession(
    @SerializedName("access_token")
    val accessToken: String?,
    @SerializedName("refresh_token")
    val refreshToken: String?
) {
    @Transient
    var expired: Boolean = false
}
