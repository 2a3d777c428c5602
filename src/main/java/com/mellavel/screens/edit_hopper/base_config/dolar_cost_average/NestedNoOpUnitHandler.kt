/*
 * A dialog-result callback that ignores the result it receives and takes no action.
 */
package com.mellavel.screens.edit_hopper.base_config.dolar_cost_average

import dialog.DialogResult

object NestedNoOpUnitHandler : (DialogResult) -> Unit {
    override fun invoke(dialogResult: DialogResult) {
        return
    }
}
