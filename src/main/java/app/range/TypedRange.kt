/*
 * Holds a cell type and an integer lower and upper bound, all changeable after construction.
 */
package app.range

class TypedRange(type: CellType, lowerBound: Int, upperBound: Int) {
    var type: CellType?

    var lowerBound: Int

    var upperBound: Int

    init {
        this.type = type
        this.lowerBound = lowerBound
        this.upperBound = upperBound
    }
}
