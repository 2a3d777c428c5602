/*
 * Empty dialog callback; passing it leaves the dialog's result entirely unhandled.
 */
package com.mellavel.screens.edit_hopper.base_config.dolar_cost_average

import dialog.DialogResult

object NoOpCancelCallback {
    fun accept(dialogResult: DialogResult) {
    }
}
