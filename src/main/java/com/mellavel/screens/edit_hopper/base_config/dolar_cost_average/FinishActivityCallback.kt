/*
 * Closes the activity when a dialog is acknowledged, whatever result it carries.
 */
package com.mellavel.screens.edit_hopper.base_config.dolar_cost_average

import dialog.DialogResult

class FinishActivityCallback(
    private val activity: PositionsEditHopperDollarCostAverageActivity
) {
    fun onAcknowledged(dialogResult: DialogResult) {
        activity.finish()
    }
}
