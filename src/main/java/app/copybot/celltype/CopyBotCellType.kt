package app.copybot.celltype

enum class CopyBotCellType(val viewType: Int) {
    REGULAR_VIEW_HOLDER(0),
    SWITCH_VIEW_HOLDER(1),
    SELL_STOP_VIEW_HOLDER(2)
}
