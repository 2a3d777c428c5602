package pelmelix.android.sdk.SharedModels.Hopper.Models

data class HopperOutput(
    val logType: String? = null,
    val logTime: Double? = null,
    val logOutput: String? = null
)
