/*
 * Handles the result of the hold error dialog by doing nothing.
 */
package app.shortdialog

import dialog.DialogResult

data object ShortHoldNoOpCallback {
    fun onEvent(result: DialogResult) {}
}
