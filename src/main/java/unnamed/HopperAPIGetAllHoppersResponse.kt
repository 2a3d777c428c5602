/*
 * Wraps the hoppers object found under JSON "data"; null when that key is absent.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class HopperAPIGetAllHoppersResponse(
	@SerializedName("data")
	val data: HopperAPIGetAllHoppersData?
)
