/*
 * Gson response wrapper: the string under "data" is exposed as id, null when absent.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class HopperAPIGetUserIdResponse(
    @SerializedName("data")
    val id: String?
)
