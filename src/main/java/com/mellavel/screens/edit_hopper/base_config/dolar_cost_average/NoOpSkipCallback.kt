/*
 * Accepts a dialog result and leaves it unused, taking no action.
 */
package com.mellavel.screens.edit_hopper.base_config.dolar_cost_average

import dialog.DialogResult

object NoOpSkipCallback {
    fun accept(dialogResult: DialogResult) {
    }
}
