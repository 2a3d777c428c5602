package pelmelix.android.sdk.API.apiv2.strategies.getstrategies

data class V2Strategy(
    val id: String? = null,
    val name: String? = null,
    val availableCoins: List<String>? = null
)
