/*
 * Dismiss handler that reloads the owner fragment's position, ignoring the dialog result.
 */
package app.dca2

import dialog.DialogResult

class CloseDcaDialogCallback(private val owner: OpenPositionDetailDcaFragment) {
    fun onDismiss(result: DialogResult) {
        OpenPositionDetailDcaFragment.reloadPosition(
            owner
        )
    }
}
