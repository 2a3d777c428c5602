package unnamed

import pelmelix.android.sdk.SharedModels.Hopper.Enums.HopperBotType

data class Hopper(
    @get:JvmName("id_") val id: String? = null,
    @get:JvmName("name_") val name: String? = null,
    @get:JvmName("exchange_") val exchange: String? = null,
    @get:JvmName("botType_") val botType: HopperBotType? = null,
    @get:JvmName("baseCurrency_") val baseCurrency: String? = null,
    val enabled: Int? = null,
    val paperTrading: Int? = null,
    @get:JvmName("setDefault_") val setDefault: String? = null,
    val totalCurrency: String? = null,
    val startBalance: String? = null,
    val openPositionCount: String? = null,
    val image: String? = null,
    val planName: String? = null,
    val subscription: String? = null,
    val subscriptionId: String? = null,
    val subscriptionStatus: String? = null,
    val statTime: String? = null,
    val endTime: String? = null,
    val errorMessage: String? = null,
    val config: Map<String, Any?>? = null,
    val configOptional: Map<String, Any?>? = null,
    val testMode: Boolean? = null,
    val paused: Boolean? = null,
    val active: Boolean? = null
) {
    fun getId() = id
    fun getName() = name
    fun getExchange() = exchange
    fun getBotType() = botType
    fun getBaseCurrency() = baseCurrency
    fun getSetDefault() = setDefault
}
