/*
 * Holds a cell's view type with first and last indices, both starting at zero.
 */
package app.cell.state

import cells.CellViewType

class CellState(var viewType: CellViewType) {
    var firstIndex: Int = 0
    var lastIndex: Int = 0
}
