/*
 * Dialog result callback with an empty body, so nothing happens.
 */
package com.mellavel.screens.edit_hopper.base_config.dolar_cost_average

import dialog.DialogResult

object NoOpRetryCallback {
    fun accept(dialogResult: DialogResult) {
    }
}
