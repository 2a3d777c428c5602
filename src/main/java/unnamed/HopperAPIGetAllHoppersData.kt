/*
 * Gson reads the JSON "hoppers" array into this list; a missing key yields null.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class HopperAPIGetAllHoppersData(
	@SerializedName("hoppers")
	val hoppers: List<Hopper>?
)
