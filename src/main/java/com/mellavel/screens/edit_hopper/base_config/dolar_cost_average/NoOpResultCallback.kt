/*
 * Ignores every dialog result passed to it; accept is empty.
 */
package com.mellavel.screens.edit_hopper.base_config.dolar_cost_average

import dialog.DialogResult

object NoOpResultCallback {
    fun accept(dialogResult: DialogResult) {
    }
}
