package unnamed

import com.google.gson.annotations.SerializedName

data class SubscriptionPlan(
    @SerializedName("subscribed")
    val subscribed: Int?
)
