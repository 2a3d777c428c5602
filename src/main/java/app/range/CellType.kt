package app.range

enum class CellType(val viewType: Int) {
    HEADER(0),
    ITEM(1),
    SWITCH(2)
}
