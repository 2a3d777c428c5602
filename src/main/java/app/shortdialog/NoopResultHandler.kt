/*
 * A dialog result handler that discards every result it receives.
 */
package app.shortdialog

import dialog.DialogResult

object NoopResultHandler : (DialogResult) -> Unit {

    override operator fun invoke(result: DialogResult) {
        ignoreResult(result)
    }

    private fun ignoreResult(result: DialogResult) {
    }
}
