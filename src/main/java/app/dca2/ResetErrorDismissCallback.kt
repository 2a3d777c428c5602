/*
 * Dismiss handler for the position reset error dialog; does nothing.
 */
package app.dca2

import dialog.DialogResult

object ResetErrorDismissCallback {
    fun accept(dialogResult: DialogResult) {
    }
}
