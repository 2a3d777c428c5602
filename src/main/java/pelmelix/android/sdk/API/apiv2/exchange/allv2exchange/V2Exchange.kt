package pelmelix.android.sdk.API.apiv2.exchange.allv2exchange

data class V2Exchange(
    val id: Int? = null,
    val key: String? = null,
    val name: String? = null,
    @get:JvmName("fastApiHook_") val fastApiHook: String? = null,
    val images: Map<String, String>? = null,
    @get:JvmName("quoteCurrencies_") val quoteCurrencies: List<String>? = null,
    @get:JvmName("apiConfigFields_") val apiConfigFields: List<String>? = null,
    @get:JvmName("optionalConfigFields_") val optionalConfigFields: List<String>? = null
) {
    fun getFastApiHook() = fastApiHook
    fun getQuoteCurrencies() = quoteCurrencies
    fun getApiConfigFields() = apiConfigFields
    fun getOptionalConfigFields() = optionalConfigFields
}
