/*
 * Dismiss handler that reloads the owner's position after the position reset success dialog.
 */
package app.dca2

import dialog.DialogResult

class ReloadAfterDismissCallback(private val owner: OpenPositionDetailDcaFragment) {
    fun accept(it: DialogResult) {
        OpenPositionDetailDcaFragment.reloadPosition(
            owner
        )
    }
}
