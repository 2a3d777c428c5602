/*
 * Reloads the activity's signal when the unsubscribe success alert reports its result.
 */
package com.mellavel.screens.main_tab.marketplace.signal_detail

import dialog.DialogResult

class UnsubscribeSuccessCloseCallback(private val activity: SignalDetailActivity) {
    fun onCloseConfirmed(result: DialogResult) {
        activity.reloadSignal()
    }
}
