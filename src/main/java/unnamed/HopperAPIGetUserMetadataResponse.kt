/*
 * Gson response wrapper: the object under "data" decodes into UserMetadata, exposed as metadata.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class HopperAPIGetUserMetadataResponse(
    @SerializedName("data")
    val metadata: UserMetadata?
)
