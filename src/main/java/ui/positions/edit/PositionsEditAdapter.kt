/*
 * Shows the settings list for closing positions automatically, made from TitleValueItem entries
 * drawn as title, regular or switch cells. Binding fills each cell by its holder class, then wires
 * position 0 as the on/off switch and position 1 as the delay row. Their listeners call helpers in
 * the companion object, which cast the context to PositionsEditHopperAutoCloseActivity and send
 * changes through updateSetting. The delay is stored as a key of timeOptions, displayed as that
 * key's label and chosen in a NumberPicker dialog. The list must therefore hold the switch at
 * index 0 and the delay row at index 1.
 */
package ui.positions.edit

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.NumberPicker
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.onboarding.model.TitleValueItem
import alert.AlertDialogManager
import dialog.DialogType
import holders.EditHopperCellViewHolder
import holders.EditHopperSwitchViewHolder
import holders.EditHopperViewHolder
import com.mellavel.BaseApplication
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.auto_close.PositionsEditHopperAutoCloseActivity

class PositionsEditAdapter(
    val context: Context,
    val items: ArrayList<TitleValueItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Maps stored setting values to picker labels. mutableMapOf keeps insertion order, so picker
     * index i matches both keys.elementAt(i) and the i-th label. For example, index 2 is "-30
     * minutes", shown as "After 30 minutes". Reordering entries changes which value each index
     * stores.
     */
    var timeOptions = mutableMapOf(
            "-5 minutes" to "After 5 minutes",
            "-15 minutes" to "After 15 minutes", "-30 minutes" to "After 30 minutes",
            "-45 minutes" to "After 45 minutes", "-1 hour" to "After 1 hour",
            "-2 hours" to "After 2 hours", "-3 hours" to "After 3 hours",
            "-4 hours" to "After 4 hours", "-5 hours" to "After 5 hours",
            "-6 hours" to "After 6 hours", "-8 hours" to "After 8 hours",
            "-10 hours" to "After 10 hours", "-12 hours" to "After 12 hours",
            "-15 hours" to "After 15 hours", "-18 hours" to "After 18 hours",
            "-20 hours" to "After 20 hours", "-1 day" to "After 1 day",
            "-36 hours" to "After 36 hours", "-2 days" to "After 2 days",
            "-3 days" to "After 3 days", "-4 days" to "After 4 days",
            "-5 days" to "After 5 days", "-6 days" to "After 6 days",
            "-7 days" to "After 7 days", "-8 days" to "After 8 days",
            "-9 days" to "After 9 days", "-10 days" to "After 10 days",
            "-11 days" to "After 11 days", "-12 days" to "After 12 days",
            "-13 days" to "After 13 days", "-14 days" to "After 14 days",
            "-21 days" to "After 21 days", "-28 days" to "After 28 days",
            "-1 month" to "After 1 month", "-2 months" to "After 2 months",
            "-3 months" to "After 3 months", "-4 months" to "After 4 months",
            "-5 months" to "After 5 months", "-6 months" to "After 6 months")

    companion object {
        // View-type codes that TitleValueItem.viewType is expected to carry; onCreateViewHolder
        // picks a layout from them.
        const val TYPE_TITLE = 1
        const val TYPE_REGULAR = 2
        const val TYPE_SWITCH = 3

        private fun onAutoCloseSwitchChanged(adapter: PositionsEditAdapter, viewHolder
        : EditHopperSwitchViewHolder, view: CompoundButton, state: Boolean) {
            // The cast throws ClassCastException if the adapter is hosted by any other context.
            // The stored value is read from the toggle rather than from state; inside the listener
            // both hold the same checked value.
            val activ = adapter.context as PositionsEditHopperAutoCloseActivity

            activ.updateSetting("auto_close_positions",
                    if (viewHolder.toggle.isChecked) "1" else "0")
        }

        private fun onAutoCloseInfoClick(adapter: PositionsEditAdapter, view: View) {
            // Shows an info dialog whose two button labels are both "ok", and whose result
            // callback does nothing.
            AlertDialogManager.instance.show(
                    DialogType.INFO, adapter.context,
                    adapter.context.getString(R.string.auto_close_enable_info),
                    adapter.context.getString(R.string.ok),
                    adapter.context.getString(R.string.ok)) { _ -> }
        }

        private fun showTimeOptionPicker(adapter: PositionsEditAdapter, view: View) {
            val dialog = Dialog(adapter.context)
            dialog.setContentView(R.layout.number_picker_dialog)
            val numberPicker = dialog.findViewById<NumberPicker>(R.id.alertNumberPicker)
            numberPicker.minValue = 0
            // With n map entries the picker spans indices 0 to n-1, one per option.
            numberPicker.maxValue = adapter.timeOptions.size - 1
            numberPicker.displayedValues = adapter.timeOptions.values.toTypedArray()
            // Preselects the current stored value from items[1]. indexOf returns -1 for an empty
            // or unknown value, and coerceAtLeast(0) turns that into index 0, "-5 minutes".
            numberPicker.value = adapter.timeOptions.keys.indexOf(adapter.items[1].value)
                    .coerceAtLeast(0)
            // Keeps the picker's inner text field from taking focus, so an option can only be
            // chosen by scrolling.
            numberPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            val lp = WindowManager.LayoutParams()
            lp.copyFrom(dialog.window?.attributes)
            val displayMetrics = DisplayMetrics()
            (adapter.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
            // Sets the dialog to four fifths of the screen width, dividing first. For example,
            // 1080 px gives 216 * 4 = 864, and 1083 px also gives 864.
            lp.width = (displayMetrics.widthPixels / 5) * 4
            dialog.window?.attributes = lp
            dialog.findViewById<TextView>(R.id.numberPickerApplyButton).setOnClickListener {
                onTimePickerApplyClick(adapter, numberPicker, dialog, it)
            }
            dialog.findViewById<TextView>(R.id.numberPickerCancelButton).setOnClickListener {
                onTimePickerCancelClick(dialog, it) }
            dialog.show()
        }

        private fun onTimePickerApplyClick(adapter: PositionsEditAdapter, picker: NumberPicker,
                                           dialog: Dialog, view: View) {
            (adapter.context as PositionsEditHopperAutoCloseActivity).updateSetting(
                    "auto_close_positions_time",
                    adapter.timeOptions.keys.elementAt(picker.value) ?: "")
            // The dialog closes only after the setting has been handed to the activity.
            dialog.dismiss()
        }

        private fun onTimePickerCancelClick(dialog: Dialog, view: View) {
            dialog.dismiss()
        }

        // Info dialog for the delay row, using the same ok-only form as the switch row.
        private fun onTrailingStopInfoClick(adapter: PositionsEditAdapter, view: View) {
            AlertDialogManager.instance.show(
                    DialogType.INFO, adapter.context,
                    adapter.context.getString(R.string.trailing_stop_buy_perc_info),
                    adapter.context.getString(R.string.ok),
                    adapter.context.getString(R.string.ok)) { _ -> }
        }
    }

    override fun getItemCount() = items.size

    /**
     * The view type is read from viewType, which must hold one of the TYPE_ constants. Any other
     * value falls back to the regular cell.
     */
    override fun getItemViewType(position: Int) = items[position].viewType

    /**
     * Sets text by holder class first. The position block that follows then overrides it for rows
     * 0 and 1 and attaches their listeners.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        if (holder is EditHopperCellViewHolder) {
            holder.titleText.text = item.title
        } else if (holder is EditHopperViewHolder) {
            holder.mainText.text = item.title
            // An empty value is shown as "-".
            holder.valueText.text = if (item.value == "") {
                "-"
            } else {
                item.value
            }
            // Restores the white, enabled state, because a recycled holder may still carry row 1's
            // gray, disabled look.
            holder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.instance,
                    R.color.white))
            holder.itemView.isEnabled = true
        } else if (holder is EditHopperSwitchViewHolder) {
            holder.mainText.text = item.title
            holder.toggle.isChecked = item.value == "1"
        }
        // Positions 0 and 1 are cast to the switch and regular holders. If items place another
        // view type there, these casts throw.
        when (position) {
            0 -> {
                (holder as EditHopperSwitchViewHolder).toggle.isChecked = item.value == "1"
                holder.toggle.setOnCheckedChangeListener { v, state ->
                    onAutoCloseSwitchChanged(this, holder, v, state) }
                holder.infoImage.setOnClickListener { onAutoCloseInfoClick(this, it) }
            }
            1 -> {
                (holder as EditHopperViewHolder).valueText.text = timeOptions[item.value] ?: ""
                // The delay row is enabled only while the switch row's stored value is "1". Any
                // other value grays it out.
                if (items[0].value == "1") {
                    holder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.instance,
                            R.color.white))
                    holder.itemView.isEnabled = true
                } else {
                    holder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.instance,
                            R.color.light_gray))
                    holder.itemView.isEnabled = false
                }
                // A disabled itemView does not deliver clicks, so the picker opens only while the
                // switch row is on.
                holder.itemView.setOnClickListener { showTimeOptionPicker(this, it) }
                holder.infoImage.setOnClickListener { onTrailingStopInfoClick(this, it) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            TYPE_TITLE -> {
                // Each type inflates its own layout with attachToRoot false, leaving RecyclerView
                // to add the view to parent.
                return EditHopperCellViewHolder(LayoutInflater.from(context).inflate(
                        R.layout.positions_edit_hopper_title_cell_single_row, parent, false))
            }
            TYPE_REGULAR -> {
                return EditHopperViewHolder(LayoutInflater.from(context).inflate(
                        R.layout.positions_edit_hopper_regular_cell_single_row, parent, false))
            }
            TYPE_SWITCH -> {
                return EditHopperSwitchViewHolder(LayoutInflater.from(context).inflate(
                        R.layout.positions_edit_hopper_switch_cell_single_row, parent, false))
            }
            else -> {
                return EditHopperViewHolder(LayoutInflater.from(context).inflate(
                        R.layout.positions_edit_hopper_regular_cell_single_row, parent, false))
            }
        }
    }
}
