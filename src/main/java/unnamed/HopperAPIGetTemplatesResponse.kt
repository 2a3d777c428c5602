/*
 * Gson response wrapper: "data" holds a HopperAPIGetTemplatesData, whose templates list is itself
 * nullable, so callers check both levels.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class HopperAPIGetTemplatesResponse(
    @SerializedName("data")
    val data: HopperAPIGetTemplatesData?
)
