package app.welvoria.items

import app.welvoria.types.WelvoRiaCellType

/**
 * Immutable pairing of a view type with its apiValue string.
 */
class ApiViewType(viewType: WelvoRiaCellType, apiValue:String) {
    val viewType: WelvoRiaCellType
    val apiValue: String
    val title get() = apiValue

    init {
        this.viewType = viewType
        this.apiValue = apiValue
    }

}
