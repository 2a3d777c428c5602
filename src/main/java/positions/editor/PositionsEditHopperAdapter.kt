package positions.editor

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import alert.AlertDialogManager
import app.onboarding.model.TitleValueItem
import dialog.DialogType
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.trailing_stop_loss.PositionsEditHopperTrailingStopLossActivity
import holders.EditHopperSwitchViewHolder
import holders.EditHopperViewHolder

class PositionsEditHopperAdapter(
    private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TYPE_REGULAR = 1
        const val TYPE_SWITCH = 3
        const val TYPE_DROPDOWN = 4
    }

    private var items = ArrayList<TitleValueItem>()
    /**
     * Called with the JSON key and the raw text of the timeout count. The text is not validated as
     * a number.
     */
    var onValueChangedListener: ((jsonKey: String, value: String) -> Unit)? = null

    private var isUpdating = false
    private var pendingTimeoutCount: String? = null

    // Last bound timeout holder and its bound value, read by commitEditedTimeout().
    private var boundDropDownHolder: DropDownViewHolder? = null
    private var currentTimeoutText: String = ""

    /**
     * The view type is read from the item's viewType, so those values must match the TYPE_
     * constants. Any value other than TYPE_DROPDOWN or TYPE_SWITCH gets a regular cell.
     */
    override fun getItemViewType(position: Int): Int = items[position].viewType

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_DROPDOWN -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.edit_hopper_dropdown_cell_single_row, parent, false)
                DropDownViewHolder(view)
            }

            TYPE_SWITCH -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.positions_edit_hopper_switch_cell_single_row, parent, false)
                EditHopperSwitchViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.positions_edit_hopper_regular_cell_single_row, parent, false)
                EditHopperViewHolder(view)
            }
        }
    }

    /**
     * Rows are matched by fixed position. Row 0 is the master switch, rows 1 and 2 open the number
     * dialog, and rows 3 to 5 are option switches. The dropdown row is found by its holder type.
     * Every row except 0 reads items[0].value, so a "1" there enables the rest.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        when (holder) {
            is EditHopperViewHolder -> {
                holder.mainText.text = item.title
                holder.valueText.setText(item.value)

                // The percentage rows are greyed and disabled unless row 0 holds "1". The click
                // listeners are still set, and showNumberDialog() checks row 0 again.
                if (position == 1 || position == 2) {
                    if (items[0].value == "1") {
                        holder.mainText.setTextColor(ContextCompat.getColor(context, R.color.white))
                        holder.itemView.isEnabled = true
                        holder.valueText.setTextColor(ContextCompat.getColor(context, R.color.white))
                    } else {
                        holder.mainText.setTextColor(ContextCompat.getColor(context, R.color.light_gray))
                        holder.itemView.isEnabled = false
                        holder.valueText.setTextColor(ContextCompat.getColor(context, R.color.light_gray))
                    }

                    holder.itemView.setOnClickListener {
                        showNumberDialog(position, it)
                    }

                    holder.infoImage.setOnClickListener {
                        showPercentInfo(position, it)
                    }
                }
            }

            is EditHopperSwitchViewHolder -> {
                holder.mainText.text = item.title

                // The old listener is removed before isChecked is set. Otherwise a recycled holder
                // would report the bound value as a user toggle and send updateField again.
                holder.toggle.setOnCheckedChangeListener(null)
                holder.toggle.isChecked = item.value == "1"

                when (position) {
                    0 -> {
                        holder.mainText.setTextColor(ContextCompat.getColor(context, R.color.white))
                        holder.toggle.isEnabled = true
                        holder.toggle.alpha = 1f
                        holder.toggle.setOnCheckedChangeListener { button, isChecked ->
                            onStopLossTrailingToggled(button, isChecked)
                        }
                        holder.infoImage.setOnClickListener { showEnableInfo(it) }
                    }

                    3, 4, 5 -> {
                        if (items[0].value == "1") {
                            holder.mainText.setTextColor(ContextCompat.getColor(context, R.color.white))
                            holder.toggle.isEnabled = true
                            holder.toggle.alpha = 1f
                        } else {
                            holder.mainText.setTextColor(ContextCompat.getColor(context, R.color.light_gray))
                            holder.toggle.isEnabled = false
                            holder.toggle.alpha = 0.5f
                        }

                        holder.toggle.setOnCheckedChangeListener { button, isChecked ->
                            onOptionToggled(position, button, isChecked)
                        }

                        // The info text is resolved once at bind time and captured by the click
                        // listener.
                        val infoText = when (position) {
                            3 -> context.getString(R.string.use_trailing_stop_loss_only_info)
                            4 -> context.getString(R.string.reset_stop_loss_info)
                            5 -> context.getString(R.string.only_sell_profit_info)
                            else -> ""
                        }

                        holder.infoImage.setOnClickListener {
                            showInfoDialog(infoText, it)
                        }
                    }
                }
            }

            is DropDownViewHolder -> {
                holder.mainText.text = item.title
                holder.valueText.setText(item.value)

                // Only the most recently bound timeout holder is kept. commitEditedTimeout() reads
                // its text and compares it with currentTimeoutText.
                boundDropDownHolder = holder
                currentTimeoutText = item.value

                holder.infoImage.setOnClickListener {
                    showTimeoutInfo(it)
                }

                if (items[0].value == "1") {
                    holder.mainText.setTextColor(ContextCompat.getColor(context, R.color.white))
                    holder.valueText.setTextColor(ContextCompat.getColor(context, R.color.white))
                    holder.valueText.isEnabled = true
                    holder.itemView.isEnabled = true
                    holder.itemView.alpha = 1f
                } else {
                    holder.mainText.setTextColor(ContextCompat.getColor(context, R.color.light_gray))
                    holder.valueText.setTextColor(ContextCompat.getColor(context, R.color.light_gray))
                    holder.valueText.isEnabled = false
                    holder.itemView.isEnabled = false
                    holder.itemView.alpha = 0.5f
                }

                holder.icon.setOnClickListener {
                    onDropDownCellClick(holder, position, it)
                }

                holder.mainText.setOnClickListener {
                    onDropDownValueClick(holder, position, it)
                }

                // Set when the IME done action has committed the value, so the
                // focus loss that follows does not commit it a second time.
                var isEditorAction = false

                holder.valueText.setOnEditorActionListener { view, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // The flag is set before clearFocus(). The focus-loss callback that
                        // follows then skips a second dispatch of the same value.
                        isEditorAction = true
                        val newVal = holder.valueText.text.toString()
                        // If the text is empty or row 0 is off, nothing is committed, but the done
                        // action is still consumed and focus is cleared.
                        if (newVal.isNotEmpty() && items[0].value == "1") {
                            currentTimeoutText = newVal
                            // The value is kept so the next setItems() sends it to updateField
                            // after the listener has triggered a reload.
                            pendingTimeoutCount = newVal
                            onValueChangedListener?.invoke("trailing_stop_loss_timeout_count", newVal)
                        }
                        view.clearFocus()
                        true
                    } else {
                        false
                    }
                }

                holder.valueText.setOnFocusChangeListener { _, hasFocus ->
                    if (!hasFocus && !isEditorAction) {
                        val newVal = holder.valueText.text.toString()
                        if (newVal.isNotEmpty() && items[0].value == "1") {
                            currentTimeoutText = newVal
                            pendingTimeoutCount = newVal
                            onValueChangedListener?.invoke("trailing_stop_loss_timeout_count", newVal)
                        }
                    }
                    // The flag is reset on every focus change, so only the focus loss right after
                    // a done action is skipped.
                    isEditorAction = false
                }
            }
        }
    }

    private fun onStopLossTrailingToggled(button: CompoundButton, isChecked: Boolean) {
        if (!isUpdating) {
            (context as PositionsEditHopperTrailingStopLossActivity)
                .updateField("stop_loss_trailing", if (isChecked) "1" else "0")
        }
    }

    private fun onOptionToggled(position: Int, button: CompoundButton, isChecked: Boolean) {
        if (!isUpdating) {
            // Toggles on rows 3 to 5 are ignored while row 0 is off, even though the switch is
            // also disabled then.
            if (items[0].value == "1") {
                // Only rows 3 to 5 call this, so the "" branch is not reached from the bind code.
                val jsonKey = when (position) {
                    3 -> "stop_loss_trailing_only"
                    4 -> "trailing_stop_loss_reset"
                    5 -> "trailing_stop_loss_profit"
                    else -> ""
                }
                (context as PositionsEditHopperTrailingStopLossActivity)
                    .updateField(jsonKey, if (isChecked) "1" else "0")
            }
        }
    }

    private fun onDropDownCellClick(holder: RecyclerView.ViewHolder, position: Int, view: View) {
        // The unit menu opens only while row 0 is on. The same check applies to the value click.
        if (items[0].value == "1") {
            val h = holder as DropDownViewHolder
            showDropDownMenu(h, position)
        }
    }

    private fun onDropDownValueClick(holder: RecyclerView.ViewHolder, position: Int, view: View) {
        if (items[0].value == "1") {
            val h = holder as DropDownViewHolder
            showDropDownMenu(h, position)
        }
    }

    private fun onDropDownItemSelected(holder: DropDownViewHolder, valueMapping: Map<String, String>, item: MenuItem): Boolean {
        val title = item.title.toString()
        // The chosen unit title replaces the row's main text.
        holder.mainText.text = title
        // A title missing from the mapping falls back to "days".
        val apiValue = valueMapping[title] ?: "days"
        if (!isUpdating) {
            (context as PositionsEditHopperTrailingStopLossActivity)
                .updateField("trailing_stop_loss_timeout_val", apiValue)
        }
        return true
    }

    private fun onDialogCancel(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    private fun onDialogApply(dialog: Dialog, position: Int, view: View) {
        val newValue = dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString()
        // Empty input is not sent, but the dialog is still dismissed.
        if (newValue != "") {
            // Position 1 edits the percentage. Any other position, which is 2 from the bind code,
            // edits the arm value.
            val jsonKey = if (position == 1) "stop_loss_trailing_percentage" else "stop_loss_trailing_arm"
            (context as PositionsEditHopperTrailingStopLossActivity)
                .updateField(jsonKey, dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString())
        }
        dialog.dismiss()
    }

    private fun showNumberDialog(position: Int, view: View) {
        val isEnabled = items[0].value == "1"
        if (isEnabled) {
            val dialog = Dialog(context)
            dialog.setContentView(R.layout.alert_dialog_number_only)

            if (position == 1) {
                dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text = context.getString(R.string.trailing_stop_loss_perc)
                dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text = ""
            } else {
                dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text = context.getString(R.string.arm_trailing_stop_loss_perc)
                dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text = ""
            }

            dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint = context.getString(R.string.perc_placeholder)
            dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton).setOnClickListener { onDialogCancel(dialog, it) }
            dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton).setOnClickListener { onDialogApply(dialog, position, it) }

            val layoutParams = WindowManager.LayoutParams()
            val window = dialog.window
            layoutParams.copyFrom(window?.attributes)
            val displayMetrics = DisplayMetrics()
            (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
            // The width is 80% of the screen in pixels, with integer division first: 1080 px gives
            // 1080 / 5 = 216, and 216 * 4 = 864.
            layoutParams.width = 4 * (displayMetrics.widthPixels / 5)
            dialog.show()
            // The width is applied after show(), once the dialog window has its attributes.
            dialog.window?.attributes = layoutParams
        }
    }

    private fun showInfoDialog(infoText: String, view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, infoText, context.getString(R.string.ok), context.getString(R.string.ok)) { }
    }

    private fun showPercentInfo(position: Int, view: View) {
        val infoText = if (position == 1) context.getString(R.string.trailing_stop_loss_perc_info) else context.getString(R.string.arm_trailing_stop_loss_info)
        AlertDialogManager.getInstance().show(DialogType.INFO, context, infoText, context.getString(R.string.ok), context.getString(R.string.ok)) { }
    }

    private fun showEnableInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.trailing_stop_loss_enable_info), context.getString(R.string.ok), context.getString(R.string.ok)) { }
    }

    private fun showTimeoutInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.trailing_stop_loss_timeout_info), context.getString(R.string.ok), context.getString(R.string.ok)) { }
    }

    private fun showDropDownMenu(holder: DropDownViewHolder, position: Int) {
        val popup = PopupMenu(context, holder.icon)
        // Each menu title must appear as a key in valueMapping. Otherwise a selection falls back
        // to "days".
        val menuItems = listOf("Minute(s)", "Hour(s)", "Day(s)")
        val valueMapping = mapOf("Minute(s)" to "minutes", "Hour(s)" to "hours", "Day(s)" to "days")
        for (item in menuItems) {
            popup.menu.add(item)
        }
        popup.setOnMenuItemClickListener { onDropDownItemSelected(holder, valueMapping, it) }
        popup.show()
    }

    fun setItems(newItems: ArrayList<TitleValueItem>) {
        items = newItems
        notifyDataSetChanged()

        // The pending value is cleared before it is dispatched, so a reentrant setItems() cannot
        // send it twice. newItems must be non-empty here, because items[0] is read.
        val dispatch = pendingTimeoutCount
        if (dispatch != null) {
            pendingTimeoutCount = null
            // If row 0 is off in the new list, the pending count is dropped without being sent.
            if (items[0].value == "1") {
                (context as PositionsEditHopperTrailingStopLossActivity)
                    .updateField("trailing_stop_loss_timeout_count", dispatch)
            }
        }
    }

    /**
     * Dispatches the timeout count if the bound EditText holds a non-empty value
     * that differs from the one last bound or committed.
     */
    fun commitEditedTimeout() {
        // Returns without action until a timeout row has been bound.
        val holder = boundDropDownHolder ?: return
        val newVal = holder.valueText.text.toString()
        // Values already committed by the done action or by focus loss have updated
        // currentTimeoutText, so they are not dispatched again.
        if (newVal.isNotEmpty() && newVal != currentTimeoutText) {
            pendingTimeoutCount = newVal
            onValueChangedListener?.invoke("trailing_stop_loss_timeout_count", newVal)
        }
    }

    /**
     * Field views are looked up once when the holder is created. The ids must exist in
     * edit_hopper_dropdown_cell_single_row.
     */
    class DropDownViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val context: Context = view.context
        val valueText: EditText = view.findViewById(R.id.prideNexDropDownCellValueText)
        val mainText: TextView = view.findViewById(R.id.prideNexDropDownCellMainText)
        val infoImage: ImageView = view.findViewById(R.id.prideNexDropDownCellInfoImage)
        val icon: ImageView = view.findViewById(R.id.prideNexDropDownCellIcon)
        val extraText: TextView = view.findViewById(R.id.textView58)
    }
}
