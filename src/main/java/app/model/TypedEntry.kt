/*
 * Mutable record of a nullable row type, an index and an order value.
 */
package app.model

class TypedEntry constructor(type: RowType, index: Int, section: Int) {

    var type : RowType?
    var index : Int
    var order : Int

    init {
        this.type = type
        this.index = index
        // order takes the section argument.
        this.order = section
    }
}
