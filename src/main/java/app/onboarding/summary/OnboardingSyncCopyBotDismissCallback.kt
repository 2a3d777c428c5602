package app.onboarding.summary

import dialog.DialogResult

/**
 * Stateless singleton passed as the copy-bot dialog's result handler. Every result is ignored.
 */
object OnboardingSyncCopyBotDismissCallback : ((DialogResult) -> Unit) {

    override fun invoke(result: DialogResult) {
        onDismiss(result)
    }

    private fun onDismiss(result: DialogResult) {
        // Dismissing the dialog needs no handling
    }

}
