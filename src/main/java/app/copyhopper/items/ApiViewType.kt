/*
 * Pairs a CopyHopperCellType with an API string, and title just returns that string.
 */
package app.copyhopper.items

import app.copyhopper.types.CopyHopperCellType

class ApiViewType(viewType: CopyHopperCellType, apiValue:String) {
    val viewType: CopyHopperCellType
    val apiValue: String
    val title get() = apiValue

    init {
        this.viewType = viewType
        this.apiValue = apiValue
    }

}
