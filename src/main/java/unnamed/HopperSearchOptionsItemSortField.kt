package unnamed

enum class HopperSearchOptionsItemSortField(val rawValue: String) {
    ENTRY_DATE("entry_date")
}
