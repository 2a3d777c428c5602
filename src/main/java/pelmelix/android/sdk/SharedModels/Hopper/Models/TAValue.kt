package pelmelix.android.sdk.SharedModels.Hopper.Models

data class TAValue(
    val strategy: String? = null,
    val settings: Any? = null,
    val values: Any? = null,
    val indicators: Any? = null,
    val signals: Any? = null
)
