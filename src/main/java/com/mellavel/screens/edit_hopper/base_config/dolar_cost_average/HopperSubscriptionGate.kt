/*
 * Applies a hopper lookup result to the activity. On success it sets multiplePercUnlocked from the
 * hopper's subscription, greys out the mode label when locked, and refreshes upgrade visibility.
 * On error it shows the error message in an error dialog whose result is ignored.
 */
package com.mellavel.screens.edit_hopper.base_config.dolar_cost_average

import alert.AlertDialogManager
import androidx.core.content.ContextCompat
import dialog.DialogType
import com.mellavel.BaseApplication
import com.mellavel.R
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import unnamed.Hopper

class HopperSubscriptionGate(
    private val error: HopperAPIError?,
    private val hopper: Hopper?,
    private val activity: PositionsEditHopperDollarCostAverageActivity
) {
    fun execute() {
        if (error == null) {
            // DCA mode is only enabled for these subscription plans
            val sub = hopper?.subscription?.lowercase()
            if (sub == "adventurer" || sub == "hero" || sub == "lifetime") {
                activity.multiplePercUnlocked = true
            } else {
                activity.multiplePercUnlocked = false
                activity.dcaModeValue.setTextColor(
                    ContextCompat.getColor(
                        BaseApplication.getInstance(),
                        R.color.light_gray_text_color
                    )
                )
            }
            // Runs after either branch, so visibility always reflects the flag just set.
            activity.updateUpgradeVisibility()
        } else {
            val errMessage = error!!.errMessage
            AlertDialogManager.getInstance().show(
                DialogType.ERROR,
                activity,
                (if (errMessage != null) errMessage else "")!!
            ) { IgnoreDialogResultCallback.accept(it) }
        }
    }
}
