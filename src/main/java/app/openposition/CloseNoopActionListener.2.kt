package app.openposition

import dialog.DialogResult

/**
 * Error-alert listener: closing the alert is all that is needed.
 */
object CloseNoopActionListener: (DialogResult) -> Unit {
    override fun invoke(p1: DialogResult) {
       // no-op
    }
}
