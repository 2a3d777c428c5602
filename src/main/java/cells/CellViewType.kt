package cells

enum class CellViewType(val viewType: Int) {
    VIEW_TYPE_IMAGE(0),
    VIEW_TYPE_TITLE(1),
    VIEW_TYPE_LIST_TITLE(2),
    VIEW_TYPE_LIST_CELL(3),
    VIEW_TYPE_SELECTED_COINS(4)
}
