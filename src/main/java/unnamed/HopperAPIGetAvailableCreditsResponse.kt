/*
 * JSON "data" is read as a single integer into credit; null if the key is absent.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class HopperAPIGetAvailableCreditsResponse(
	@SerializedName("data")
	val credit: Int?
)
