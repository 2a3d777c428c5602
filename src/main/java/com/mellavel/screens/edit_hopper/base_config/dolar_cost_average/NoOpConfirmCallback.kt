/*
 * Empty handler for a dialog result; accept has no effect.
 */
package com.mellavel.screens.edit_hopper.base_config.dolar_cost_average

import dialog.DialogResult

object NoOpConfirmCallback {
    fun accept(dialogResult: DialogResult) {
    }
}
