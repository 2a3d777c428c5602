/*
 * Runs after the remove success alert returns a result. It closes the fragment's dialog, then
 * sends AppConfig.positionsChangedEvent through LocalBroadcastManager on the application context,
 * so only receivers inside this app get it.
 */
package app.openposition

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dialog.DialogResult
import com.mellavel.BaseApplication
import app.analytics.AppConfig

class RemoveDismissAndBroadcastAction(val fragment: PositionOverviewFragment): (DialogResult) -> Unit {
    override fun invoke(dialogResult: DialogResult) {
            fragment.dialogFragment?.dismiss()
            LocalBroadcastManager.getInstance(
                BaseApplication.getInstance()).sendBroadcast(
                Intent(AppConfig.positionsChangedEvent))
        }
}
