package app.onboarding.summary

import dialog.DialogResult

/**
 * Stateless singleton passed as the dialog result handler. Every result is ignored.
 */
object OnboardingSyncDismissCallback : ((DialogResult) -> Unit) {

    override fun invoke(result: DialogResult) {
        onDismiss(result)
    }

    private fun onDismiss(result: DialogResult) {
        // Dismissing the dialog needs no handling
    }

}
