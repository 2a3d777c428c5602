package unnamed

import com.google.gson.annotations.SerializedName

data class HopperCommonMessageResponse(
    @SerializedName("data")
    val data: String?,
    @SerializedName("error")
    val error: Int?,
    @SerializedName("status")
    val status: Int?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("code")
    val code: Int?
)
