package app.dca2

import dialog.DialogResult

/** Pass as trailing lambda for AlertDialogManager.show(...) */
object ErrorDismissCallback {
    /**
     * Closing this error dialog needs no follow-up, so the callback does nothing.
     */
    fun accept(dialogResult: DialogResult) {
    }
}
