/*
 * Shows a waiting screen that deletes the user's account five seconds after it is created, then
 * logs out on success or, on failure, shows an error dialog that closes the screen. The delay runs
 * on a main-looper handler and is cancelled in onDestroy, so leaving the screen before it fires
 * means no deletion request is sent.
 */
package com.mellavel.screens.main_tab.more_tab.delete_acc_flow.second_screen

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import alert.AlertDialogManager
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import dialog.DialogType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixUser

class DeleteAccountSorryScreen : BaseActivity() {
    private val deleteHandler = Handler(Looper.getMainLooper())
    private val deleteRunnable = Runnable { deleteAccount() }

    override fun onDestroy() {
        deleteHandler.removeCallbacks(deleteRunnable)
        super.onDestroy()
    }
    override fun onBackPressed() {
        //Back Press is handled and will not do anything, so that user can not go back
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_account_sorry_screen)
        // If the activity is destroyed within these 5000 ms, the removed callback means
        // deleteAccount never runs.
        deleteHandler.postDelayed(deleteRunnable, 5000L)
    }

    fun deleteAccount(){
        AnalyticsTracker.getInstance().logEvent("delete_account_selected_more",null)
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixUser.deleteUser(onReady = { _, apiError ->
                apiError?.run {
                    Log.i("delete_err", apiError.errMessage.toString())
                    FirebaseCrashlytics.getInstance().log("Get Config Edit Hopper $errMessage")
                    // The error dialog is posted to the UI thread from the callback, and
                    // dismissing it finishes this activity.
                    runOnUiThread { AlertDialogManager.getInstance().show(DialogType.ERROR, this@DeleteAccountSorryScreen, errMessage) { finish() } }
                }
                    ?: run {
                        HopperSession.getInstance().logout()
                    }
            })
        }
    }

}
