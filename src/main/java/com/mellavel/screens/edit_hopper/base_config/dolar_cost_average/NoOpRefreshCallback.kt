/*
 * Dialog result callback that accepts any result and does nothing.
 */
package com.mellavel.screens.edit_hopper.base_config.dolar_cost_average

import dialog.DialogResult

object NoOpRefreshCallback {
    fun accept(dialogResult: DialogResult) {
    }
}
