package unnamed

data class HopperActivity(
    val date: String? = null,
    val state: String? = null,
    val time: String? = null,
    val task: String? = null
)
