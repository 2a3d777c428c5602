/*
 * Gson response wrapper: the string under "data" is exposed as email, null when absent.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class HopperAPIGetUserEmailResponse(
    @SerializedName("data")
    val email: String?
)
