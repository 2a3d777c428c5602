/*
 * Dismiss handler for token reset error dialogs that does nothing.
 */
package app.dca2

import dialog.DialogResult

object NoOpDcaDialogCallback {
    fun onDismiss(dialogResult: DialogResult) {
    }
}
