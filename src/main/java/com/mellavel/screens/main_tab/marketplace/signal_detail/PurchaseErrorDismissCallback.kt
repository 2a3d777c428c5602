/*
 * Gives the purchase error alert a dismissal handler that does nothing.
 */
package com.mellavel.screens.main_tab.marketplace.signal_detail

import dialog.DialogResult

object PurchaseErrorDismissCallback {
    fun onDismissed(result: DialogResult) {
        // No-op
    }
}
