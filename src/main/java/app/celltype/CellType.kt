package app.celltype

enum class CellType(private val type: Int) {
    TITLE_CELL(0),
    PORTFOLIO_BOT_CELL(1);

    fun viewType() = type
}
