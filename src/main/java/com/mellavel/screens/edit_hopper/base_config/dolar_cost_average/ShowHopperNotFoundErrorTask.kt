/*
 * Shows an error dialog reading "Hopper not found", then finishes the activity once the user
 * acknowledges it via FinishActivityCallback.
 */
package com.mellavel.screens.edit_hopper.base_config.dolar_cost_average

import alert.AlertDialogManager
import dialog.DialogType

class ShowHopperNotFoundErrorTask(
    private val activity: PositionsEditHopperDollarCostAverageActivity
) {
    fun execute() {
        AlertDialogManager.getInstance().show(
            DialogType.ERROR,
            activity,
            "Hopper not found"
        ) { FinishActivityCallback(activity).onAcknowledged(it) }
    }
}
