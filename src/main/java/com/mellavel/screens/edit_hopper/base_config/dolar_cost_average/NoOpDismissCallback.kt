/*
 * Dialog result callback that drops the result without any side effect.
 */
package com.mellavel.screens.edit_hopper.base_config.dolar_cost_average

import dialog.DialogResult

object NoOpDismissCallback {
    fun accept(dialogResult: DialogResult) {
    }
}
