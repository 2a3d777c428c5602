/*
 * Gson maps JSON "data" to the plan list; null if the key is missing.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class HopperAPIGetAllSubscriptionPlansResponse(
	@SerializedName("data")
	val data: List<SubscriptionPlan>?
)
