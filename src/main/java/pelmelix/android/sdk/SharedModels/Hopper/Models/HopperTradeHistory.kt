package pelmelix.android.sdk.SharedModels.Hopper.Models

data class HopperTradeHistory(
    val date: String? = null,
    val type: String? = null,
    val pair: String? = null,
    val currency: String? = null,
    @get:JvmName("exchange_") val exchange: String? = null,
    val amount: String? = null,
    val rate: String? = null,
    val total: String? = null,
    val fee: String? = null,
    val result: String? = null,
    val triggerStrategy: String? = null,
    @get:JvmName("isShort_") val isShort: String? = null
) {
    fun getExchange() = exchange
    fun isShort() = isShort
}
