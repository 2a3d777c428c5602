/*
 * Dialog-result handler for the position overview: whatever result arrives, it dismisses the
 * fragment's dialog and then sends the positions-changed event through LocalBroadcastManager to
 * in-process receivers.
 */
package app.openposition

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.analytics.AppConfig
import dialog.DialogResult
import com.mellavel.BaseApplication

class PositionResultDismissHandler(private val fragment: PositionOverviewFragment) :
    (DialogResult) -> Unit {
    override fun invoke(result: DialogResult) {
        fragment.dialogFragment?.dismiss()
        LocalBroadcastManager.getInstance(BaseApplication.getInstance())
            .sendBroadcast(Intent(AppConfig.getPositionsChangedEvent()))
    }
}
