/*
 * A dialog-result callback that discards whatever result arrives and does nothing.
 */
package com.mellavel.screens.edit_hopper.base_config.dolar_cost_average

import dialog.DialogResult

object NoOpUnitHandler : (DialogResult) -> Unit {
    override fun invoke(dialogResult: DialogResult) {
        return
    }
}
