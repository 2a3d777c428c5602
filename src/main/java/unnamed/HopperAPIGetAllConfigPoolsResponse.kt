/*
 * Gson fills the pool list from JSON "data"; a missing key leaves null.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class HopperAPIGetAllConfigPoolsResponse(
	@SerializedName("data")
	val data: List<HopperConfigPool>?
)
