package unnamed

data class Template(
    val templateId: String? = null,
    val itemId: String? = null,
    val name: String? = null,
    val type: String? = null,
    val exchange: String? = null,
    val baseCurrency: String? = null,
    val logo: String? = null,
    val description: String? = null,
    val price: String? = null
)
