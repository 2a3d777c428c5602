/*
 * Holds a cell's view type, its type string and its title; value starts null.
 */
package app.cell


class CellItem(viewType:CellType,cellTypeString:String,title:String) {
    var viewType: CellType? = null
    var cellType = ""
    var value:Double? = null
    var title = ""

    init {
        this.viewType = viewType
        this.title = title
        this.cellType = cellTypeString
    }
}
