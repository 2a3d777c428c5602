/*
 * Dialog result callback that accepts any result and does nothing with it.
 */
package app.openposition

import dialog.DialogResult

object CloseNoopActionListener : (DialogResult) -> Unit {
    override fun invoke(result: DialogResult) {
        onActionTapped(result)
    }

    fun onActionTapped(result: DialogResult) {}
}
