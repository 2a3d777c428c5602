package pelmelix.android.sdk.API.Hopper.Stats.GetStats

data class HopperStatsOpenPositionData(
    val label: String? = null,
    val data: Double? = null
)
