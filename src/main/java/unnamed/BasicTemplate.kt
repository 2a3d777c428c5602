package unnamed

data class BasicTemplate(
    val id: String? = null,
    val name: String? = null,
    val image: String? = null,
    val baseCurrency: String? = null,
    val config: HopperConfig? = null
)
