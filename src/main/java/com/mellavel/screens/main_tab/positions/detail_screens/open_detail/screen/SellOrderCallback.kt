/*
 * Handles the result of a sell request on the main thread. It first hides the loader, then shows
 * either an error dialog or a success dialog on the screen. On error, the message goes to
 * Crashlytics and the dialog stays open with a no-op callback. On success, confirming the dialog
 * closes the screen and sends AppConfig.positionsChangedEvent as a local broadcast.
 */
package com.mellavel.screens.main_tab.positions.detail_screens.open_detail.screen

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import alert.AlertDialogManager
import app.analytics.AppConfig
import app.auth.LoaderManager
import dialog.DialogType
import com.mellavel.BaseApplication
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SellOrderCallback(private val screen: OpenPositionDetailScreen): (String?, HopperAPIError?) -> Unit {
  override fun invoke(message: String?, error: HopperAPIError?) {
    // The loader and the dialogs are handled on Dispatchers.Main, whichever thread calls invoke.
    CoroutineScope(Dispatchers.Main).launch {
      // The loader is dismissed before the branch, so it goes away on both success and failure.
      LoaderManager.getInstance().dismissLoader()

      // Only a non-null error selects the failure path; message is never read.
      if (error != null) {

        val firebaseInstance = FirebaseCrashlytics.getInstance()
        // When errMessage is null, an empty string is logged.
        firebaseInstance.log(error.errMessage ?: "")

        AlertDialogManager.getInstance()
          .show(
            type = DialogType.ERROR,
            context = screen,
            title = error.errMessage ?: "There is an error with this request. The order may already be filled.",
            buttonText = screen.getString(R.string.close),
            cancelText = screen.getString(R.string.close),
            callback = {})
      } else {
        // This goes to standard output only and is not part of the dialog flow.
        println("Open position Sell success")
        AlertDialogManager.getInstance()
          .show(
            type = DialogType.SUCCESS,
            context = screen,
            title = screen.getString(R.string.open_sold_success),
            buttonText = screen.getString(R.string.ok),
            cancelText = screen.getString(R.string.ok),
            callback = {
              screen.finish()
              LocalBroadcastManager.getInstance(BaseApplication.getInstance()).sendBroadcast(Intent(AppConfig.positionsChangedEvent))
            })

      }
    }
  }
}
