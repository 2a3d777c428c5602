/*
 * Supplies a dialog dismissal handler that ignores whatever result arrives.
 */
package com.mellavel.screens.main_tab.marketplace.signal_detail

import dialog.DialogResult

object EmptyDialogCallback {
    fun onDismissed(result: DialogResult) {
        // No-op
    }
}
