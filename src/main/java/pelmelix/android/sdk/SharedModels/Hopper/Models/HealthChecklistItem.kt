package pelmelix.android.sdk.SharedModels.Hopper.Models

data class HealthChecklistItem(
    val title: String? = null,
    val description: String? = null,
    val status: Int? = null,
    val readmore: String? = null
)
