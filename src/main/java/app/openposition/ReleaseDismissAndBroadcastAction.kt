/*
 * Closes the overview fragment's dialog when the release success alert returns a result, then
 * broadcasts AppConfig.positionsChangedEvent within the app.
 */
package app.openposition

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dialog.DialogResult
import com.mellavel.BaseApplication
import app.analytics.AppConfig

class ReleaseDismissAndBroadcastAction(private val fragment: PositionOverviewFragment) :
    (DialogResult) -> Unit {
    override fun invoke(p1: DialogResult) { fragment.dialogFragment?.dismiss(); LocalBroadcastManager.getInstance(BaseApplication.getInstance()).sendBroadcast(Intent(AppConfig.positionsChangedEvent)) }
}
