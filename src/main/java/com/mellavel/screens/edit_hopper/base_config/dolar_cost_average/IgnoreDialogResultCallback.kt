/*
 * Discards a dialog result, for dialogs that need no follow-up action.
 */
package com.mellavel.screens.edit_hopper.base_config.dolar_cost_average

import dialog.DialogResult

object IgnoreDialogResultCallback {
    fun accept(dialogResult: DialogResult) {
    }
}
