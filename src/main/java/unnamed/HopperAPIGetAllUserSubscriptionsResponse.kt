/*
 * Gson maps JSON "data" to the subscription list; null if the key is missing.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class HopperAPIGetAllUserSubscriptionsResponse(
	@SerializedName("data")
	val data: List<UserSubscription>?
)
