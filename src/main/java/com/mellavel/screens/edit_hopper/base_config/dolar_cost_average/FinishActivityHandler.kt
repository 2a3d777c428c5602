/*
 * Closes the given activity when a dialog reports its result.
 */
package com.mellavel.screens.edit_hopper.base_config.dolar_cost_average

import dialog.DialogResult

class FinishActivityHandler(
    private val activity: PositionsEditHopperDollarCostAverageActivity
) : (DialogResult) -> Unit {
    /**
     * The result is never inspected, so every outcome finishes the activity.
     */
    override fun invoke(dialogResult: DialogResult) {
        activity.finish()
    }
}
