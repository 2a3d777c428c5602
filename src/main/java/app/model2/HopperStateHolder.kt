/*
 * Keeps the latest Hopper position, short position, order, reserved, output and trade history
 * values in one shared object that callers read and write directly.
 */
package app.model2

import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperOutput
import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperTradeHistory

import unnamed.HopperOrder
import unnamed.HopperPosition
import unnamed.HopperReserved
import unnamed.HopperShortPosition

class HopperStateHolder {

    companion object{
        @JvmField var instance: HopperStateHolder = HopperStateHolder()
        fun getInstance() = instance
    }

    var position: HopperPosition? = null
    var shortPosition: HopperShortPosition? = null
    var order: HopperOrder? = null
    var reserved: HopperReserved? = null
    var output: HopperOutput? = null
    var tradeHistory: HopperTradeHistory? = null
}
