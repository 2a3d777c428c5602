/*
 * Shows notification settings as rows with a title, an on/off switch and an info icon, and sends
 * switch changes to the NotificationSettingsViewModel. Each row's position picks both the setting
 * key it writes and the info text it shows, so the items list must be ordered to match positions 0
 * to 3. An item value of "1" shows the switch as on and any other value as off; a toggle writes
 * back "1" or "0". Listeners are attached again on every bind, and the switch listener is cleared
 * when a holder is recycled.
 */
package edithopper.notifications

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
import holders.EditHopperSwitchViewHolder
import settings.notifications.NotificationSettingsViewModel

class NotificationSwitchAdapter : RecyclerView.Adapter<EditHopperSwitchViewHolder> {

    companion object {

        /**
         * Maps the row position to its email setting key and writes "1" or "0"; for example,
         * unchecking row 2 calls updateSetting("send_cancelled_email", "0"). Positions above 3
         * match no branch and change nothing.
         */
        private fun onSwitchToggled(type: Int, adapter: NotificationSwitchAdapter, b: CompoundButton, isChecked: Boolean) {
            val enabledValue: String = if (isChecked) "1" else "0"
            when (type) {
                0 -> { adapter.viewModel.updateSetting("send_trade_email", enabledValue) }
                1 -> { adapter.viewModel.updateSetting("send_trade_error_email", enabledValue) }

                2 -> { adapter.viewModel.updateSetting("send_cancelled_email", enabledValue) }

                3 -> { adapter.viewModel.updateSetting("send_portfolio_summary_email", enabledValue) }
            }
        }

        /**
         * Picks the info string by row position, as the switch handler does; a position above 3
         * leaves the message empty and the dialog is still shown.
         */
        private fun onInfoClick(type: Int, adapter: NotificationSwitchAdapter, v: View) {
            var infoMessage: String = ""
            when (type) {
                0 -> { infoMessage = adapter.context.getString(R.string.notf_trade_info) }
                1 -> { infoMessage = adapter.context.getString(R.string.notf_trade_error_info) }

                2 -> { infoMessage = adapter.context.getString(R.string.notf_trade_cancelled_info) }

                3 -> { infoMessage = adapter.context.getString(R.string.notf_portfolio_summary_info) }
            }

            // The same ok string is passed for both button labels, and the trailing lambda is
            // empty.
            AlertDialogManager.getInstance().show(DialogType.SUCCESS, adapter.context, infoMessage,
                adapter.context.getString(R.string.ok), adapter.context.getString(R.string.ok)) {
            }
        }
    }

    val context: Context
    var items: ArrayList<TitleValueItem>
    val viewModel: NotificationSettingsViewModel

    constructor(context: Context, items: ArrayList<TitleValueItem>, viewModel: NotificationSettingsViewModel) {
        this.context = context
        this.items = items
        this.viewModel = viewModel
    }

    override fun onBindViewHolder(holder: EditHopperSwitchViewHolder, position: Int) {
        val item = items[position]

        holder.mainText.text = item.title

        // The checked state is set before this bind's listener is attached, so any listener still
        // on the switch at this point receives the change; onViewRecycled removes it from recycled
        // holders.
        holder.toggle.isChecked = (item.value == "1")

        // The position is captured at bind time, so the key written is the one for the row's
        // position when it was last bound.
        holder.toggle.setOnCheckedChangeListener { b, isChecked -> onSwitchToggled(position, this, b, isChecked) }

        holder.infoImage.setOnClickListener { v -> onInfoClick(position, this, v) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditHopperSwitchViewHolder {

        var v: View = LayoutInflater.from(context)
            .inflate(R.layout.positions_edit_hopper_switch_cell_single_row, parent, false)

        return EditHopperSwitchViewHolder(v)
    }

    override fun onViewRecycled(holder: EditHopperSwitchViewHolder) {
        super.onViewRecycled(holder)

        // Clearing the listener keeps the holder from writing the previous row's setting when its
        // switch state is set during the next bind.
        holder.toggle.setOnCheckedChangeListener(null)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Replaces the list reference rather than copying its contents, and redraws every row, which
     * also reattaches each listener with its position.
     */
    fun updateItems(newItems: ArrayList<TitleValueItem>) {
        items = newItems
        notifyDataSetChanged()
    }
}
