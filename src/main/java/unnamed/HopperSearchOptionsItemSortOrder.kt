package unnamed

enum class HopperSearchOptionsItemSortOrder(val rawValue: String) {
    DESCENDING("desc")
}
