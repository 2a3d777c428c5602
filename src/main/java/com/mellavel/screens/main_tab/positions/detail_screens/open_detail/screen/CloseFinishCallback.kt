/*
 * Runs when the close success dialog closes and ignores the DialogResult. It finishes the detail
 * screen, then sends the positions-changed event to receivers registered in this app.
 */
package com.mellavel.screens.main_tab.positions.detail_screens.open_detail.screen

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.analytics.AppConfig
import dialog.DialogResult
import com.mellavel.BaseApplication

/** Called when user closes the close-success dialog. */
internal class CloseFinishCallback(private val screen: OpenPositionDetailScreen) : (DialogResult) -> Unit {
    override fun invoke(p1: DialogResult) { onDialogClosed(p1) }
    private fun onDialogClosed(result: DialogResult) {
        screen.finish()
        // Uses the application context rather than the finishing screen.
        LocalBroadcastManager.getInstance(BaseApplication.getInstance())
            .sendBroadcast(Intent(AppConfig.getPositionsChangedEvent()))
    }
}
