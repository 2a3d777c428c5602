/*
 * Runs when the hold success dialog returns: it dismisses the sheet, then sends a local
 * positions-changed broadcast to registered receivers.
 */
package app.shortdialog

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.analytics.AppConfig
import dialog.DialogResult
import com.mellavel.BaseApplication

data class ShortHoldDismissCallback(val fragment: ShortDetailOverviewFragment) {
    fun dismissSheet(it: DialogResult) {
        // Requires fragment.fragment to be set, because the !! throws a NullPointerException
        // otherwise.
        fragment.fragment!!.dismiss()
        LocalBroadcastManager.getInstance(BaseApplication.getInstance())
            .sendBroadcast(Intent(AppConfig.getPositionsChangedEvent()))
    }
}
