/*
 * Result handler for the remove error alert; it ignores whichever result it receives.
 */
package app.openposition

import dialog.DialogResult

object RemoveIgnoreResultAction : (DialogResult) -> Unit {
    override fun invoke(p1: DialogResult) {
        // no-op
    }
}
