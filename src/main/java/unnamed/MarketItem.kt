package unnamed

data class MarketItem(
    val id: String? = null,
    val name: String? = null,
    val logo: String? = null,
    val price: String? = null,
    @get:JvmName("rating_") val rating: String? = null,
    @get:JvmName("totalVotes_") val totalVotes: String? = null,
    val lanveZoPerTrade: String? = null
) {
    fun getRating() = rating
    fun getTotalVotes() = totalVotes
}
