/*
 * Shows a fixed list of notification settings as a RecyclerView of section-title rows and on/off
 * switch rows, each switch row with an info icon. onCreateViewHolder picks the layout from each
 * item's viewType, but onBindViewHolder picks the behaviour only from the row's position, so the
 * list's order and length must match the thirteen-row layout it expects. Flipping a switch turns
 * the checked state into "1" or "0" and hands it, with a fixed key, to setEmailPref on the hosting
 * activity. Tapping an info icon opens an INFO dialog whose message comes from a string resource.
 */
package notifications.adapter

import alert.AlertDialogManager
import dialog.DialogType
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.recyclerview.widget.RecyclerView
import app.onboarding.model.TitleValueItem
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.notifications.PositionEditHopperNotificationActivity
import holders.EditHopperCellViewHolder
import holders.EditHopperSwitchViewHolder
import holders.EditHopperViewHolder

/**
 * The context is used to inflate rows, to look up strings, to show dialogs and as the receiver of
 * setEmailPref, so it must be the PositionEditHopperNotificationActivity itself.
 */
class NotificationsAdapter(val context: Context, val arrList: ArrayList<TitleValueItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts as the same list object as arrList, not a copy, so changes the caller makes to
     * arrList show here once the adapter is notified.
     */
    var items = arrList

    /**
     * View-type codes. Each item's `viewType` must hold one of these.
     */
    companion object {
        const val TYPE_TITLE = 1
        const val TYPE_REGULAR = 2
        const val TYPE_SWITCH = 3
    }

    /**
     * The view type is read from `viewType`. Any value other than 1, 2 or 3 falls back to the
     * regular layout.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    /**
     * Each layout is inflated with attachToRoot false because the RecyclerView attaches the row
     * itself. Each holder class is paired with its layout so that the casts in onBindViewHolder
     * find the views they expect.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_TITLE -> {
                val view = LayoutInflater.from(context).inflate(R.layout.positions_edit_hopper_title_cell_single_row, parent, false)
                EditHopperCellViewHolder(view)
            }
            TYPE_REGULAR -> {
                val view = LayoutInflater.from(context).inflate(R.layout.positions_edit_hopper_regular_cell_single_row, parent, false)
                EditHopperViewHolder(view)
            }
            TYPE_SWITCH -> {
                val view = LayoutInflater.from(context).inflate(R.layout.positions_edit_hopper_switch_cell_single_row, parent, false)
                EditHopperSwitchViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.positions_edit_hopper_regular_cell_single_row, parent, false)
                EditHopperViewHolder(view)
            }
        }
    }

    /**
     * The id is the row index, so it follows the position rather than the item's contents.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * An empty list shows no rows, and onBindViewHolder is then never called.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Binding goes by position, not by view type. Positions 0 and 9 must have `viewType` TYPE_TITLE
     * and positions 1–8 and 10–12 TYPE_SWITCH, or the holder cast throws ClassCastException.
     * Positions 13 and above bind nothing.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(position) {
            0 -> {
                val item = items[position]
                // Position 0 is the first section heading. Only the title text is set, with no
                // listeners.
                val h = holder as EditHopperCellViewHolder
                h.titleText.text = item.title
            }
            1 -> {
                val item = items[position]
                val h = holder as EditHopperSwitchViewHolder
                h.mainText.text = item.title
                // Only the exact string "1" shows the switch on. For example, "0", "true" or a
                // null value all show it off.
                h.toggle.isChecked = item.value == "1"
                // The listener is attached after isChecked is set, so showing the stored state
                // does not call setEmailPref. That holds only while the holder carries no earlier
                // listener, which onViewRecycled sees to.
                h.toggle.setOnCheckedChangeListener { compoundButton, b -> onConfigErrorChanged(compoundButton, b) }
                // setOnClickListener replaces any earlier click listener, so the info icon needs
                // no clearing on recycle.
                h.infoImage.setOnClickListener { showConfigErrorInfo(h.infoImage) }

            }
            2 -> {
                val item = items[position]
                val h = holder as EditHopperSwitchViewHolder
                h.mainText.text = item.title
                h.toggle.isChecked = item.value == "1"
                // Position 2 writes the key on_first_start and opens the first-start info.
                h.toggle.setOnCheckedChangeListener { compoundButton, b -> onFirstStartChanged(compoundButton, b) }
                h.infoImage.setOnClickListener { showFirstStartInfo(h.infoImage) }
            }
            3 -> {
                val item = items[position]
                val h = holder as EditHopperSwitchViewHolder
                h.mainText.text = item.title
                h.toggle.isChecked = item.value == "1"
                // Position 3 writes the key on_trigger.
                h.toggle.setOnCheckedChangeListener { compoundButton, b -> onTriggerChanged(compoundButton, b) }
                h.infoImage.setOnClickListener { showTriggerInfo(h.infoImage) }

            }
            4 -> {
                val item = items[position]
                val h = holder as EditHopperSwitchViewHolder
                h.mainText.text = item.title
                h.toggle.isChecked = item.value == "1"
                // Position 4 writes the key on_panic_start.
                h.toggle.setOnCheckedChangeListener { compoundButton, b -> onPanicStartChanged(compoundButton, b) }
                h.infoImage.setOnClickListener { showPanicStartInfo(h.infoImage) }
            }
            5 -> {
                val item = items[position]
                val h = holder as EditHopperSwitchViewHolder
                h.mainText.text = item.title
                h.toggle.isChecked = item.value == "1"
                // Position 5 writes the key on_panic_end, and its info icon opens the
                // notf_panic_sell_info text.
                h.toggle.setOnCheckedChangeListener { compoundButton, b -> onPanicEndChanged(compoundButton, b) }
                h.infoImage.setOnClickListener { showPanicSellInfo(h.infoImage) }
            }
            6 -> {
                val item = items[position]
                val h = holder as EditHopperSwitchViewHolder
                h.mainText.text = item.title
                h.toggle.isChecked = item.value == "1"
                // Positions 6 to 8 write order_placed, order_cancelled and trade_completed in that
                // order.
                h.toggle.setOnCheckedChangeListener { compoundButton, b -> onOrderPlacedChanged(compoundButton, b) }
                h.infoImage.setOnClickListener { showOrderPlacedInfo(h.infoImage) }

            }
            7 -> {
                val item = items[position]
                val h = holder as EditHopperSwitchViewHolder
                h.mainText.text = item.title
                h.toggle.isChecked = item.value == "1"
                h.toggle.setOnCheckedChangeListener { compoundButton, b -> onOrderCancelledChanged(compoundButton, b) }
                h.infoImage.setOnClickListener { showOrderCancelInfo(h.infoImage) }
            }
            8 -> {
                val item = items[position]
                val h = holder as EditHopperSwitchViewHolder
                h.mainText.text = item.title
                h.toggle.isChecked = item.value == "1"
                h.toggle.setOnCheckedChangeListener { compoundButton, b -> onTradeCompletedChanged(compoundButton, b) }
                h.infoImage.setOnClickListener { showTradeCompleteInfo(h.infoImage) }
            }
            // Position 9 is the second heading. It splits the switches into the 1–8 group and the
            // 10–12 group.
            9 -> {
                val item = items[position]
                val h = holder as EditHopperCellViewHolder
                h.titleText.text = item.title
            }
            10 -> {
                val item = items[position]
                val h = holder as EditHopperSwitchViewHolder
                h.mainText.text = item.title
                h.toggle.isChecked = item.value == "1"
                // Positions 10 to 12 write send_trade_email, send_trade_error_email and
                // send_cancelled_email.
                h.toggle.setOnCheckedChangeListener { compoundButton, b -> onSendTradeEmailChanged(compoundButton, b) }
                h.infoImage.setOnClickListener { showTradeInfo(h.infoImage) }
            }
            11 -> {
                val item = items[position]
                val h = holder as EditHopperSwitchViewHolder
                h.mainText.text = item.title
                h.toggle.isChecked = item.value == "1"
                h.toggle.setOnCheckedChangeListener { compoundButton, b -> onSendTradeErrorEmailChanged(compoundButton, b) }
                h.infoImage.setOnClickListener { showTradeErrorInfo(h.infoImage) }

            }
            12 -> {
                val item = items[position]
                val h = holder as EditHopperSwitchViewHolder
                h.mainText.text = item.title
                h.toggle.isChecked = item.value == "1"
                h.toggle.setOnCheckedChangeListener { compoundButton, b -> onSendCancelledEmailChanged(compoundButton, b) }
                h.infoImage.setOnClickListener { showTradeCancelledInfo(h.infoImage) }
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Only switch rows hold a listener that writes a preference, so title and regular holders
        // need nothing cleared.
        if (holder is EditHopperSwitchViewHolder) {
            // Without this, the next bind's isChecked assignment would fire the old row's listener
            // and write the new state under the old row's key. For example, a holder moved from
            // position 1 to position 2 would write config_error.
            holder.toggle.setOnCheckedChangeListener(null)
        }
    }

    /**
     * The cast throws ClassCastException if the adapter was built with any other Context, such as
     * the application context.
     */
    private fun onConfigErrorChanged(compoundButton: CompoundButton, b: Boolean) {
        // The switch state is stored as a string flag. For example, checked gives "1" and
        // unchecked gives "0".
        val activeValue = if (b) "1" else "0"
        (context as PositionEditHopperNotificationActivity).setEmailPref("config_error", activeValue)
    }

    private fun showConfigErrorInfo(view: View) {
        // The message comes from the resource for this row, and the ok string is passed twice. The
        // trailing lambda is empty, so nothing extra runs when the dialog closes.
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.notf_config_error_info), context.getString(R.string.ok), context.getString(R.string.ok)  ) {
        }
    }

    /**
     * Called from position 6. It stores the flag under order_placed.
     */
    private fun onOrderPlacedChanged(compoundButton: CompoundButton, b: Boolean) {
        val activeValue = if (b) "1" else "0"
        (context as PositionEditHopperNotificationActivity).setEmailPref("order_placed", activeValue)
    }

    private fun showOrderPlacedInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.notf_order_placed_info), context.getString(R.string.ok), context.getString(R.string.ok)  ) {
        }
    }

    /**
     * Called from position 7. It stores the flag under order_cancelled.
     */
    private fun onOrderCancelledChanged(compoundButton: CompoundButton, b: Boolean) {
        val activeValue = if (b) "1" else "0"
        (context as PositionEditHopperNotificationActivity).setEmailPref("order_cancelled", activeValue)
    }

    private fun showOrderCancelInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.notf_order_cancel_info), context.getString(R.string.ok), context.getString(R.string.ok)  ) {
        }
    }

    /**
     * Called from position 8. It stores the flag under trade_completed.
     */
    private fun onTradeCompletedChanged(compoundButton: CompoundButton, b: Boolean) {
        val activeValue = if (b) "1" else "0"
        (context as PositionEditHopperNotificationActivity).setEmailPref("trade_completed", activeValue)
    }

    private fun showTradeCompleteInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.notf_trade_complete_info), context.getString(R.string.ok), context.getString(R.string.ok)  ) {
        }
    }

    /**
     * Called from position 10. It stores the flag under send_trade_email.
     */
    private fun onSendTradeEmailChanged(compoundButton: CompoundButton, b: Boolean) {
        val activeValue = if (b) "1" else "0"
        (context as PositionEditHopperNotificationActivity).setEmailPref("send_trade_email", activeValue)
    }

    private fun showTradeInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.notf_trade_info), context.getString(R.string.ok), context.getString(R.string.ok)  ) {
        }
    }

    /**
     * Called from position 11. It stores the flag under send_trade_error_email.
     */
    private fun onSendTradeErrorEmailChanged(compoundButton: CompoundButton, b: Boolean) {
        val activeValue = if (b) "1" else "0"
        (context as PositionEditHopperNotificationActivity).setEmailPref("send_trade_error_email", activeValue)
    }

    private fun showTradeErrorInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.notf_trade_error_info), context.getString(R.string.ok), context.getString(R.string.ok)  ) {
        }
    }

    /**
     * Called from position 2. It stores the flag under on_first_start.
     */
    private fun onFirstStartChanged(compoundButton: CompoundButton, b: Boolean) {
        val activeValue = if (b) "1" else "0"
        (context as PositionEditHopperNotificationActivity).setEmailPref("on_first_start", activeValue)
    }

    /**
     * Called from position 12. It stores the flag under send_cancelled_email.
     */
    private fun onSendCancelledEmailChanged(compoundButton: CompoundButton, b: Boolean) {
        val activeValue = if (b) "1" else "0"
        (context as PositionEditHopperNotificationActivity).setEmailPref("send_cancelled_email", activeValue)
    }

    private fun showTradeCancelledInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.notf_trade_cancelled_info), context.getString(R.string.ok), context.getString(R.string.ok)  ) {
        }
    }
    /**
     * Opened by the info icon at position 2.
     */
    private fun showFirstStartInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.notf_first_start_info), context.getString(R.string.ok), context.getString(R.string.ok)  ) {
        }
    }

    /**
     * Called from position 3. It stores the flag under on_trigger.
     */
    private fun onTriggerChanged(compoundButton: CompoundButton, b: Boolean) {
        val activeValue = if (b) "1" else "0"
        (context as PositionEditHopperNotificationActivity).setEmailPref("on_trigger", activeValue)
    }

    private fun showTriggerInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.notf_trigger_info), context.getString(R.string.ok), context.getString(R.string.ok)  ) {
        }
    }

    /**
     * Called from position 4. It stores the flag under on_panic_start.
     */
    private fun onPanicStartChanged(compoundButton: CompoundButton, b: Boolean) {
        val activeValue = if (b) "1" else "0"
        (context as PositionEditHopperNotificationActivity).setEmailPref("on_panic_start", activeValue)
    }

    private fun showPanicStartInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.notf_panic_start_info), context.getString(R.string.ok), context.getString(R.string.ok)  ) {
        }
    }

    /**
     * Called from position 5. It stores the flag under on_panic_end.
     */
    private fun onPanicEndChanged(compoundButton: CompoundButton, b: Boolean) {
        val activeValue = if (b) "1" else "0"
        (context as PositionEditHopperNotificationActivity).setEmailPref("on_panic_end", activeValue)
    }

    /**
     * Opened by the info icon at position 5, next to the on_panic_end switch.
     */
    private fun showPanicSellInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.notf_panic_sell_info), context.getString(R.string.ok), context.getString(R.string.ok)  ) {
        }
    }
}
