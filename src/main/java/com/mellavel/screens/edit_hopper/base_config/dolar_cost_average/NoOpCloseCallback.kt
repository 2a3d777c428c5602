/*
 * Dialog result callback that performs no action for any result.
 */
package com.mellavel.screens.edit_hopper.base_config.dolar_cost_average

import dialog.DialogResult

object NoOpCloseCallback {
    fun accept(dialogResult: DialogResult) {
    }
}
