package pelmelix.android.sdk.SharedModels.Hopper.Models

data class HopperUnsynedPosition(
    val pair: String? = null,
    val currency: String? = null,
    val amount: Double? = null,
    val rate: String? = null
)
