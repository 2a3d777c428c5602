/*
 * Handles the result of a short request on the main thread. It hides the loader, then shows an
 * error dialog or a success dialog. On error, the message is logged to Crashlytics and the screen
 * stays open behind a dialog whose callback does nothing. On success, confirming the dialog
 * finishes the screen and sends AppConfig.positionsChangedEvent locally.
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

class ShortOrderCallback(private val screen: OpenPositionDetailScreen): (String?, HopperAPIError?) -> Unit {
  override fun invoke(message: String?, error: HopperAPIError?) {
    // The loader and the dialogs are run on Dispatchers.Main, whichever thread calls invoke.
    CoroutineScope(Dispatchers.Main).launch {
      // The loader is hidden before the branch is chosen, so it is removed for both outcomes.
      LoaderManager.getInstance().dismissLoader()

      // The branch depends only on whether error is null; message is ignored.
      if (error != null) {

        val firebaseInstance = FirebaseCrashlytics.getInstance()
        // A null errMessage is logged as an empty string.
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
        println("Open position Short success")
        AlertDialogManager.getInstance()
          .show(
            type = DialogType.SUCCESS,
            context = screen,
            title = screen.getString(R.string.open_short_success),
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
