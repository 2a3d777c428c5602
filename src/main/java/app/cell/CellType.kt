package app.cell

enum class CellType(val code: Int) {
    TITLE_CELL(0),
    DESCRIPTION_CELL(1),
    API_CELL(2),
    QUOTE_CURRENCY_CELL(3),
    FILTER_CELL(4),
    BUTTON_CELL(5),
    FOLDABLE_CELL(6),
    CHOOSE_INFO_CELL(7),
    BINANCE_CELL(8),
    SEPERATION_CELL(9),
    EMPTY_FUNDS_CELL(10)
}
