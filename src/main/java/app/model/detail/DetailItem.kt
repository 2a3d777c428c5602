/*
 * Holds a title and a value, with the cell type kept in a mutable, nullable property.
 */
package app.model.detail

class DetailItem(type: onboardingsummary.CellType, var title: String, var value: String) {
    var type: onboardingsummary.CellType? = type
}
