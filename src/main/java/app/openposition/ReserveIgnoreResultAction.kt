/*
 * Result handler for the reserve error alert; it ignores whichever result it receives.
 */
package app.openposition

import dialog.DialogResult

object ReserveIgnoreResultAction : (DialogResult) -> Unit {
    override fun invoke(p1: DialogResult) {
        // no-op
    }
}
