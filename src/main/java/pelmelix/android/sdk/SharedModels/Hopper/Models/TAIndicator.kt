package pelmelix.android.sdk.SharedModels.Hopper.Models

data class TAIndicator(
    val name: String? = null
)
