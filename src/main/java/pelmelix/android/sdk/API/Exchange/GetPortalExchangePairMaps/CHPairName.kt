package pelmelix.android.sdk.API.Exchange.GetPortalExchangePairMaps

data class CHPairName(
    val portalPair: String? = null
)
