package pelmelix.android.sdk.API.apiv2.signals.getsignals

data class V2Signal(
    val id: String? = null,
    val name: String? = null,
    val logo: String? = null,
    val description: String? = null,
    val riskLevel: String? = null,
    val resultSumPerct: Double? = null,
    val subscribersCount: Int? = null,
    val availableCoins: List<String>? = null
)
