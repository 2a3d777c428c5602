/*
 * Dialog result callback whose accept ignores its argument and returns immediately.
 */
package com.mellavel.screens.edit_hopper.base_config.dolar_cost_average

import dialog.DialogResult

object NoOpApplyCallback {
    fun accept(dialogResult: DialogResult) {
    }
}
