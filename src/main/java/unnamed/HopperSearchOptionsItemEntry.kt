package unnamed

enum class HopperSearchOptionsItemEntry(val rawValue: String) {
    INFO("info")
}
