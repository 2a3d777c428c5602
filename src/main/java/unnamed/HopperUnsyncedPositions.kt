package unnamed

import com.google.gson.annotations.SerializedName
import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperUnsynedPosition

data class HopperUnsyncedPositions(
    @SerializedName("unsyned")
    val unsyned: List<HopperUnsynedPosition>?,
    @SerializedName("dust")
    val dust: List<HopperUnsynedPosition>?
)
