/*
 * Shows an editable settings list in a RecyclerView, built from a list of TitleValueItem, and
 * saves each edit with ConfigViewModel.updateSetting under a fixed string key. onCreateViewHolder
 * picks one of three cell layouts from the item's viewType. onBindViewHolder first fills the cell
 * by holder type, then wires row-specific behaviour by the row's index in the list. A tap opens an
 * info alert, a free-text number dialog, or a NumberPicker dialog whose options come from the
 * label maps held on the adapter, while a toggle writes "1" or "0" at once. After a write, the
 * touched row is refreshed through a main-thread post, and a whole new list arrives through
 * updateItems, which diffs it against the old one.
 */
package app.hopper.positions

import alert.AlertDialogManager
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.onboarding.model.TitleValueItem
import app.settings.ConfigViewModel
import dialog.DialogType
import com.mellavel.BaseApplication
import com.mellavel.R
import holders.EditHopperCellViewHolder
import holders.EditHopperSwitchViewHolder
import holders.EditHopperViewHolder

/**
 * The adapter uses context to inflate views, read strings and build dialogs. Any number or picker
 * dialog casts context to Activity to read the screen width, so opening one from any other Context
 * throws ClassCastException. items is public and is replaced by applyItemsDiff. Every bind reads
 * it by index, so the dependent rows read items[1], items[11], items[14] and items[19] when they
 * decide their enabled state.
 */
