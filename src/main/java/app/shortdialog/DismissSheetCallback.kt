/*
 * Closes the detail sheet after the success dialog, then broadcasts the positions-changed event to
 * local receivers.
 */
package app.shortdialog

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.analytics.AppConfig
import com.mellavel.BaseApplication
import dialog.DialogResult

class DismissSheetCallback(private val overview: ShortDetailOverviewFragment) :
    (DialogResult) -> Unit {
    override fun invoke(it: DialogResult) {
        // Throws if overview.fragment is null, and the dialog result itself is ignored.
        overview.fragment!!.dismiss()

        val intent = Intent(AppConfig.positionsChangedEvent)
        LocalBroadcastManager.getInstance(BaseApplication.instance).sendBroadcast(intent)
    }
}
