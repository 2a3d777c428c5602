/*
 * Reports the result of sending a review: the loader closes, then either an error dialog is shown
 * or a success dialog whose OK leaves the screen.
 */
package com.mellavel.screens.main_tab.marketplace.signal_detail

import alert.AlertDialogManager
import dialog.DialogType
import app.auth.LoaderManager
import com.mellavel.R
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class ReviewSentCallback(private val activity: SignalDetailActivity): ((String?, HopperAPIError?) -> Unit){
    override fun invoke(result: String?, error: HopperAPIError?) {
        LoaderManager.instance.dismissLoader()
        // Returning keeps the success dialog from also showing after an error.
        if (error != null) {
            // A null errMessage shows an empty message.
            AlertDialogManager.instance.show(DialogType.ERROR, activity, error.errMessage ?: "", activity.getString(R.string.close), activity.getString(R.string.close)) {}
            return
        }
        // Result is not read; OK leaves the screen through onBackPressed.
        AlertDialogManager.instance.show(DialogType.SUCCESS, activity, activity.getString(R.string.reviews_sent_success), activity.getString(R.string.ok), activity.getString(R.string.ok)){
            activity.onBackPressed()
        }
    }
}
