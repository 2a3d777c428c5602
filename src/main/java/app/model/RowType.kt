package app.model

enum class RowType(val viewType: Int) {
    HEADER(0),
    ITEM(1)
}
