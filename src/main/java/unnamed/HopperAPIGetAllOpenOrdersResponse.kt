/*
 * Gson maps JSON "data" to the order list; null if the key is missing.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class HopperAPIGetAllOpenOrdersResponse(
	@SerializedName("data")
	val data: List<HopperOrder>?
)
