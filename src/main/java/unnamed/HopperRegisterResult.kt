package unnamed

import com.google.gson.annotations.SerializedName

data class HopperRegisterResult(
    @SerializedName("code")
    val code: Int?
)
