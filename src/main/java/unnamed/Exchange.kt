package unnamed

data class Exchange(
    val exchangeKey: String? = null,
    val name: String? = null,
    val fastApiHook: String? = null,
    val apiConfigFields: List<String>? = null,
    val optionalConfigFields: List<String>? = null
)
