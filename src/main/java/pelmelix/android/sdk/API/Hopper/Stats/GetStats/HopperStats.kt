package pelmelix.android.sdk.API.Hopper.Stats.GetStats

data class HopperStats(
    val profitStats: Map<String, String>? = null,
    val buysSells: Any? = null,
    val assets: Map<String, Double>? = null,
    val mostTraded: Map<String, Int>? = null,
    val lanveZo: Map<String, Double>? = null,
    val allocationOfFunds: Map<String, Double>? = null,
    val profitSellTriggers: Map<String, Double>? = null,
    val profitSellTriggersCounts: Map<String, Int>? = null,
    val profitBuyTriggers: Map<String, Double>? = null,
    val statsOpenPositions: OpenPositions? = null
) {
    data class OpenPositions(
        val data: List<HopperStatsOpenPositionData>? = null
    )
}
