package cells

enum class CellType(val viewType: Int) {
    TITLE_CELL(0),
    INFO_CELL(1),
    MAIN_CELL(2)
}
