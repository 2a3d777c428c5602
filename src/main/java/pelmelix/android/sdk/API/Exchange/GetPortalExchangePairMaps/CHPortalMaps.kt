package pelmelix.android.sdk.API.Exchange.GetPortalExchangePairMaps

data class CHPortalMaps(
    val exchangeKeys: Map<String, String>? = null,
    val marketMapping: Map<String, Map<String, CHPairName>>? = null
)
