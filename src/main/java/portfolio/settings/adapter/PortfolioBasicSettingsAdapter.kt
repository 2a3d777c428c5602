/*
 * Shows the basic settings of a portfolio bot as a RecyclerView list and writes each change back
 * to the host screen. onCreateViewHolder picks one of four row layouts from each item's viewType.
 * onBindViewHolder then fills a row in two passes: first by holder class for the shared text, then
 * by fixed position 0 to 4 for each setting's own listeners and dialogs. Edits from the count
 * field, the unit popup, the switch, the percentage dialog and the rebuy picker all go out through
 * updateSetting on the context, which must be both an Activity and a
 * PortfolioBotBasicSettingsScreen. The adapter only reads items, and row 3 reads row 2's stored
 * value to decide whether it is enabled.
 */
package portfolio.settings.adapter

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.PopupMenu
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import alert.AlertDialogManager
import dialog.DialogResult
import dialog.DialogType

import com.mellavel.BaseApplication
import com.mellavel.R
import com.mellavel.screens.edit_hopper.portfolio_bot_config.basic_settings_screen.PortfolioBotBasicSettingsScreen

import app.onboarding.model.TitleValueItem

import holders.EditHopperCellViewHolder
import holders.EditHopperSwitchViewHolder
import holders.EditHopperViewHolder

/**
 * Holds the rows in items and the context used for strings, layouts, dialogs and updateSetting
 * calls. The position branches in onBindViewHolder expect row 0 regular, row 1 dropdown, row 2
 * switch, and rows 3 and 4 regular. A holder of another class at one of those positions makes its
 * cast throw ClassCastException.
 */
