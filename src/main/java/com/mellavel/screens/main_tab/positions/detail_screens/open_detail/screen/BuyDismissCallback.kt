package com.mellavel.screens.main_tab.positions.detail_screens.open_detail.screen

import dialog.DialogResult

/** Called when user dismisses the DCA-error dialog. */
internal object BuyDismissCallback : (DialogResult) -> Unit {
    override fun invoke(p1: DialogResult) { onDialogDismissed(p1) }
    /**
     * Does nothing, so the screen stays open after a failed DCA.
     */
    private fun onDialogDismissed(result: DialogResult) {}
}
