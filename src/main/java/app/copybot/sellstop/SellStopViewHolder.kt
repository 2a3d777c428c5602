/*
 * Drives one settings row with a market-order checkbox, an info button and two actions: sell all
 * positions and stop, or stop without selling. The checkbox image mirrors the shared isPaused flag
 * in TradingSettings. A click flips that flag, and sellAllAndStop passes its value to
 * enableHopperPanic. Each action button opens a warning dialog, and the action goes ahead only on
 * ACTION_TAPPED. It then shows a loader, calls PelmelixHopper from an IO coroutine with the
 * session hopper's id, and on Main dismisses the loader and shows a success or error top alert.
 */
package app.copybot.sellstop

import alert.AlertDialogManager
import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.account.TradingSettings
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.dialog.CopyHopperAlertDialog
import dialog.DialogResult
import dialog.DialogType
import app.ui.message.MessageType
import app.ui.alert.TopAlertManager
import com.mellavel.R
import com.google.android.material.card.MaterialCardView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper

/**
 * View references are looked up once, in init, and every later bind reuses them. Beyond these
 * references the holder keeps no state of its own.
 */
class SellStopViewHolder(var rootView: View): RecyclerView.ViewHolder(rootView) {

    lateinit var checkBox: ImageView
    lateinit var useMarketButton: ConstraintLayout
    lateinit var sellAllButton: CardView
    lateinit var stopSellButton: MaterialCardView
    lateinit var infoButton: ConstraintLayout

    /**
     * findViews must run before any bind, since all five lateinit fields are read there and
     * reading them unset throws UninitializedPropertyAccessException.
     */
    init {
        findViews()
    }

    fun findViews() {
        checkBox = rootView.findViewById(R.id.dallaBexConfigSellStopCellUseMarketOrderImage)
        useMarketButton = rootView.findViewById(R.id.dallaBexConfigSellStopCellUseMarketOrderButton)
        sellAllButton = rootView.findViewById(R.id.dallaBexConfigSellStopCellSellAllButton)
        stopSellButton = rootView.findViewById(R.id.dallaBexConfigSellStopCellStopSellingButton)
        infoButton = rootView.findViewById(R.id.dallaBexConfigSellStopCellInformationButton)
    }

    fun bindInfoButton(context: Context) {
        infoButton.setOnClickListener { onSellPosInfoClicked(context, it) }
    }

    fun bindCheckBoxClick() {
        // Passes the holder itself so the companion handler can swap this row's checkbox image.
        useMarketButton.setOnClickListener { onCheckBoxClicked(this, it) }
    }

    /**
     * Calling this again on rebind replaces each view's previous listener, so handlers do not pile
     * up.
     */
    fun bindListeners(context: Context) {
        sellAllButton.setOnClickListener { onSellAllClicked(this, context, it) }
        stopSellButton.setOnClickListener { onStopSellClicked(this, context, it) }
        bindCheckBoxClick()
        bindInfoButton(context)
    }

    fun bind(context: Context) {
        // The image is refreshed from the shared flag on every bind, so a recycled row shows the
        // current setting rather than what it last displayed.
        updateCheckBoxImage()
        bindListeners(context)
    }

    /**
     * isPaused set to true maps to the active icon and false to the inactive one. The click
     * handler in the companion uses the same mapping.
     */
    fun updateCheckBoxImage() {
        if (TradingSettings.getInstance().isPaused) {
            checkBox.setImageResource(R.drawable.ic_copy_hopper_active_checkbox_icon)
        } else {
            checkBox.setImageResource(R.drawable.ic_copy_hopper_inactive_checkbox_icon)
        }
    }

    fun confirmSellAll(context: Context) {
        val alertManager = AlertDialogManager.getInstance()
        // Any dialog result other than ACTION_TAPPED, such as Cancel, leaves everything unchanged.
        alertManager.show(
                DialogType.WARNING,
                context,
                "Are you sure you want to sell all positions and stop copy bot ?",
                "Yes",
                "Cancel",
                callback = {
                    if (it == DialogResult.ACTION_TAPPED) {
                        sellAllAndStop(context)
                    }
                })
    }

