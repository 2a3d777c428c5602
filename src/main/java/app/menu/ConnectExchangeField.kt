/*
 * Copies a title, field type and cell type string from the constructor into mutable properties.
 */
package app.menu

class ConnectExchangeField (type : ConnectExchangeFieldType, cellTypeString: String, title: String) {
    var title : String
    var type: ConnectExchangeFieldType?
    var cellType : String

    init {
        this.title = title
        this.type = type
        this.cellType = cellTypeString
    }
}
