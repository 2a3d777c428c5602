/*
 * Shows the sell settings as a list of rows and opens an editor dialog or an info alert for each
 * row. onCreateViewHolder picks a cell layout from each item's viewType. onBindViewHolder fills
 * the title and value, then uses the row position (0 to 4) to connect the row click to an editor
 * and the info icon to an explanation. The number dialogs and the two-option pickers pass the
 * chosen value to PositionsEditHopperSellSettingsActivity.updateSetting under a setting key;
 * nothing here writes to items. The two label maps serve both binding and the pickers, so their
 * key order fixes the picker indexes, and the context must be that activity.
 */
package screens.sell_settings.adapter

import alert.AlertDialogManager
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.onboarding.model.TitleValueItem
import dialog.DialogType
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.sell_settings.PositionsEditHopperSellSettingsActivity
import holders.EditHopperCellViewHolder
import holders.EditHopperSwitchViewHolder
import holders.EditHopperViewHolder

/**
 * The rows are read by position: 0 is take-profit percentage, 1 is sell order type, 2 is max open
 * time, 3 is ask percentage and 4 is ask percentage type. Rows past 4 get their text but no click
 * handlers.
 */
class SellSettingsAdapter(
    val context: Context,
    val items: ArrayList<TitleValueItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Maps each stored order type key to its display label. mutableMapOf keeps insertion order, so
     * "limit" is index 0 and "market" is index 1 both in the picker's displayed values and when
     * mapping the chosen index back to a key.
     */
    val orderTypeLabels: MutableMap<String, String> = mutableMapOf(
        "limit" to context.getString(R.string.limit),
        "market" to context.getString(R.string.market),
    )

    /**
     * Stored ask percentage type keys to display labels, in insertion order: "higher" is index 0
     * and "lower" is index 1, the order used by the row-4 picker.
     */
    val askPercentageTypeLabels: MutableMap<String, String> = mutableMapOf(
        "higher" to context.getString(R.string.higher),
        "lower" to context.getString(R.string.lower),
    )

    /**
     * These must match the viewType values stored in each TitleValueItem.
     */
    companion object {
        const val TYPE_TITLE = 1
        const val TYPE_REGULAR = 2
        const val TYPE_SWITCH = 3
    }

    /**
     * The item's viewType must hold TYPE_TITLE, TYPE_REGULAR
     * or TYPE_SWITCH; any other value falls through to the regular cell in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return item.viewType
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Each layout is inflated with attachToRoot false, because RecyclerView attaches the
        // returned view itself.
        when (viewType) {
            TYPE_TITLE -> {
                val itemView = LayoutInflater.from(context)
                    .inflate(R.layout.positions_edit_hopper_title_cell_single_row, parent, false)
                return EditHopperCellViewHolder(itemView)
            }
            TYPE_REGULAR -> {
                val itemView = LayoutInflater.from(context)
                    .inflate(
                        R.layout.positions_edit_hopper_regular_cell_single_row,
                        parent,
                        false
                    )
                return EditHopperViewHolder(itemView)
            }
            TYPE_SWITCH -> {
                val itemView = LayoutInflater.from(context)
                    .inflate(R.layout.positions_edit_hopper_switch_cell_single_row, parent, false)
                return EditHopperSwitchViewHolder(itemView)
            }
            else -> {
                // An unknown type gets the same regular cell as TYPE_REGULAR, so onBindViewHolder
                // handles it as an EditHopperViewHolder.
                val itemView = LayoutInflater.from(context)
                    .inflate(
                        R.layout.positions_edit_hopper_regular_cell_single_row,
                        parent,
                        false
                    )
                return EditHopperViewHolder(itemView)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val mItem = items[position]

        // Holds the looked-up label for rows 1 and 4 only; for both lookups it starts empty, so an
        // unmatched key writes empty text.
        var askPercentageValue: String? = ""
        if (holder is EditHopperCellViewHolder) {
            holder.titleText.text = mItem.title
        } else if (holder is EditHopperViewHolder) {
            holder.mainText.text = mItem.title
            // An empty value shows a "-" placeholder; for example "" shows "-" and "12" shows
            // "12".
            if (mItem.value == "") {
                holder.valueText.text = "-"
            } else {
                holder.valueText.text = (mItem.value)
            }
        } else if (holder is EditHopperSwitchViewHolder) {
            holder.mainText.text = mItem.title
            // The toggle is on only for the exact string "1"; "0", "true" or "" all leave it off.
            if (mItem.value == "1") {
                holder.toggle.isChecked = true
            } else {
                holder.toggle.isChecked = false
            }
        }
        // Handlers are chosen by adapter position, not by view type, so the rows must keep this
        // fixed order. Each setOnClickListener replaces the previous listener on that view, so
        // rebinding one of these rows leaves a single handler.
        when (position) {
            0 -> {
                (holder as EditHopperViewHolder).itemView.setOnClickListener {
                    // Inside the lambda, this is the adapter and it is the clicked view.
                    showSetPercentageDialog(this, it)
                }

                holder.infoImage.setOnClickListener {
                    showTakeProfitInfo(this, it)
                }
            }

            1 -> {
                // Label of the stored key; stays empty when the key is unknown
                for (key in orderTypeLabels.keys) {
                    if (key == mItem.value) {
                        askPercentageValue = orderTypeLabels[key] ?: "-"
                    }
                }
                (holder as EditHopperViewHolder).valueText.text = askPercentageValue

                holder.itemView.setOnClickListener {
                    showSellOrderTypePicker(this, it)
                }

                holder.infoImage.setOnClickListener {
                    showSellOrderTypeInfo(this, it)
                }
            }

            2 -> {
                (holder as EditHopperViewHolder).itemView.setOnClickListener {
                    showMaxOpenTimeDialog(this, it)
                }

                holder.infoImage.setOnClickListener {
                    showMaxOpenTimeInfo(this, it)
                }
            }

            3 -> {
                (holder as EditHopperViewHolder).itemView.setOnClickListener {
                    showAskPercentageDialog(this, it)
                }

                holder.infoImage.setOnClickListener {
                    showAskPercentageInfo(this, it)
                }
            }

            4 -> {
                // Example: value "lower" shows the lower label, while a value that is neither
                // "higher" nor "lower" matches no key and keeps the empty text.
                for (key in askPercentageTypeLabels.keys) {
                    if (key == mItem.value) {
                        askPercentageValue = askPercentageTypeLabels[key] ?: "-"
                    }
                }
                (holder as EditHopperViewHolder).valueText.text = askPercentageValue

                holder.itemView.setOnClickListener {
                    showAskPercentageTypePicker(this, it)
                }

                holder.infoImage.setOnClickListener {
                    showSetPercentageInfo(this, it)
                }
            }
        }
    }

    /**
     * Shows the take-profit explanation through the AlertDialogManager singleton, with OK as both
     * button texts. Its callback is empty, so closing the alert changes no setting.
     */
    fun showTakeProfitInfo(adapter: SellSettingsAdapter, view: View?) {
        AlertDialogManager.getInstance()
            .show(
                DialogType.INFO,
                adapter.context,
                adapter.context.getString(R.string.sell_settings_take_profit_at_info),
                adapter.context.getString(R.string.ok),
                adapter.context.getString(R.string.ok)
            ) {
            }
    }

    /**
     * Builds the take-profit number dialog. Cancel only dismisses it, and Apply passes the dialog
     * to applySetPercentage, which reads the field from it again.
     */
    fun showSetPercentageDialog(adapter: SellSettingsAdapter, view: View?) {
        val dialog = Dialog(adapter.context)
        dialog.setContentView(R.layout.alert_dialog_number_only)
        val topTitle = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText)
        topTitle.text = adapter.context.getString(R.string.take_profit_at)
        val topDescription =
            dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText)
        topDescription.text = adapter.context.getString(R.string.perc_placeholder)
        val inputText = dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit)
        inputText.hint = " ${adapter.context.getString(R.string.example)} : 6"
        val cancelButton = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton)
        cancelButton.setOnClickListener {
            cancelSetPercentageDialog(dialog, it)
        }
        val applyButton = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton)
        applyButton.setOnClickListener {
            applySetPercentage(dialog, adapter, it)
        }
        val lp: WindowManager.LayoutParams = WindowManager.LayoutParams()
        // Starts from the dialog's current window attributes, so only the width set below is
        // changed.
        lp.copyFrom(dialog.window?.attributes)
        // Filled from the activity's default display, which requires the adapter's context to be
        // an Activity or the cast throws.
        val displayMetrics = DisplayMetrics()
        (adapter.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Dividing before multiplying truncates: 1080 px gives 1080 / 5 * 4 = 864, and 1083 px
        // also gives 864.
        lp.width = displayMetrics.widthPixels / 5 * 4
        dialog.show()
        dialog.window?.attributes = lp
    }

    private fun cancelSetPercentageDialog(dialog: Dialog, it: View?) {
        dialog.dismiss()
    }

    /**
     * Sends the typed text as it stands under "set_percentage"; no parsing to a number happens
     * here. An empty field just closes the dialog. For example "6" becomes
     * updateSetting("set_percentage", "6").
     */
    fun applySetPercentage(dialog: Dialog, adapter: SellSettingsAdapter, it: View?) {
        if (dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString() != "") {
            (adapter.context as PositionsEditHopperSellSettingsActivity).updateSetting(
                "set_percentage",
                dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString()
            )
        }
        dialog.dismiss()
    }

    /**
     * Builds a two-option wheel for the sell order type. The range 0..1 matches the two labels,
     * since displayedValues must supply maxValue - minValue + 1 entries.
     */
    fun showSellOrderTypePicker(adapter: SellSettingsAdapter, view: View?) {
        val dialog = Dialog(adapter.context)
        dialog.setContentView(R.layout.number_picker_dialog)
        val numberPicker = dialog.findViewById<NumberPicker>(R.id.alertNumberPicker)
        numberPicker.minValue = 0
        numberPicker.maxValue = 1
        numberPicker.displayedValues = adapter.orderTypeLabels.map {
            it.value
        }.toTypedArray()
        // Finds the stored key of row 1 among the ordered keys. For example "market" gives 1. If
        // the list has no row 1, getOrNull gives null and indexOf returns -1, so the picker keeps
        // minValue 0.
        val storedOrderTypeIndex = adapter.orderTypeLabels.keys.indexOf(adapter.items.getOrNull(1)?.value)
        if (storedOrderTypeIndex >= 0) numberPicker.value = storedOrderTypeIndex
        // Blocking descendant focus keeps the wheel's inner text field from taking focus, so the
        // keyboard does not open and the labels cannot be typed over.
        numberPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        val lp: WindowManager.LayoutParams = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (adapter.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        lp.width = displayMetrics.widthPixels / 5 * 4
        dialog.window?.attributes = lp

        val applyButton = dialog.findViewById<TextView>(R.id.numberPickerApplyButton)
        applyButton.setOnClickListener {
            applySellOrderType(adapter, numberPicker, dialog, it)
        }
        val cancelButton = dialog.findViewById<TextView>(R.id.numberPickerCancelButton)
        cancelButton.setOnClickListener {
            cancelSellOrderTypePicker(dialog, it)
        }
        dialog.show()
    }

    fun applySellOrderType(
        adapter: SellSettingsAdapter,
        numberPicker: NumberPicker,
        dialog: Dialog,
        it: View?
    ) {
        // The cast requires the adapter's context to be the sell settings activity that owns
        // updateSetting.
        val contextTemp = (adapter.context as PositionsEditHopperSellSettingsActivity)
        // The picker starts at the stored value when its key is known, otherwise at minValue, so
        // applying without scrolling keeps the stored key or falls back to "limit".
        contextTemp.updateSetting(
            "sell_order_type",
            adapter.orderTypeLabels.keys.elementAt(numberPicker.value)
        )
        dialog.dismiss()
    }

    /**
     * Only closes the dialog; the picked index is discarded.
     */
    fun cancelSellOrderTypePicker(dialog: Dialog, it: View?) {
        dialog.dismiss()
    }

    /**
     * Explains the order type row; the empty callback means closing it has no effect.
     */
    fun showSellOrderTypeInfo(adapter: SellSettingsAdapter, view: View?) {
        AlertDialogManager.getInstance()
            .show(
                DialogType.INFO,
                adapter.context,
                adapter.context.getString(R.string.sell_settings_order_type_info),
                adapter.context.getString(R.string.ok),
                adapter.context.getString(R.string.ok)
            ) {
            }
    }

    /**
     * Same number-only layout as the take-profit dialog, titled for max open time and asking for a
     * number of minutes. Apply goes to applyMaxOpenTime.
     */
    fun showMaxOpenTimeDialog(adapter: SellSettingsAdapter, view: View?) {
        val dialog = Dialog(adapter.context)
        dialog.setContentView(R.layout.alert_dialog_number_only)
        val topTitle = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText)
        topTitle.text = adapter.context.getString(R.string.max_open_time_sell)
        val topDescription =
            dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText)
        topDescription.text = adapter.context.getString(R.string.number_of_minutes)
        val inputText = dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit)
        inputText.hint = " ${adapter.context.getString(R.string.example)} : 6"
        val cancelButton = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton)
        cancelButton.setOnClickListener {
            cancelMaxOpenTimeDialog(dialog, it)
        }
        val applyButton = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton)
        applyButton.setOnClickListener {
            applyMaxOpenTime(dialog, adapter, it)
        }
        val lp: WindowManager.LayoutParams = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (adapter.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        lp.width = displayMetrics.widthPixels / 5 * 4
        dialog.show()
        dialog.window?.attributes = lp
    }

    private fun cancelMaxOpenTimeDialog(dialog: Dialog, it: View?) {
        dialog.dismiss()
    }

    /**
     * Stores the text under "max_open_time" only when it is not empty. For example "30" is passed
     * as "30", and an empty field stores nothing.
     */
    fun applyMaxOpenTime(dialog: Dialog, adapter: SellSettingsAdapter, it: View?) {
        if (dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString() != "") {
            (adapter.context as PositionsEditHopperSellSettingsActivity).updateSetting(
                "max_open_time",
                dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString()
            )
        }
        dialog.dismiss()
    }

    /**
     * Info alert for the max open time row, with no action on close.
     */
    fun showMaxOpenTimeInfo(adapter: SellSettingsAdapter, view: View?) {
        AlertDialogManager.getInstance()
            .show(
                DialogType.INFO,
                adapter.context,
                adapter.context.getString(R.string.sell_settings_max_open_time_sell_info),
                adapter.context.getString(R.string.ok),
                adapter.context.getString(R.string.ok)
            ) {
            }
    }

    /**
     * Number dialog for the ask percentage row; its hint shows only the percentage label, with no
     * example value.
     */
    fun showAskPercentageDialog(adapter: SellSettingsAdapter, view: View?) {
        val dialog = Dialog(adapter.context)
        dialog.setContentView(R.layout.alert_dialog_number_only)
        val topTitle = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText)
        topTitle.text = adapter.context.getString(R.string.percentage_ask)
        val topDescription =
            dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText)
        // The values in parentheses are fixed display text; the entered value is not checked
        // against them.
        topDescription.text = "${adapter.context.getString(R.string.percentage)} (5,10,90,100)"
        val inputText = dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit)
        inputText.hint = "${adapter.context.getString(R.string.percentage)}"
        val cancelButton = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton)
        cancelButton.setOnClickListener {
            cancelAskPercentageDialog(dialog, it)
        }
        val applyButton = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton)
        applyButton.setOnClickListener {
            applyAskPercentage(dialog, adapter, it)
        }
        val lp: WindowManager.LayoutParams = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (adapter.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        lp.width = displayMetrics.widthPixels / 5 * 4
        dialog.show()
        dialog.window?.attributes = lp
    }

    fun cancelAskPercentageDialog(dialog: Dialog, it: View?) {
        dialog.dismiss()
    }

    /**
     * Stores the typed text under "ask_percentage"; as with the other number dialogs, empty input
     * only dismisses.
     */
    fun applyAskPercentage(dialog: Dialog, adapter: SellSettingsAdapter, it: View?) {
        if (dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString() != "") {
            (adapter.context as PositionsEditHopperSellSettingsActivity).updateSetting(
                "ask_percentage",
                dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString()
            )
        }
        dialog.dismiss()
    }

    /**
     * Opened from the ask percentage row's info icon.
     */
    fun showAskPercentageInfo(adapter: SellSettingsAdapter, view: View?) {
        AlertDialogManager.getInstance()
            .show(
                DialogType.INFO,
                adapter.context,
                adapter.context.getString(R.string.sell_settings_percentage_ask_info),
                adapter.context.getString(R.string.ok),
                adapter.context.getString(R.string.ok)
            ) {
            }
    }

    /**
     * Opened from the ask percentage type row's info icon and shows the text resource named in the
     * call.
     */
    fun showSetPercentageInfo(adapter: SellSettingsAdapter, view: View?) {
        AlertDialogManager.getInstance()
            .show(
                DialogType.INFO,
                adapter.context,
                adapter.context.getString(R.string.sell_settings_percentage_ask_info),
                adapter.context.getString(R.string.ok),
                adapter.context.getString(R.string.ok)
            ) {
            }
    }

    /**
     * Works like showSellOrderTypePicker, but over askPercentageTypeLabels and the value stored at
     * row 4.
     */
    fun showAskPercentageTypePicker(adapter: SellSettingsAdapter, view: View?) {
        val dialog = Dialog(adapter.context)
        dialog.setContentView(R.layout.number_picker_dialog)
        val numberPicker = dialog.findViewById<NumberPicker>(R.id.alertNumberPicker)
        numberPicker.minValue = 0
        numberPicker.maxValue = 1
        numberPicker.displayedValues = adapter.askPercentageTypeLabels.map {
            it.value
        }.toTypedArray()
        // Example: a stored "lower" gives index 1 and preselects it; an unknown or missing value
        // gives -1 and leaves the wheel at 0.
        val storedAskTypeIndex = adapter.askPercentageTypeLabels.keys.indexOf(adapter.items.getOrNull(4)?.value)
        if (storedAskTypeIndex >= 0) numberPicker.value = storedAskTypeIndex
        numberPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        val lp: WindowManager.LayoutParams = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (adapter.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        lp.width = displayMetrics.widthPixels / 5 * 4
        dialog.window?.attributes = lp

        val applyButton = dialog.findViewById<TextView>(R.id.numberPickerApplyButton)
        applyButton.setOnClickListener {
            applyAskPercentageType(adapter, numberPicker, dialog, it)
        }
        val cancelButton = dialog.findViewById<TextView>(R.id.numberPickerCancelButton)
        cancelButton.setOnClickListener {
            cancelAskPercentageTypePicker(dialog, it)
        }
        dialog.show()
    }

    fun applyAskPercentageType(
        adapter: SellSettingsAdapter,
        numberPicker: NumberPicker,
        dialog: Dialog,
        it: View?
    ) {
        // Needs the same activity cast as the order type picker; any other context throws here.
        val contextTemp = (adapter.context as PositionsEditHopperSellSettingsActivity)
        // The index maps back through the same ordered keys as the displayed labels. An unscrolled
        // picker keeps the stored key, or stores "higher" when that key is unknown.
        contextTemp.updateSetting(
            "ask_percentage_type",
            adapter.askPercentageTypeLabels.keys.elementAt(numberPicker.value)
        )
        dialog.dismiss()
    }

    /**
     * Dismisses without calling updateSetting, so the stored type stays as it was.
     */
    fun cancelAskPercentageTypePicker(dialog: Dialog, it: View?) {
        dialog.dismiss()
    }
}
