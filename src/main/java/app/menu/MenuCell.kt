package app.menu

/**
 * The type is declared nullable, but the constructor always supplies a non-null value.
 */
class MenuCell (type : MenuItemType, cellTypeString: String, title: String) {
    var title : String
    var type: MenuItemType?
    var cellType : String

    init {
        this.title = title
        this.type = type
        this.cellType = cellTypeString
    }
}
