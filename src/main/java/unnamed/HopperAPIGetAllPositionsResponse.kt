/*
 * Gson maps JSON "data" to the position list; null if the key is missing.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class HopperAPIGetAllPositionsResponse(
	@SerializedName("data")
	val data: List<HopperPosition>?
)