    fun confirmStopHopper(context: Context) {
        val alertManager = AlertDialogManager.getInstance()
        alertManager.show(
                DialogType.WARNING,
                context,
                "Are you sure you want to stop hopper without selling ?",
                "Yes",
                "Cancel",
                callback = {
                    if (it == DialogResult.ACTION_TAPPED) {
                        stopHopper(context)
                    }
                })
    }

    /**
     * The loader is shown on the caller's thread before the coroutine starts, so it stays up for
     * the whole request.
     */
    fun stopHopper(context: Context) {
        LoaderManager.getInstance().showLoader(context)
        CoroutineScope(Dispatchers.IO).launch {
            // The hopper is read inside the coroutine, so the session's value at that moment is
            // used, not its value when the row was bound.
            val hopper = HopperSession.getInstance().hopper
            val id = hopper?.id ?: ""
            PelmelixHopper.stopHopperWithoutSelling(id, onCompletion = { result, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    LoaderManager.getInstance().dismissLoader()
                    if (error != null) {
                        // Only the error's message text is added to the Crashlytics log, and no
                        // exception is recorded.
                        FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                        TopAlertManager.getInstance().show(MessageType.ERROR, context, context.getString(R.string.changed_couldnt_saved))
                    } else {
                        TopAlertManager.getInstance().show(MessageType.SUCCESS, context, context.getString(R.string.changes_saved))
                    }
                    LoaderManager.getInstance().dismissLoader()
                }
            })
        }
    }

    /**
     * Follows the same loader, IO call and Main alert flow as stopHopper. The difference is that
     * the current isPaused value, read when the coroutine runs, is passed along with the id.
     */
    fun sellAllAndStop(context: Context) {
        LoaderManager.getInstance().showLoader(context)
        CoroutineScope(Dispatchers.IO).launch {
            val hopper = HopperSession.getInstance().hopper
            val id = hopper?.id ?: ""
            PelmelixHopper.enableHopperPanic(id, TradingSettings.getInstance().isPaused, onCompletion = { result, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    LoaderManager.getInstance().dismissLoader()
                    if (error != null) {
                        FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                        TopAlertManager.getInstance().show(MessageType.ERROR, context, context.getString(R.string.changed_couldnt_saved))
                    } else {
                        TopAlertManager.getInstance().show(MessageType.SUCCESS, context, context.getString(R.string.changes_saved))
                    }
                    LoaderManager.getInstance().dismissLoader()
                }
            })
        }
    }

    companion object {
        /**
         * Flips the shared flag and sets the image directly instead of calling
         * updateCheckBoxImage. For example, if isPaused is true it becomes false and the inactive
         * icon is shown.
         */
        private fun onCheckBoxClicked(holder: SellStopViewHolder, view: View) {
            if (TradingSettings.getInstance().isPaused) {
                TradingSettings.getInstance().isPaused = false
                holder.checkBox.setImageResource(R.drawable.ic_copy_hopper_inactive_checkbox_icon)
            } else {
                TradingSettings.getInstance().isPaused = true
                holder.checkBox.setImageResource(R.drawable.ic_copy_hopper_active_checkbox_icon)
            }
        }

        /**
         * Shows the sell_pos_info string through the shared CopyHopperAlertDialog instance.
         */
        private fun onSellPosInfoClicked(context: Context, view: View) {
            val dialog = CopyHopperAlertDialog.getInstance()
            dialog.showDialog(context, context.getString(R.string.sell_pos_info))
        }


        /**
         * This handler and the stop handler below only forward to the holder, where confirmation
         * happens before any request is sent.
         */
        private fun onSellAllClicked(holder: SellStopViewHolder, context: Context, view: View) {
            holder.confirmSellAll(context)
        }

        private fun onStopSellClicked(holder: SellStopViewHolder, context: Context, view: View) {
            holder.confirmStopHopper(context)
        }
    }
}
