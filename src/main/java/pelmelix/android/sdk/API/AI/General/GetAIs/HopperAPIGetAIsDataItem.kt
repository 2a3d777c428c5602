package pelmelix.android.sdk.API.AI.General.GetAIs

data class HopperAPIGetAIsDataItem(
    val id: String? = null,
    val name: String? = null
)
