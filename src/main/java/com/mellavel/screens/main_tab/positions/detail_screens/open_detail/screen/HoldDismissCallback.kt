package com.mellavel.screens.main_tab.positions.detail_screens.open_detail.screen

import dialog.DialogResult

/** Called when user dismisses the Hold-error dialog. */
internal object HoldDismissCallback : (DialogResult) -> Unit {
    override fun invoke(p1: DialogResult) { onDialogDismissed(p1) }
    /**
     * Does nothing, so the screen stays open after a failed Hold.
     */
    private fun onDialogDismissed(result: DialogResult) {}
}
