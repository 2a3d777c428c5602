package unnamed

import com.google.gson.annotations.SerializedName

data class HopperCreateResult(
    @SerializedName("id")
    val id: Int?
)
