package app.model.detail

/**
 * The constructor needs a type, but the property may later be set to null.
 */
class DetailItem(type: G5.CellType, var title: String, var value: String) {
    var type: G5.CellType? = type
}