internal class HopperEditAdapter(val context: Context,
                                 var items: ArrayList<TitleValueItem>,
                                 private val viewModel: ConfigViewModel) :
        RecyclerView.Adapter<ViewHolder>() {

    /**
     * These helpers keep no state of their own. Each takes the adapter it acts on, reads strings
     * from adapter.context and writes through adapter.viewModel. That property is private, but the
     * companion can reach it because it is nested in the class.
     */
    companion object {

        /**
         * These values are matched against TitleValueItem.viewType by getItemViewType and
         * onCreateViewHolder.
         */
        const val TYPE_TITLE = 1
        const val TYPE_REGULAR = 2
        const val TYPE_SWITCH = 3

        /**
         * Each info helper in this companion shows one message as a DialogType.INFO alert through
         * AlertDialogManager. It passes the OK string twice and an empty lambda, so closing the
         * alert writes no setting and posts no refresh.
         */
        fun showResultOpenPosInfo(adapter: HopperEditAdapter, view: View) {
            AlertDialogManager.getInstance().show(DialogType.INFO, adapter.context, adapter.context.getString(R.string.result_open_pos_info), adapter.context.getString(R.string.ok), adapter.context.getString(R.string.ok), {

            })
        }

        /**
         * Row 2 uses this free-text dialog, built from the shared number-only layout. Apply writes
         * the field text under "bid_percentage" unparsed, so whatever the field holds is stored as
         * typed. Cancel only dismisses. position is the list index captured when the row was
         * bound, and it is the row that gets refreshed.
         */
        fun showPercentageBidDialog (adapter: HopperEditAdapter, position: Int,  view: View) {
            val alertDialogNumberOnly = Dialog(adapter.context)
            alertDialogNumberOnly.setContentView(R.layout.alert_dialog_number_only)
            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text = adapter.context.getString(R.string.percentage_bid)
            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text = adapter.context.getString(R.string.bid_perc)
            alertDialogNumberOnly.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint = adapter.context.getString(R.string.percentage)
            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton).setOnClickListener { alertDialogNumberOnly.dismiss() }
            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton).setOnClickListener {
                // The text is stored as typed, but an empty field is not saved. The dialog closes
                // either way.
                if (alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyTextEdit).text.toString() != "")
                    adapter.viewModel.updateSetting("bid_percentage", alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyTextEdit).text.toString())

                // The refresh is posted, so it runs as a later main-thread message rather than
                // inside the click callback. In this dialog the refresh is posted even when the
                // field was empty and nothing was saved.
                Handler(Looper.getMainLooper()).post {
                    adapter.notifyItemChanged(position)
                }

                alertDialogNumberOnly.dismiss()
            }

            val dialog = alertDialogNumberOnly
            // The width change starts from a copy of the dialog window's current attributes, so
            // every other window setting stays as the window had it.
            val lWindowParams = WindowManager.LayoutParams()
            lWindowParams.copyFrom(dialog.window?.attributes)
            // The cast in the next statement needs adapter.context to be an Activity; any other
            // Context throws ClassCastException here, before the dialog is shown.
            val displayMetrics = DisplayMetrics()
            (adapter.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
            // The width is four fifths of the display width, with the division done first in
            // integer math. For example, 1080 px gives 1080 / 5 = 216, times 4 = 864 px. A 1083 px
            // display also gives 864, because the remainder 3 is dropped before multiplying.
            lWindowParams.width = (displayMetrics.widthPixels / 5) * 4
            alertDialogNumberOnly.show()
            // In the number dialogs the attributes are assigned after show(), once the dialog
            // window is on screen.
            alertDialogNumberOnly.window?.attributes = lWindowParams
        }

        /**
         * Row 6 uses this helper for its info button.
         */
        fun showMaxOpenPositionsCoinInfo(adapter: HopperEditAdapter, view: View) {
            AlertDialogManager.getInstance().show(DialogType.INFO, adapter.context, adapter.context.getString(R.string.max_open_positions_coin_info), adapter.context.getString(R.string.ok), adapter.context.getString(R.string.ok), {

            })
        }

        /**
         * This helper uses the same message resource as showMaxOpenPositionsCoinInfo, so editing
         * that string changes the info text shown for both row 6 and row 7.
         */
        fun showMaxOpenCoinsInfo(adapter: HopperEditAdapter, view: View) {
            AlertDialogManager.getInstance().show(DialogType.INFO, adapter.context, adapter.context.getString(R.string.max_open_positions_coin_info), adapter.context.getString(R.string.ok), adapter.context.getString(R.string.ok), {

            })
        }

        /**
         * Row 21, the auto-merge toggle, uses this helper for its info button.
         */
        fun showAutoMergeInfo(adapter: HopperEditAdapter, view: View) {
            AlertDialogManager.getInstance().show(DialogType.INFO, adapter.context, adapter.context.getString(R.string.auto_merge_positions_info_text), adapter.context.getString(R.string.ok), adapter.context.getString(R.string.ok), {

            })
        }

        /**
         * Row 6 uses this number dialog, which saves under "max_open_positions". Here the refresh
         * post sits inside the non-empty check, so pressing Apply on an empty field only closes
         * the dialog and leaves the row as it was.
         */
        fun showMaxOpenPositionsDialog (adapter: HopperEditAdapter, position: Int, view: View) {
            val alertDialogNumberOnly = Dialog(adapter.context)
            alertDialogNumberOnly.setContentView(R.layout.alert_dialog_number_only)
            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text = adapter.context.getString(R.string.max_open_pos)
            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text = adapter.context.getString(R.string.max_open_pos)
            // The hint joins two strings with a leading space and a space between them, unlike the
            // single-resource hints of the percentage dialogs.
            alertDialogNumberOnly.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint = " ${adapter.context.getString(R.string.number)} ${adapter.context.getString(R.string.amount)}"

            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton).setOnClickListener {
                if (alertDialogNumberOnly.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString() != "")
                {
                    // The text is passed on as typed, with no trimming or number parsing, so a
                    // lone space counts as non-empty and is stored.
                    adapter.viewModel.updateSetting("max_open_positions", alertDialogNumberOnly.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString())

                    Handler(Looper.getMainLooper()).post {
                        adapter.notifyItemChanged(position)
                    }
                }

                alertDialogNumberOnly.dismiss()
            }
            // Cancel only dismisses; nothing is written and no refresh is posted.
            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton).setOnClickListener { alertDialogNumberOnly.dismiss() }
            val dialog = alertDialogNumberOnly
            val lWindowParams = WindowManager.LayoutParams()
            lWindowParams.copyFrom(dialog.window?.attributes)
            val displayMetrics = DisplayMetrics()
            (adapter.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
            lWindowParams.width = (displayMetrics.widthPixels / 5) * 4
            alertDialogNumberOnly.show()
            alertDialogNumberOnly.window?.attributes = lWindowParams

        }

        /**
         * Row 7 uses this number dialog, which saves the field text under
         * "max_open_positions_per_coin". Like the max open positions dialog, it refreshes the row
         * only when something was written.
         */
        fun showMaxOpenCoinsDialog (adapter: HopperEditAdapter, position: Int, view: View) {
            val alertDialogNumberOnly = Dialog(adapter.context)
            alertDialogNumberOnly.setContentView(R.layout.alert_dialog_number_only)
            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text = adapter.context.getString(R.string.max_open_coins)
            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text = adapter.context.getString(R.string.max_pos_coin)
            // The hint is the percentage placeholder string with a leading space.
            alertDialogNumberOnly.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint = " ${adapter.context.getString(R.string.perc_placeholder)}"

            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton).setOnClickListener {
                if (alertDialogNumberOnly.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString() != "")
                {
                    adapter.viewModel.updateSetting("max_open_positions_per_coin", alertDialogNumberOnly.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString())

                    Handler(Looper.getMainLooper()).post {
                        adapter.notifyItemChanged(position)
                    }
                }

                alertDialogNumberOnly.dismiss()
            }
            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton).setOnClickListener { alertDialogNumberOnly.dismiss() }
            val dialog = alertDialogNumberOnly
            val lWindowParams = WindowManager.LayoutParams()
            lWindowParams.copyFrom(dialog.window?.attributes)
            val displayMetrics = DisplayMetrics()
            (adapter.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
            lWindowParams.width = (displayMetrics.widthPixels / 5) * 4
            alertDialogNumberOnly.show()
            alertDialogNumberOnly.window?.attributes = lWindowParams
        }

        /**
         * Row 20 uses this number dialog, which writes the text under "only_when_new_range". Row
         * 20 is enabled only while items[19] is "1". The dialog reuses the bid_perc description
         * string shown by the bid percentage dialog.
         */
        fun showPercentRangeDialog (adapter: HopperEditAdapter, position: Int, view: View) {
            val alertDialogNumberOnly = Dialog(adapter.context)
            alertDialogNumberOnly.setContentView(R.layout.alert_dialog_number_only)
            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text = adapter.context.getString(R.string.percent_range)
            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text = adapter.context.getString(R.string.bid_perc)
            alertDialogNumberOnly.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint = adapter.context.getString(R.string.percentage)
            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton).setOnClickListener { alertDialogNumberOnly.dismiss() }
            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton).setOnClickListener {
                if (alertDialogNumberOnly.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString() != "") {
                    adapter.viewModel.updateSetting("only_when_new_range", alertDialogNumberOnly.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString())

                    Handler(Looper.getMainLooper()).post {
                        adapter.notifyItemChanged(position)
                    }
                }

                alertDialogNumberOnly.dismiss()
            }

            val dialog = alertDialogNumberOnly
            val lWindowParams = WindowManager.LayoutParams()
            lWindowParams.copyFrom(dialog.window?.attributes)
            val displayMetrics = DisplayMetrics()
            (adapter.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
            lWindowParams.width = (displayMetrics.widthPixels / 5) * 4
            alertDialogNumberOnly.show()
            alertDialogNumberOnly.window?.attributes = lWindowParams
        }

        /**
         * Row 19, the only-when-new toggle, uses this helper for its info button.
         */
        fun showOnlyWhenNewInfo(adapter: HopperEditAdapter, view: View) {
            AlertDialogManager.getInstance().show(DialogType.INFO, adapter.context, adapter.context.getString(R.string.only_when_new_info_text), adapter.context.getString(R.string.ok), adapter.context.getString(R.string.ok), {

            })
        }

        /**
         * Row 20's info button calls this helper, which shows the same percentage_bid_type_info
         * text as showPercentageBidTypeInfo and showBidPercentageTypeInfoDialog.
         */
        fun showBidTypeInfo(adapter: HopperEditAdapter, view: View) {
            AlertDialogManager.getInstance().show(DialogType.INFO, adapter.context, adapter.context.getString(R.string.percentage_bid_type_info), adapter.context.getString(R.string.ok), adapter.context.getString(R.string.ok), {

            })
        }

        fun showMaxOpenTimeBuyInfo(adapter: HopperEditAdapter, view: View) {
            AlertDialogManager.getInstance().show(DialogType.INFO, adapter.context, adapter.context.getString(R.string.max_open_time_buy_info), adapter.context.getString(R.string.ok), adapter.context.getString(R.string.ok), {

            })
        }

        /**
         * Row 2 uses this helper for its info button.
         */
        fun showPercentageBidTypeInfo(adapter: HopperEditAdapter, view: View) {
            AlertDialogManager.getInstance().show(DialogType.INFO, adapter.context, adapter.context.getString(R.string.percentage_bid_type_info), adapter.context.getString(R.string.ok), adapter.context.getString(R.string.ok), {

            })
        }

        /**
         * Row 3 uses this helper for its info button; the message is the same as in the two
         * helpers above.
         */
        fun showBidPercentageTypeInfoDialog(adapter: HopperEditAdapter, view: View) {
            AlertDialogManager.getInstance().show(DialogType.INFO, adapter.context, adapter.context.getString(R.string.percentage_bid_type_info), adapter.context.getString(R.string.ok), adapter.context.getString(R.string.ok), {

            })
        }

        /**
         * Row 5 uses this number dialog, which saves under "max_open_time_buy". The title,
         * description and hint are minute strings, but the number is stored as typed, with no unit
         * conversion.
         */
        fun showMaxOpenTimeBuyDialog(adapter: HopperEditAdapter, position: Int,  view: View) {
            val alertDialogNumberOnly = Dialog(adapter.context)
            alertDialogNumberOnly.setContentView(R.layout.alert_dialog_number_only)
            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text = adapter.context.getString(R.string.max_time_buy)
            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text = adapter.context.getString(R.string.minutes)
            alertDialogNumberOnly.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint = " ${adapter.context.getString(R.string.minutes_example)}"
            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton).setOnClickListener { alertDialogNumberOnly.dismiss() }
            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton).setOnClickListener {
                // As with the bid percentage, an empty field is not saved.
                if (alertDialogNumberOnly.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString() != "")
                    adapter.viewModel.updateSetting("max_open_time_buy", alertDialogNumberOnly.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString())

                // As in the bid percentage dialog, the refresh is posted whether or not anything
                // was saved.
                Handler(Looper.getMainLooper()).post {
                    adapter.notifyItemChanged(position)
                }

                alertDialogNumberOnly.dismiss()
            }

            val dialog = alertDialogNumberOnly
            val lWindowParams = WindowManager.LayoutParams()
            lWindowParams.copyFrom(dialog.window?.attributes)
            val displayMetrics = DisplayMetrics()
            (adapter.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
            lWindowParams.width = (displayMetrics.widthPixels / 5) * 4
            alertDialogNumberOnly.show()
            alertDialogNumberOnly.window?.attributes = lWindowParams
        }

        /**
         * Row 9, the one-open-order toggle, uses this helper for its info button.
         */
        fun showOneOpenBuyInfo(adapter: HopperEditAdapter, view: View) {
            AlertDialogManager.getInstance().show(DialogType.INFO, adapter.context, adapter.context.getString(R.string.only_one_open_buy_info), adapter.context.getString(R.string.ok), adapter.context.getString(R.string.ok), {

            })
        }

        /**
         * Row 11 uses this helper for its info button.
         */
        fun showOnlyBuyPositiveInfo(adapter: HopperEditAdapter, view: View) {
            AlertDialogManager.getInstance().show(DialogType.INFO, adapter.context, adapter.context.getString(R.string.only_buy_positive_info), adapter.context.getString(R.string.ok), adapter.context.getString(R.string.ok), {

            })
        }

        /**
         * Row 12, the timeframe picker row, uses this helper for its info button.
         */
        fun showPositivePairsTimeframeInfo(adapter: HopperEditAdapter, view: View) {
            AlertDialogManager.getInstance().show(DialogType.INFO, adapter.context, adapter.context.getString(R.string.positive_pairs_timeframe_info), adapter.context.getString(R.string.ok), adapter.context.getString(R.string.ok), {

            })
        }

        /**
         * Row 14, the cooldown toggle, uses this helper for its info button.
         */
        fun showEnableCooldownInfo(adapter: HopperEditAdapter, view: View) {
            AlertDialogManager.getInstance().show(DialogType.INFO, adapter.context, adapter.context.getString(R.string.enable_cooldown_info), adapter.context.getString(R.string.ok), adapter.context.getString(R.string.ok), {

            })
        }

        /**
         * Row 1, the buy order type row, calls this helper from its info button.
         */
        fun showSellOrderTypeInfo(adapter: HopperEditAdapter, view: View) {
            AlertDialogManager.getInstance().show(DialogType.INFO, adapter.context, adapter.context.getString(R.string.sell_settings_order_type_info), adapter.context.getString(R.string.ok), adapter.context.getString(R.string.ok), {

            })
        }

        fun showCooldownWhenInfo(adapter: HopperEditAdapter, view: View) {
            AlertDialogManager.getInstance().show(DialogType.INFO, adapter.context, adapter.context.getString(R.string.cooldown_when_info), adapter.context.getString(R.string.ok), adapter.context.getString(R.string.ok), {

            })
        }

        /**
         * showCooldownPeriodHelp and showCooldownPeriodInfo show the same cooldown_period_info
         * text; row 16 uses this one and row 17 the other.
         */
        fun showCooldownPeriodHelp(adapter: HopperEditAdapter, view: View) {
            AlertDialogManager.getInstance().show(DialogType.INFO, adapter.context, adapter.context.getString(R.string.cooldown_period_info), adapter.context.getString(R.string.ok), adapter.context.getString(R.string.ok), {

            })
        }

        fun showCooldownPeriodInfo(adapter: HopperEditAdapter, view: View) {
            AlertDialogManager.getInstance().show(DialogType.INFO, adapter.context, adapter.context.getString(R.string.cooldown_period_info), adapter.context.getString(R.string.ok), adapter.context.getString(R.string.ok), {

            })
        }

        /**
         * Row 17 uses this number dialog, which saves under "cooldown_count". Its description is
         * set to an empty string, and its hint is a literal string rather than a resource. Like
         * the other dialogs that refresh only on a write, an empty Apply just closes it.
         */
        fun showCooldownPeriodDialog(adapter: HopperEditAdapter, position: Int,  view: View) {
            val alertDialogNumberOnly = Dialog(adapter.context)
            alertDialogNumberOnly.setContentView(R.layout.alert_dialog_number_only)
            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text = adapter.context.getString(R.string.cooldown_period)
            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text = ""
            alertDialogNumberOnly.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint = "Enter cooldown time period "
            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton).setOnClickListener {
                if (alertDialogNumberOnly.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString() != "") {
                    adapter.viewModel.updateSetting("cooldown_count", alertDialogNumberOnly.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString())

                    Handler(Looper.getMainLooper()).post {
                        adapter.notifyItemChanged(position)
                    }
                }

                alertDialogNumberOnly.dismiss()
            }
            alertDialogNumberOnly.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton).setOnClickListener { alertDialogNumberOnly.dismiss() }
            val dialog = alertDialogNumberOnly
            val lWindowParams = WindowManager.LayoutParams()
            lWindowParams.copyFrom(dialog.window?.attributes)
            val displayMetrics = DisplayMetrics()
            (adapter.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
            lWindowParams.width = (displayMetrics.widthPixels / 5) * 4
            alertDialogNumberOnly.show()
            alertDialogNumberOnly.window?.attributes = lWindowParams
        }

        /**
         * This is the toggle handler for row 9. It maps the new checked state to "1" or "0",
         * writes "one_open_order" and posts a refresh of that row. The refresh binds the row
         * again, and the bind clears this listener before setting isChecked, so that pass does not
         * call back in here.
         */
        fun onOneOpenOrderChanged(adapter: HopperEditAdapter, position: Int, button: CompoundButton, isChecked: Boolean) {
            val value = if (isChecked) "1" else "0"
            adapter.viewModel.updateSetting("one_open_order", value)
            Handler(Looper.getMainLooper()).post {
                adapter.notifyItemChanged(position)
            }
        }

        /**
         * This is the toggle handler for row 11, saving "only_when_positive". Row 12 reads
         * items[11] to decide whether it is enabled, but this posts a refresh only for row 11. Row
         * 12's greyed state therefore changes only when row 12 itself is bound again.
         */
        fun onOnlyWhenPositiveChanged(adapter: HopperEditAdapter, position: Int, button: CompoundButton, isChecked: Boolean) {
            val value = if (isChecked) "1" else "0"
            adapter.viewModel.updateSetting("only_when_positive", value)
            Handler(Looper.getMainLooper()).post {
                adapter.notifyItemChanged(position)
            }
        }

        /**
         * This handler takes the checked state from viewHolder.toggle rather than the isChecked
         * argument. The listener is attached to that same toggle, so both hold the same value
         * while it runs. It writes "cooldown" for row 14, whose value rows 15, 16 and 17 read when
         * they are bound.
         */
        fun onCooldownChanged(adapter: HopperEditAdapter, viewHolder: EditHopperSwitchViewHolder, position: Int, button: CompoundButton, isChecked: Boolean) {
            adapter.viewModel.updateSetting("cooldown", if (viewHolder.toggle.isChecked) "1" else "0")
            Handler(Looper.getMainLooper()).post {
                adapter.notifyItemChanged(position)
            }
        }

        /**
         * This is the toggle handler for row 19, writing "only_when_new"; row 20's enabled state
         * follows this value the next time row 20 is bound.
         */
        fun onOnlyWhenNewChanged(adapter: HopperEditAdapter, viewHolder: EditHopperSwitchViewHolder, position: Int, button: CompoundButton, isChecked: Boolean) {
            adapter.viewModel.updateSetting("only_when_new", if (viewHolder.toggle.isChecked) "1" else "0")
            Handler(Looper.getMainLooper()).post {
                adapter.notifyItemChanged(position)
            }
        }

        /**
         * This is the toggle handler for row 21, writing "auto_merge_positions"; no other row
         * reads items[21].
         */
        fun onAutoMergeChanged(adapter: HopperEditAdapter, viewHolder: EditHopperSwitchViewHolder, position: Int, button: CompoundButton, isChecked: Boolean) {
            adapter.viewModel.updateSetting("auto_merge_positions", if (viewHolder.toggle.isChecked) "1" else "0")
            Handler(Looper.getMainLooper()).post {
                adapter.notifyItemChanged(position)
            }
        }

        /**
         * This replaces the list and tells the RecyclerView what changed. A copy of the current
         * list is taken first, so the comparison still has the old contents after adapter.items
         * points at the new list.
         */
        fun applyItemsDiff(adapter: HopperEditAdapter, newItems: ArrayList<TitleValueItem>) {
            val oldItems = ArrayList(adapter.items)
            // items must already hold the new list before any notify call, because the
            // RecyclerView then reads getItemCount and binds rows from items.
            adapter.items = newItems
            // Empty lists take a short path. Going from empty to 22 items sends
            // notifyItemRangeInserted(0, 22), and going from 22 items to empty sends
            // notifyItemRangeRemoved(0, 22); neither runs a diff.
            if (oldItems.isEmpty()) {
                adapter.notifyItemRangeInserted(0, newItems.size)
                return
            }
            if (newItems.isEmpty()) {
                adapter.notifyItemRangeRemoved(0, oldItems.size)
                return
            }

            // ItemDiffCallback decides which old and new items match. calculateDiff runs on the
            // calling thread, which is the main thread when the call comes through updateItems.
            // dispatchUpdatesTo then sends the resulting notifications to the adapter.
            val ucb = ItemDiffCallback(oldItems, newItems)
            val result = DiffUtil.calculateDiff(
                    ucb
            )
            result.dispatchUpdatesTo(adapter)
        }
    }

    /**
     * This picker serves row 1 and lists the entries of buyOrderTypes. Picker index i stands for
     * the i-th key, and the i-th label sits beside it, because mutableMapOf keeps insertion order
     * for both keys and values. Apply stores the key, so picking the second label saves "market".
     */
    fun showBuyOrderTypePicker(adapter: HopperEditAdapter, position: Int, view: View) {
        val pickerDialog = Dialog(adapter.context)
        pickerDialog.setContentView(R.layout.number_picker_dialog)
        val picker = pickerDialog.findViewById<NumberPicker>(R.id.alertNumberPicker)
        // The range is fixed at 0 to 1, which matches the two entries buyOrderTypes is built with.
        // displayedValues must hold at least that many labels.
        picker.minValue = 0
        picker.maxValue = 1
        picker.displayedValues = adapter.buyOrderTypes.values.toTypedArray<String>()
        // The current value is preselected: "limit" gives index 0 and "market" gives 1. Any other
        // value, including an empty one, gives -1 from indexOf, which is raised to 0.
        picker.value = adapter.buyOrderTypes.keys.indexOf(adapter.items[position].value).coerceAtLeast(0)
        // This keeps the picker's inner edit field from taking focus, so a value is chosen by
        // scrolling rather than by typing.
        picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        val dialog = pickerDialog
        val lWindowParams = WindowManager.LayoutParams()
        lWindowParams.copyFrom(dialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (adapter.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        lWindowParams.width = (displayMetrics.widthPixels / 5) * 4
        // Unlike the number dialogs, the picker dialogs assign their window attributes before
        // show().
        pickerDialog.window?.attributes = lWindowParams
        pickerDialog.findViewById<TextView>(R.id.numberPickerApplyButton).setOnClickListener {
            // picker.value stays within 0 to 1, so elementAt always finds a key. A refresh is
            // posted for the bound row after the write.
            adapter.viewModel.updateSetting("buy_order_type", adapter.buyOrderTypes.keys.elementAt(picker.value))
            Handler(Looper.getMainLooper()).post {
                adapter.notifyItemChanged(position)
            }
            pickerDialog.dismiss()
        }
        pickerDialog.findViewById<TextView>(R.id.numberPickerCancelButton).setOnClickListener { pickerDialog.dismiss() }
        pickerDialog.show()
    }

    /**
     * This picker serves row 3 and uses the same pattern as the buy order type picker, over
     * bidPercentageTypes, saving "lower" or "higher" under "bid_percentage_type".
     */
    fun showBidPercentageTypePicker(adapter: HopperEditAdapter, position: Int, view: View) {
        val pickerDialog = Dialog(adapter.context)
        pickerDialog.setContentView(R.layout.number_picker_dialog)
        val picker = pickerDialog.findViewById<NumberPicker>(R.id.alertNumberPicker)
        picker.minValue = 0
        // The range is fixed at two entries, matching the lower and higher keys.
        picker.maxValue = 1
        picker.displayedValues = adapter.bidPercentageTypes.values.toTypedArray<String>()
        // A stored "higher" selects index 1; an unknown value falls back to 0, which is "lower".
        picker.value = adapter.bidPercentageTypes.keys.indexOf(adapter.items[position].value).coerceAtLeast(0)
        picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        val dialog = pickerDialog
        val lWindowParams = WindowManager.LayoutParams()
        lWindowParams.copyFrom(dialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (adapter.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        lWindowParams.width = (displayMetrics.widthPixels / 5) * 4
        pickerDialog.window?.attributes = lWindowParams
        pickerDialog.findViewById<TextView>(R.id.numberPickerApplyButton).setOnClickListener {
            // Stores the key of the selected type, not its displayed label
            adapter.viewModel.updateSetting("bid_percentage_type", adapter.bidPercentageTypes.keys.elementAt(picker.value))
            Handler(Looper.getMainLooper()).post {
                adapter.notifyItemChanged(position)
            }
            pickerDialog.dismiss()
        }
        pickerDialog.findViewById<TextView>(R.id.numberPickerCancelButton).setOnClickListener { pickerDialog.dismiss() }
        pickerDialog.show()
    }

    /**
     * This picker serves row 12. Its range is sized from positiveTimeframes, so 38 entries give
     * maxValue 37. Apply saves the minute count as text, so picking the "1,5 hours" label stores
     * "90".
     */
    fun showPositiveTimeframePicker(adapter: HopperEditAdapter, position: Int, view: View) {
        val pickerDialog = Dialog(adapter.context)
        pickerDialog.setContentView(R.layout.number_picker_dialog)
        val picker = pickerDialog.findViewById<NumberPicker>(R.id.alertNumberPicker)
        picker.minValue = 0
        picker.maxValue = adapter.positiveTimeframes.keys.size - 1
        picker.displayedValues = adapter.positiveTimeframes.values.toTypedArray<String>()
        // A stored "90" sits at index 14, after the 14 entries from "1" to "60". A value that is
        // not a key, such as "7", falls back to index 0, the "1" entry.
        picker.value = adapter.positiveTimeframes.keys.indexOf(adapter.items[position].value).coerceAtLeast(0)
        picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        val dialog = pickerDialog
        val lWindowParams = WindowManager.LayoutParams()
        lWindowParams.copyFrom(dialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (adapter.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        lWindowParams.width = (displayMetrics.widthPixels / 5) * 4
        pickerDialog.window?.attributes = lWindowParams
        pickerDialog.findViewById<TextView>(R.id.numberPickerApplyButton).setOnClickListener {
            adapter.viewModel.updateSetting("only_when_positive_time", adapter.positiveTimeframes.keys.elementAt(picker.value))
            Handler(Looper.getMainLooper()).post {
                adapter.notifyItemChanged(position)
            }
            pickerDialog.dismiss()
        }
        pickerDialog.findViewById<TextView>(R.id.numberPickerCancelButton).setOnClickListener { pickerDialog.dismiss() }
        pickerDialog.show()
    }

    /**
     * This picker serves row 15 and chooses among the three cooldownWhenOptions keys, "both",
     * "sells" and "buys", saving the key under "cooldown_when".
     */
    fun showCooldownWhenPicker(adapter: HopperEditAdapter, position: Int, view: View) {
        val pickerDialog = Dialog(adapter.context)
        pickerDialog.setContentView(R.layout.number_picker_dialog)
        val picker = pickerDialog.findViewById<NumberPicker>(R.id.alertNumberPicker)
        picker.minValue = 0
        picker.maxValue = adapter.cooldownWhenOptions.keys.size - 1
        picker.displayedValues = adapter.cooldownWhenOptions.values.toTypedArray<String>()
        // With no matching value, index 0 is selected, which is the "both" entry.
        picker.value = adapter.cooldownWhenOptions.keys.indexOf(adapter.items[position].value).coerceAtLeast(0)
        picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        val dialog = pickerDialog
        val lWindowParams = WindowManager.LayoutParams()
        lWindowParams.copyFrom(dialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (adapter.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        lWindowParams.width = (displayMetrics.widthPixels / 5) * 4
        pickerDialog.window?.attributes = lWindowParams
        pickerDialog.findViewById<TextView>(R.id.numberPickerApplyButton).setOnClickListener {
            adapter.viewModel.updateSetting("cooldown_when", adapter.cooldownWhenOptions.keys.elementAt(picker.value))
            Handler(Looper.getMainLooper()).post {
                adapter.notifyItemChanged(position)
            }
            pickerDialog.dismiss()
        }
        pickerDialog.findViewById<TextView>(R.id.numberPickerCancelButton).setOnClickListener { pickerDialog.dismiss() }
        pickerDialog.show()
    }

    /**
     * This picker serves row 16 and chooses a cooldown unit key, "minutes", "hours" or "days",
     * saving it under "cooldown_val". Row 16's bind shows item.value directly instead of looking
     * up its label, so that row displays the stored key.
     */
    fun showCooldownValuePicker(adapter: HopperEditAdapter, position: Int, view: View) {
        val pickerDialog = Dialog(adapter.context)
        pickerDialog.setContentView(R.layout.number_picker_dialog)
        val picker = pickerDialog.findViewById<NumberPicker>(R.id.alertNumberPicker)
        picker.minValue = 0
        picker.maxValue = adapter.cooldownUnits.keys.size - 1
        picker.displayedValues = adapter.cooldownUnits.values.toTypedArray<String>()
        picker.value = adapter.cooldownUnits.keys.indexOf(adapter.items[position].value).coerceAtLeast(0)
        picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        val dialog = pickerDialog
        val lWindowParams = WindowManager.LayoutParams()
        lWindowParams.copyFrom(dialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (adapter.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        lWindowParams.width = (displayMetrics.widthPixels / 5) * 4
        pickerDialog.window?.attributes = lWindowParams
        pickerDialog.findViewById<TextView>(R.id.numberPickerApplyButton).setOnClickListener {
            adapter.viewModel.updateSetting("cooldown_val", adapter.cooldownUnits.keys.elementAt(picker.value))
            Handler(Looper.getMainLooper()).post {
                adapter.notifyItemChanged(position)
            }
            pickerDialog.dismiss()
        }
        pickerDialog.findViewById<TextView>(R.id.numberPickerCancelButton).setOnClickListener { pickerDialog.dismiss() }
        pickerDialog.show()
    }

    /**
     * These label maps are keyed by the value stored for each setting, and each is built once at
     * construction from the context's strings. The pickers read keys and labels by position, and
     * several bind cases look up a row's label by matching item.value against the keys. Changing
     * an entry here changes both the picker options and the shown labels.
     */
    val buyOrderTypes: MutableMap<String, String> = mutableMapOf(Pair("limit", context.getString(R.string.limit)), Pair("market", context.getString(R.string.market)))
    val cooldownUnits: MutableMap<String, String> = mutableMapOf(Pair("minutes",context.getString(R.string.minutes)),Pair("hours",context.getString(R.string.hours)), Pair("days",context.getString(R.string.days)))
    val cooldownWhenOptions: MutableMap<String, String> = mutableMapOf(Pair("both",context.getString(R.string.after_buy_sells)),Pair("sells",context.getString(R.string.after_sells)), Pair("buys",context.getString(R.string.after_buys)))
    val bidPercentageTypes: MutableMap<String, String> = mutableMapOf(Pair("lower",context.getString(R.string.lower)), Pair("higher",context.getString(R.string.higher)))
    /**
     * The keys are minute counts as text, from "1" to "1440", and the labels group them as
     * minutes, hours and one day, 38 entries in all. The key order sets both the picker order and
     * the index a stored value maps to.
     */
    val positiveTimeframes: MutableMap<String, String> = mutableMapOf(Pair("1","1 ${context.getString(R.string.minute)}"), Pair("2","2 ${context.getString(R.string.minutes)}"),
            Pair("3","3 ${context.getString(R.string.minutes)}"), Pair("4","4 ${context.getString(R.string.minutes)}"), Pair("5","5 ${context.getString(R.string.minutes)}"), Pair("10","10 ${context.getString(R.string.minutes)}"),
            Pair("15","15 ${context.getString(R.string.minutes)}"), Pair("20","20 ${context.getString(R.string.minutes)}"), Pair("25","25 ${context.getString(R.string.minutes)}"), Pair("30","30 ${context.getString(R.string.minutes)}"), Pair("40","40 ${context.getString(R.string.minutes)}"), Pair("45","45 ${context.getString(R.string.minutes)}"), Pair("50","50 ${context.getString(R.string.minutes)}"), Pair("60","1 ${context.getString(R.string.hour)}"),
            Pair("90","1,5 ${context.getString(R.string.hours)}"), Pair("120","2 ${context.getString(R.string.hours)}"), Pair("180","3 ${context.getString(R.string.hours)}"), Pair("240","4 ${context.getString(R.string.hours)}"), Pair("300","5 ${context.getString(R.string.hours)}"), Pair("360","6 ${context.getString(R.string.hours)}"),
            Pair("420","7 ${context.getString(R.string.hours)}"), Pair("480","8 ${context.getString(R.string.hours)}"), Pair("540","9 ${context.getString(R.string.hours)}"), Pair("600","10 ${context.getString(R.string.hours)}"), Pair("660","11 ${context.getString(R.string.hours)}"), Pair("720","12 ${context.getString(R.string.hours)}"),
            Pair("780","13 ${context.getString(R.string.hours)}"), Pair("840","14 ${context.getString(R.string.hours)}"), Pair("900","15 ${context.getString(R.string.hours)}"), Pair("960","16 ${context.getString(R.string.hours)}"), Pair("1020","17 ${context.getString(R.string.hours)}"), Pair("1080","18 ${context.getString(R.string.hours)}"),
            Pair("1140","19 ${context.getString(R.string.hours)}"), Pair("1200","20 ${context.getString(R.string.hours)}"), Pair("1260","21 ${context.getString(R.string.hours)}"), Pair("1320","22 ${context.getString(R.string.hours)}"), Pair("1380","23 ${context.getString(R.string.hours)}"), Pair("1440","1 ${context.getString(R.string.day)}"))


    override fun getItemCount(): Int {
        return items.size
    }
    override fun getItemViewType(position: Int): Int {
        // The item's viewType must be one of TYPE_TITLE,
        // TYPE_REGULAR or TYPE_SWITCH. Any other value is built as a regular cell.
        return items[position].viewType
    }

    /**
     * Binding runs in two passes. The first pass, by holder type, sets the title and a default
     * value, colour and enabled state. The second pass, by position, overrides those and attaches
     * the listeners. The first pass resets the colour to white and enables the row, so a recycled
     * holder from a greyed-out row does not carry that state into a row with no case.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // This holds the label found by the lookup loops below. If no key equals item.value it
        // stays empty, and the cell then shows nothing instead of the dash set in the first pass.
        var text = ""
        if (holder is EditHopperCellViewHolder) {
            holder.titleText.text = item.title
        } else if(holder is EditHopperViewHolder){
            holder.mainText.text = item.title
            // An empty value is shown as "-"; any other value is shown as stored until a case
            // replaces it.
            holder.valueText.text = if(item.value != "") item.value else "-"
            holder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.white))
            holder.itemView.isEnabled = true
        } else if (holder is EditHopperSwitchViewHolder) {
            holder.mainText.text = item.title
            // The listener is detached before isChecked is set so that a recycled holder's old
            // listener, which captured another position, cannot fire and write that row's setting.
            holder.toggle.setOnCheckedChangeListener(null)
            holder.toggle.isChecked = item.value == "1"
        }
        // Each row is configured by its fixed position in the list
        when (position) {
            // Rows are bound by list index, not by item content, so the items list must keep this
            // exact order. Each case casts the holder, so the item at that index must carry the
            // matching viewType, or the cast throws ClassCastException. Indices
            // without a case, such as 0, 4, 10, 13 and 18, get only the generic binding above.
            1 -> {
                // Row 1 holds the buy order type key, and the shown label comes from
                // buyOrderTypes. For example, "market" shows the market string, and any unlisted
                // value shows an empty cell.
                holder as EditHopperViewHolder
                for (buyType in buyOrderTypes.keys) {
                    if (buyType == item.value) {
                        text = buyOrderTypes[buyType] ?: "-"
                    }
                }
                holder.valueText.text = text
                // The listener captures position at bind time. The picker later reads
                // items[position] to preselect, and it refreshes that same index after Apply.
                holder.itemView.setOnClickListener { showBuyOrderTypePicker(this@HopperEditAdapter, position, it) }
                holder.infoImage.setOnClickListener { showSellOrderTypeInfo(this@HopperEditAdapter, it) }
            }
            2 -> {
                holder as EditHopperViewHolder
                holder.secondaryIcon.visibility = View.VISIBLE
                // Rows 2 and 3 are active only while items[1] is "limit", compared after
                // lowercasing, so "LIMIT" also enables them. A disabled itemView does not deliver
                // its click listener, so the dialog cannot open.
                if (items[1].value.lowercase() == "limit") {
                    holder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.white))
                    holder.itemView.isEnabled = true
                } else {
                    holder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.light_gray))
                    holder.itemView.isEnabled = false
                }
                // The listener is attached even while the row is disabled, so a later bind that
                // re-enables the row needs no extra wiring.
                holder.itemView.setOnClickListener { showPercentageBidDialog(this@HopperEditAdapter, position, it) }
                holder.infoImage.setOnClickListener { showPercentageBidTypeInfo(this@HopperEditAdapter, it) }
            }
            3 -> {
                holder as EditHopperViewHolder
                for (bidType in bidPercentageTypes.keys){
                    if (bidType == item.value) {
                        text = bidPercentageTypes[bidType] ?: "-"
                    }
                }
                holder.valueText.text = text
                holder.secondaryIcon.visibility = View.VISIBLE
                if (items[1].value.lowercase() == "limit") {
                    holder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.white))
                    holder.itemView.isEnabled = true
                } else {
                    holder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.light_gray))
                    holder.itemView.isEnabled = false
                }
                holder.itemView.setOnClickListener { showBidPercentageTypePicker(this@HopperEditAdapter, position, it) }
                holder.infoImage.setOnClickListener { showBidPercentageTypeInfoDialog(this@HopperEditAdapter, it) }
            }
            // Rows 5, 6 and 7 keep the raw value from the first pass and differ only in the dialog
            // and info helper they open.
            5 -> {
                holder as EditHopperViewHolder
                holder.secondaryIcon.visibility = View.VISIBLE
                holder.itemView.setOnClickListener { showMaxOpenTimeBuyDialog(this@HopperEditAdapter, position, it) }
                holder.infoImage.setOnClickListener { showMaxOpenTimeBuyInfo(this@HopperEditAdapter, it) }
            }
            6 -> {
                holder as EditHopperViewHolder
                holder.secondaryIcon.visibility = View.VISIBLE
                holder.itemView.setOnClickListener { showMaxOpenPositionsDialog(this@HopperEditAdapter, position, it) }
                holder.infoImage.setOnClickListener { showMaxOpenPositionsCoinInfo(this@HopperEditAdapter, it) }
            }
            7 -> {
                holder as EditHopperViewHolder
                holder.secondaryIcon.visibility = View.VISIBLE
                holder.itemView.setOnClickListener { showMaxOpenCoinsDialog(this@HopperEditAdapter, position, it) }
                holder.infoImage.setOnClickListener { showMaxOpenCoinsInfo(this@HopperEditAdapter, it) }
            }
            // Row 8 only displays its value. Its click listener is removed and its secondary icon
            // hidden, leaving the info button as the row's only action.
            8 -> {
                holder as EditHopperViewHolder
                holder.secondaryIcon.visibility = View.GONE
                holder.itemView.setOnClickListener(null)
                holder.infoImage.setOnClickListener { showResultOpenPosInfo(this@HopperEditAdapter, it) }
            }
            9 -> {
                holder as EditHopperSwitchViewHolder
                // The first pass already set isChecked while the listener was null, and the
                // listener is still null here, so setting it again fires no handler. The real
                // handler is attached only after this line.
                holder.toggle.isChecked = item.value == "1"
                holder.toggle.setOnCheckedChangeListener { button, isChecked -> onOneOpenOrderChanged(this@HopperEditAdapter, position, button, isChecked) }
                holder.infoImage.setOnClickListener { showOneOpenBuyInfo(this@HopperEditAdapter, it) }
            }
            11 -> {
                holder as EditHopperSwitchViewHolder
                holder.toggle.isChecked = item.value == "1"
                holder.toggle.setOnCheckedChangeListener { button, isChecked -> onOnlyWhenPositiveChanged(this@HopperEditAdapter, position, button, isChecked) }
                holder.infoImage.setOnClickListener { showOnlyBuyPositiveInfo(this@HopperEditAdapter, it) }
            }
            12 -> {
                holder as EditHopperViewHolder
                holder.secondaryIcon.visibility = View.VISIBLE
                for (timeframe in positiveTimeframes.keys){
                    if (timeframe == item.value) {
                        text = positiveTimeframes[timeframe] ?: "-"
                    }
                }
                holder.valueText.text = text
                // Row 12 follows the toggle at items[11]: exactly "1" enables it, and any other
                // value, including an empty one, greys it out and disables the tap.
                if (items[11].value == "1") {
                    holder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.white))
                    holder.itemView.isEnabled = true
                } else {
                    holder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.light_gray))
                    holder.itemView.isEnabled = false
                }
                holder.itemView.setOnClickListener { showPositiveTimeframePicker(this@HopperEditAdapter, position, it) }
                holder.infoImage.setOnClickListener { showPositivePairsTimeframeInfo(this@HopperEditAdapter, it) }
            }
            14 -> {
                holder as EditHopperSwitchViewHolder
                holder.toggle.isChecked = item.value == "1"
                // The holder is passed along so the handler can read the toggle's state from it.
                holder.toggle.setOnCheckedChangeListener { button, isChecked -> onCooldownChanged(this@HopperEditAdapter, holder, position, button, isChecked) }
                holder.infoImage.setOnClickListener { showEnableCooldownInfo(this@HopperEditAdapter, it) }
            }
            15 -> {
                holder as EditHopperViewHolder
                holder.secondaryIcon.visibility = View.VISIBLE
                for (option in cooldownWhenOptions.keys){
                    if (option == item.value) {
                        text = cooldownWhenOptions[option] ?: "-"
                    }
                }
                holder.valueText.text = text
                // Rows 15, 16 and 17 all follow the cooldown toggle at items[14], enabled only
                // while it is exactly "1".
                if (items[14].value == "1") {
                    holder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.white))
                    holder.itemView.isEnabled = true
                } else {
                    holder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.light_gray))
                    holder.itemView.isEnabled = false
                }
                holder.itemView.setOnClickListener { showCooldownWhenPicker(this@HopperEditAdapter, position, it) }
                holder.infoImage.setOnClickListener { showCooldownWhenInfo(this@HopperEditAdapter, it) }
            }
            16 -> {
                holder as EditHopperViewHolder
                // This shows the stored unit key itself, such as "hours", rather than its label
                // from cooldownUnits.
                holder.valueText.text = item.value
                holder.secondaryIcon.visibility = View.VISIBLE
                if (items[14].value == "1") {
                    holder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.white))
                    holder.itemView.isEnabled = true
                } else {
                    holder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.light_gray))
                    holder.itemView.isEnabled = false
                }
                holder.itemView.setOnClickListener { showCooldownValuePicker(this@HopperEditAdapter, position, it) }
                holder.infoImage.setOnClickListener { showCooldownPeriodHelp(this@HopperEditAdapter, it) }
            }
            17 -> {
                holder as EditHopperViewHolder
                holder.secondaryIcon.visibility = View.VISIBLE
                if (items[14].value == "1") {
                    holder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.white))
                    holder.itemView.isEnabled = true
                } else {
                    holder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.light_gray))
                    holder.itemView.isEnabled = false
                }
                holder.itemView.setOnClickListener { showCooldownPeriodDialog(this@HopperEditAdapter, position, it) }
                holder.infoImage.setOnClickListener { showCooldownPeriodInfo(this@HopperEditAdapter, it) }
            }
            19 -> {
                holder as EditHopperSwitchViewHolder
                holder.toggle.isChecked = item.value == "1"
                holder.toggle.setOnCheckedChangeListener { button, isChecked -> onOnlyWhenNewChanged(this@HopperEditAdapter, holder, position, button, isChecked) }
                holder.infoImage.setOnClickListener { showOnlyWhenNewInfo(this@HopperEditAdapter, it) }
            }
            20 -> {
                holder as EditHopperViewHolder
                holder.secondaryIcon.visibility = View.VISIBLE
                // Row 20 follows the toggle at items[19] and is enabled only when that value is
                // "1".
                if (items[19].value.lowercase() == "1") {
                    holder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.white))
                    holder.itemView.isEnabled = true
                } else {
                    holder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.light_gray))
                    holder.itemView.isEnabled = false
                }
                holder.itemView.setOnClickListener { showPercentRangeDialog(this@HopperEditAdapter, position, it) }
                holder.infoImage.setOnClickListener { showBidTypeInfo(this@HopperEditAdapter, it) }
            }
            21 -> {
                holder as EditHopperSwitchViewHolder
                holder.toggle.isChecked = item.value == "1"
                // Row 21 is the last row with a case; any index after it gets only the first-pass
                // binding.
                holder.toggle.setOnCheckedChangeListener { button, isChecked -> onAutoMergeChanged(this@HopperEditAdapter, holder, position, button, isChecked) }
                holder.infoImage.setOnClickListener { showAutoMergeInfo(this@HopperEditAdapter, it) }
            }
        }
    }

    /**
     * The layout and holder class are chosen by viewType. Inflation passes false for attaching to
     * parent, because the RecyclerView adds the view itself. A viewType other than the three
     * constants gets the regular cell.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == TYPE_TITLE) {
            val view = LayoutInflater.from(context).inflate(R.layout.positions_edit_hopper_title_cell_single_row, parent, false)
            EditHopperCellViewHolder(view)
        }
        else if (viewType == TYPE_REGULAR) {
            val view = LayoutInflater.from(context).inflate(R.layout.positions_edit_hopper_regular_cell_single_row, parent, false)
            EditHopperViewHolder(view)
        }
        else if (viewType == TYPE_SWITCH) {
            val view = LayoutInflater.from(context).inflate(R.layout.positions_edit_hopper_switch_cell_single_row, parent, false)
            EditHopperSwitchViewHolder(view)
        } else {
            // Fallback if unknown view type
            val view = LayoutInflater.from(context).inflate(R.layout.positions_edit_hopper_regular_cell_single_row, parent, false)
            EditHopperViewHolder(view)
        }
    }

    /**
     * This can be called from any thread: the post moves both the swap of items and the diff onto
     * the main thread, where the adapter's list and notifications are changed. Posts to the same
     * Handler run in the order they were posted, so successive updates apply in sequence.
     */
    internal fun updateItems(newItems: ArrayList<TitleValueItem>) {
        Handler(Looper.getMainLooper()).post {
            applyItemsDiff(this@HopperEditAdapter, newItems)
        }
    }
}
