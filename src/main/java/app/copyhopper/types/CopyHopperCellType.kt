package app.copyhopper.types

enum class CopyHopperCellType(val type: Int) {
    SWITCH_CELL(0),
    REGULAR_CELL(1),
    INFO_CELL(2),
    SELECTION_CELL(3),
    API_CELL(4),
    BINANCE_WHITELIST_CELL(5),
    FOLDABLE_CELL(6)
}
