package unnamed

import com.google.gson.annotations.SerializedName

data class HopperSubscription(
    @SerializedName("id")
    val id: String?
)
