/*
 * Dialog result callback that deliberately does nothing when it is invoked.
 */
package com.mellavel.screens.edit_hopper.base_config.dolar_cost_average

import dialog.DialogResult

object NoOpAckCallback {
    fun accept(dialogResult: DialogResult) {
    }
}