class PortfolioBasicSettingsAdapter(val context: Context, val items: ArrayList<TitleValueItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes matched by onCreateViewHolder; an item's viewType must hold one of these
     * values to get its own layout.
     */
    companion object {
        const val TYPE_TITLE = 1
        const val TYPE_REGULAR = 2
        const val TYPE_SWITCH = 3
        const val TYPE_DROPDOWN = 4
    }

    /**
     * Maps stored rebuy_positions keys to their shown labels. mutableMapOf keeps insertion order,
     * so indexes 0, 1 and 2 of keys and values line up with the picker slots in row 4, and
     * elementAt maps a picker slot back to its key.
     */
    val rebuyOptions: Map<String, String> = mutableMapOf(
        "rebuy" to context.getString(R.string.rebuy_positions_option_1),
        "rebuyalways" to context.getString(R.string.rebuy_positions_option_2),
        "difference" to context.getString(R.string.rebuy_positions_option_3)
    )

    /**
     * Called with the row's position when row 0 is tapped; while it is null, the tap does nothing.
     */
    var onPositionClick: ((position: Int) -> Unit)? = null

    /**
     * Each item's viewType should be one of the TYPE_ constants. Any other
     * value falls back to the regular cell in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return this.items[position].viewType
    }

    override fun getItemCount(): Int {
        return this.items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Both passes below read this same item.
        val item = this.items[position]

        // First pass: sets the text common to each holder class; the position branches further
        // down then add or overwrite the details of each setting.
        if (holder is EditHopperCellViewHolder) {
            holder.titleText.text = item.title
        } else if (holder is EditHopperViewHolder) {
            holder.mainText.text = item.title
            // An empty value shows "-" here, but rows 0 and 3 overwrite valueText with the raw
            // value below, so for them an empty value shows as blank text.
            holder.valueText.text = if (item.value == "") "-" else item.value
            holder.mainText.setTextColor(
                ContextCompat.getColor(
                    BaseApplication.instance,
                    R.color.white
                )
            )
            holder.itemView.isEnabled = true
        } else if (holder is EditHopperSwitchViewHolder) {
            holder.mainText.text = item.title
            holder.toggle.isChecked = item.value == "1"
        }  else if (holder is DropdownViewHolder) {
            // Turns the stored unit key in title into its label, so "hours" shows "Hour(s)"; a
            // title outside the map is shown as it is.
            val map = mapOf("minutes" to "Minute(s)", "hours" to "Hour(s)", "days" to "Day(s)")
            val label = map[item.title] ?: item.title
            holder.mainText.text = label
            holder.valueText.text = item.value
            // The icon and the label open the same unit popup; setting the listeners on each bind
            // replaces the ones left from an earlier bind of a recycled holder.
            holder.icon.setOnClickListener {
                showTimeTypeMenu(holder, position)
            }
            holder.mainText.setOnClickListener{
                showTimeTypeMenu(holder, position)
            }
            // Saves the typed count as rebalance_time_count when the field loses focus; an empty
            // field sends nothing, so the last stored count stays.
            holder.valueText.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    val v = holder.valueText.text.toString()
                    if (v.isNotEmpty()) (context as PortfolioBotBasicSettingsScreen).updateSetting("rebalance_time_count", v)
                }
            }
            // Done on the keyboard saves the same way and clears focus, and returning true marks
            // the action handled, while any other action returns false. Clearing focus can also
            // run the focus listener above, which sends the same value a second time.
            holder.valueText.setOnEditorActionListener { v, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val txt = holder.valueText.text.toString()
                    if (txt.isNotEmpty()) (context as PortfolioBotBasicSettingsScreen).updateSetting("rebalance_time_count", txt)
                    v.clearFocus()
                    true
                } else false
            }

        }

        // Each row position has its own fixed setting and behaviour
        when (position) {
            // Bot name row: tapping the row hands its position to onPositionClick, and the info
            // icon shows an explanation with a dismiss callback that does nothing.
            0 -> {
                (holder as EditHopperViewHolder).valueText.text = item.value
                holder.mainText.setTextColor(
                    ContextCompat.getColor(
                        BaseApplication.instance,
                        R.color.white
                    )
                )
                holder.itemView.isEnabled = true

                holder.itemView.setOnClickListener {
                    this.onPositionClick?.invoke(position)
                }
                holder.infoImage.setOnClickListener {
                    AlertDialogManager.instance.show(
                        DialogType.SUCCESS,
                        context,
                        context.getString(R.string.copy_bot_name_info),
                        context.getString(R.string.ok),
                        context.getString(R.string.ok),
                        CopyBotNameInfoDismiss
                    )
                }
            }
            // Rebalance interval row; the cast requires a DropdownViewHolder at this position.
            1 -> {
                (holder as DropdownViewHolder).label.text = holder.itemView.context.getString(R.string.rebalance_interval)
                holder.infoImage.setOnClickListener{
                    AlertDialogManager.instance.show(
                        DialogType.SUCCESS,
                        context,
                        context.getString(R.string.rebalance_interval_info),
                        context.getString(R.string.ok),
                        context.getString(R.string.ok),
                        RebalanceIntervalInfoDismiss
                    )
                }
                holder.mainText.setTextColor(
                    ContextCompat.getColor(
                        BaseApplication.instance,
                        R.color.white
                    )
                )
                holder.valueText.setTextColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        R.color.white
                    )
                )
                holder.itemView.isEnabled = true
                // Enables the count field so the focus and Done listeners set in the first pass
                // can receive input.
                holder.valueText.isEnabled = true
                holder.mainText.isEnabled = true

            }
            2 -> {
                // Rebalance-on-percentage switch. The listener writes "1" or "0" from the toggle's
                // current state, the same encoding the first pass reads with value == "1".
                val switchHolder = holder as EditHopperSwitchViewHolder
                switchHolder.toggle.isChecked = item.value == "1"
                switchHolder.toggle.setOnCheckedChangeListener { _, _ ->
                    (context as PortfolioBotBasicSettingsScreen).updateSetting("rebalance_on_percentage", if (switchHolder.toggle.isChecked) "1" else "0")
                }
                holder.infoImage.setOnClickListener {
                    AlertDialogManager.instance.show(
                        DialogType.SUCCESS,
                        context,
                        context.getString(R.string.rebalance_on_perc_info),
                        context.getString(R.string.ok),
                        context.getString(R.string.ok),
                        RebalanceOnPercInfoDismiss
                    )
                }
            }
            // Rebalance percentage row, edited through a number entry dialog.
            3 -> {

                (holder as EditHopperViewHolder).valueText.text = item.value

                // The percentage row is only editable while the switch at index 2 is on
                if (this.items[2].value == "1") {
                    holder.mainText.setTextColor(
                        ContextCompat.getColor(
                            BaseApplication.instance,
                            R.color.white
                        )
                    )
                    holder.itemView.isEnabled = true
                } else {
                    holder.mainText.setTextColor(
                        ContextCompat.getColor(
                            BaseApplication.instance,
                            R.color.light_gray
                        )
                    )
                    // A disabled view does not pass taps to its click listener, so the dialog
                    // below opens only while row 2's stored value is "1". This adapter never
                    // writes to items, so flipping the toggle changes this row only after items is
                    // updated and the row is bound again.
                    holder.itemView.isEnabled = false
                }

                holder.itemView.setOnClickListener {
                    // Builds a new number entry dialog on each tap; its title is the row title and
                    // its description is cleared.
                    val dialog = Dialog(context)
                    dialog.setContentView(R.layout.alert_dialog_number_only)
                    dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text =
                        item.title
                    dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text =
                        ""
                    dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint = " " + context.getString(R.string.perc_placeholder)
                    dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton)
                        .setOnClickListener {
                            dialog.dismiss()
                        }
                    dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton)
                        .setOnClickListener {
                            // Apply sends rebalance_percentage only for a non-empty entry; in both
                            // cases the dialog closes.
                            if (dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString() != "") {
                                (context as PortfolioBotBasicSettingsScreen).updateSetting("rebalance_percentage", dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString())
                            }
                            dialog.dismiss()
                        }
                    // Starts from the dialog window's current attributes so that only the width
                    // changes.
                    val lp = WindowManager.LayoutParams()
                    lp.copyFrom(dialog.window?.attributes)
                    val displaymetrics = DisplayMetrics()
                    (context as Activity).windowManager.getDefaultDisplay().getMetrics(displaymetrics)
                    // Integer division runs first, giving about four fifths of the screen width. A
                    // width of 1080 px gives 1080 / 5 = 216, times 4 = 864; 1082 px also gives 864
                    // because the remainder is dropped.
                    lp.width = (displaymetrics.widthPixels / 5 * 4)
                    dialog.show()
                    // Here the widened attributes are applied after show(), while row 4's picker
                    // applies them before show().
                    dialog.window?.attributes = lp
                }
                holder.infoImage.setOnClickListener {

                    AlertDialogManager.instance.show(
                        DialogType.SUCCESS,
                        context,
                        context.getString(R.string.rebalance_perc_info),
                        context.getString(R.string.ok),
                        context.getString(R.string.ok),
                        RebalancePercInfoDismiss
                    )
                }
            }
            // Rebuy positions row, shown as a label and changed through a picker with three slots.
            4 -> {
                (holder as EditHopperViewHolder).apply {
                    // Looks up the label for the stored key, so "difference" shows the third
                    // option text. A key not in rebuyOptions leaves rebuyText empty, so the value
                    // text is blank rather than "-".
                    var rebuyText = ""
                    for (key in rebuyOptions.keys) {
                        if (key == item.value) {
                            val value = rebuyOptions.get(key)
                            rebuyText = value ?: "-"
                        }
                    }
                    valueText.text = rebuyText
                    itemView.setOnClickListener {

                        val dialog = Dialog(context)
                        dialog.setContentView(R.layout.number_picker_dialog)
                        val picker = dialog.findViewById<NumberPicker>(R.id.alertNumberPicker)
                        // The range 0 to 2 must match the three entries of rebuyOptions, since
                        // setDisplayedValues needs at least maxValue - minValue + 1 labels.
                        picker.minValue = 0

                        picker.maxValue = 2
                        picker.setDisplayedValues(rebuyOptions.values.toTypedArray())
                        // Starts on the stored option, so "rebuyalways" gives slot 1; an unknown
                        // key gives -1, which coerceAtLeast turns into slot 0.
                        picker.value = rebuyOptions.keys.indexOf(item.value).coerceAtLeast(0)
                        // Blocks focus on the picker's inner text field, so options are chosen by
                        // scrolling rather than by typing.
                        picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
                        val lp = WindowManager.LayoutParams()
                        lp.copyFrom(dialog.window?.attributes)
                        val displaymetrics = DisplayMetrics()
                        val act = context as Activity
                        act.windowManager.defaultDisplay.getMetrics(displaymetrics)
                        lp.width = (displaymetrics.widthPixels / 5 * 4)
                        dialog.window?.attributes = lp

                        dialog.findViewById<TextView>(R.id.numberPickerApplyButton).setOnClickListener {
                            (context as PortfolioBotBasicSettingsScreen).updateSetting("rebuy_positions", rebuyOptions.keys.elementAt(picker.value) ?: "")
                            dialog.dismiss()
                        }

                        dialog.findViewById<TextView>(R.id.numberPickerCancelButton).setOnClickListener {
                            dialog.dismiss()
                        }

                        dialog.show()
                    }

                    infoImage.setOnClickListener {
                        AlertDialogManager.instance.show(
                            DialogType.SUCCESS,
                            context,
                            context.getString(R.string.rebuy_positions_info),
                            context.getString(R.string.ok),
                            context.getString(R.string.ok),
                            RebuyPositionsInfoDismiss
                        )
                    }
                }
            }
        }
    }

    /**
     * The second argument carries the viewType from getItemViewType. Each code inflates its own
     * layout and wraps it in the matching holder class, which onBindViewHolder then tells apart
     * with is checks.
     */
    override fun onCreateViewHolder(parent: ViewGroup, position: Int): RecyclerView.ViewHolder {
        return when (position) {
            TYPE_TITLE -> {
                val v = LayoutInflater.from(context).inflate(
                    R.layout.positions_edit_hopper_title_cell_single_row,
                    parent,
                    false
                )
                EditHopperCellViewHolder(v)
            }
            TYPE_REGULAR -> {
                val v = LayoutInflater.from(context).inflate(
                    R.layout.positions_edit_hopper_regular_cell_single_row,
                    parent,
                    false
                )
                EditHopperViewHolder(v)
            }
            TYPE_SWITCH -> {
                val v = LayoutInflater.from(context).inflate(
                    R.layout.positions_edit_hopper_switch_cell_single_row,
                    parent,
                    false
                )
                EditHopperSwitchViewHolder(v)
            }
            TYPE_DROPDOWN -> {
                val v = LayoutInflater.from(context).inflate(
                    R.layout.edit_hopper_dropdown_cell_single_row,
                    parent,
                    false
                )
                DropdownViewHolder(v)
            }
            else -> {
                val v = LayoutInflater.from(context).inflate(
                    R.layout.positions_edit_hopper_regular_cell_single_row, parent, false
                )
                EditHopperViewHolder(v)
            }
        }
    }

    /**
     * Holds the views of the dropdown row; as an inner class, it keeps a reference to the adapter.
     */
    inner class DropdownViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val valueText: TextView = view.findViewById(R.id.prideNexDropDownCellValueText)
        val mainText: TextView = view.findViewById(R.id.prideNexDropDownCellMainText)
        val infoImage: ImageView = view.findViewById(R.id.prideNexDropDownCellInfoImage)
        val icon: ImageView = view.findViewById(R.id.prideNexDropDownCellIcon)
        val context: Context = view.getContext()

        var label: TextView = view.findViewById(R.id.textView58)
    }
    /**
     * Dismiss callbacks passed to AlertDialogManager for the info dialogs; each body is empty, so
     * closing an info dialog has no further effect.
     */
    object RebalanceOnPercInfoDismiss : (DialogResult) -> Unit {
        override fun invoke(p1: DialogResult) {
        }
    }

    object RebalanceIntervalInfoDismiss : (DialogResult) -> Unit {
        override fun invoke(p1: DialogResult) {
        }
    }

    object CopyBotNameInfoDismiss : (DialogResult) -> Unit {
        override fun invoke(p1: DialogResult) {
        }
    }

    object RebuyPositionsInfoDismiss : (DialogResult) -> Unit {
        override fun invoke(p1: DialogResult) {
        }
    }

    object RebalancePercInfoDismiss : (DialogResult) -> Unit {
        override fun invoke(p1: DialogResult) {
        }
    }

    /**
     * Opens a popup under the unit icon with the three unit labels. Choosing one shows it at once
     * in mainText and saves its key as rebalance_time_type, without waiting for a rebind.
     */
    fun showTimeTypeMenu(holder: DropdownViewHolder, position: Int) {
        val popup = PopupMenu(context, holder.icon)
        val displayItems = listOf("Minute(s)", "Hour(s)", "Day(s)")
        val displayToKey = mapOf("Minute(s)" to "minutes", "Hour(s)" to "hours", "Day(s)" to "days")

        displayItems.forEach { lbl -> popup.menu.add(lbl) }
        popup.setOnMenuItemClickListener { item ->
            val selected = item.title.toString()
            holder.mainText.text = selected
            // Each menu title comes from displayItems, so the lookup finds a key; "days" is used
            // only if a title outside the map comes back.
            val key = displayToKey[selected] ?: "days"
            (context as PortfolioBotBasicSettingsScreen).updateSetting("rebalance_time_type", key)
            // Returning true marks the menu click handled.
            true
        }
        popup.show()
    }

}
