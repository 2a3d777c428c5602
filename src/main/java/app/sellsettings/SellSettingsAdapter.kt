/*
 * Shows the sell settings as a list of title/value rows and lets the user edit each one through a
 * dialog. Rows are told apart only by comparing their title with localized strings. For the order
 * type and percentage ask type rows, the stored key is shown as its localized label. Tapping a row
 * opens a number picker or a numeric text dialog. Apply passes the chosen key or the typed text to
 * viewModel.updateSetting and closes the dialog. The adapter never changes its own rows after a
 * save, so the list only changes when updateItems is called with a new list.
 */
package app.sellsettings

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
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import alert.AlertDialogManager
import app.onboarding.model.TitleValueItem
import app.settings.viewmodel.OrderSettingsViewModel
import dialog.DialogResult
import dialog.DialogType
import com.mellavel.BaseApplication
import com.mellavel.R
import holders.EditHopperViewHolder

class SellSettingsAdapter(
    val context: Context,
    var items: ArrayList<TitleValueItem>,
    val viewModel: OrderSettingsViewModel
) : RecyclerView.Adapter<EditHopperViewHolder>() {

    /**
     * Maps stored order type keys to display labels. mutableMapOf keeps insertion order, so index
     * i of keys and index i of values always describe the same option. The picker dialogs rely on
     * this when they turn a picker index back into a key.
     */
    val orderTypeLabels: Map<String, String> = mutableMapOf(
        "limit" to context.getString(R.string.limit),
        "market" to context.getString(R.string.market)
    )

    /**
     * Same key-to-label pairing for the percentage ask type, with matching key and value order
     * that the picker depends on.
     */
    val percentageTypeLabels: Map<String, String> = mutableMapOf(
        "higher" to context.getString(R.string.higher),
        "lower"  to context.getString(R.string.lower)
    )

    override fun getItemCount(): Int = items.size

    /**
     * Swaps the whole list reference and redraws every row. There is no diffing, and the caller's
     * list is kept, not copied.
     */
    fun updateItems(newItems: ArrayList<TitleValueItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditHopperViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.positions_edit_hopper_regular_cell_single_row, parent, false)
        return EditHopperViewHolder(view)
    }

    /**
     * Holders are recycled, so the title colour, enabled state and both click listeners are reset
     * on every bind. This stops a reused row from keeping a previous row's state or handlers.
     */
    override fun onBindViewHolder(holder: EditHopperViewHolder, position: Int) {
        val item = items[position]

        holder.mainText.text  = item.title
        // A missing value shows "-". The two keyed rows below override this text even when the
        // value is empty.
        holder.valueText.text = if (item.value.isEmpty()) "-" else item.value

        holder.mainText.setTextColor(
            ContextCompat.getColor(BaseApplication.instance, R.color.white)
        )
        holder.itemView.isEnabled = true

        holder.infoImage.setOnClickListener {
            showInfoDialog(item, it)
        }

        // The listener captures this bind's item, so a recycled holder always acts on the row it
        // currently shows.
        holder.itemView.setOnClickListener {
            onItemClick(item, holder, it)
        }

        when {
            // The raw value is replaced with its label. Example: value "market" shows the market
            // label. The match is case-sensitive, so an unknown key such as "Market" leaves the
            // text blank, not "-".
            item.title == context.getString(R.string.order_type) -> {
                var displayText = ""
                for (key in orderTypeLabels.keys) {
                    if (key == item.value) {
                        displayText = orderTypeLabels[key] ?: "-"
                    }
                }
                holder.valueText.text = displayText
            }
            // Same label lookup for the percentage ask type; a value outside "higher"/"lower"
            // displays as an empty string.
            item.title == context.getString(R.string.percentage_ask_type) -> {
                var displayText = ""
                for (key in percentageTypeLabels.keys) {
                    if (key == item.value) {
                        displayText = percentageTypeLabels[key] ?: "-"
                    }
                }
                holder.valueText.text = displayText
            }
        }
    }

    /**
     * Only four titles have help text; an info tap on any other row does nothing. The OK string is
     * used for both buttons, and the result callback ignores which one was pressed.
     */
    private fun showInfoDialog(item: TitleValueItem, view: View) {
        val ok = context.getString(R.string.ok)

        when (item.title) {
            context.getString(R.string.order_type) -> {
                AlertDialogManager.getInstance().show(
                    DialogType.SUCCESS,
                    context,
                    context.getString(R.string.sell_order_type_info),
                    ok, ok,
                    { _: DialogResult -> })
            }
            context.getString(R.string.percentage_ask) -> {
                AlertDialogManager.getInstance().show(
                    DialogType.SUCCESS,
                    context,
                    context.getString(R.string.sell_settings_percentage_ask_info),
                    ok, ok,
                    { _: DialogResult -> })
            }
            context.getString(R.string.percentage_ask_type) -> {
                AlertDialogManager.getInstance().show(
                    DialogType.SUCCESS,
                    context,
                    context.getString(R.string.sell_settings_percentage_ask_type_info),
                    ok, ok,
                    { _: DialogResult -> })
            }
            context.getString(R.string.max_open_time_sell) -> {
                AlertDialogManager.getInstance().show(
                    DialogType.SUCCESS,
                    context,
                    context.getString(R.string.max_open_time_sell_info),
                    ok, ok,
                    { _: DialogResult -> })
            }
        }
    }

    /**
     * Dispatches on the row title, so titles must come from the same string resources. Rows with
     * any other title ignore taps.
     */
    private fun onItemClick(item: TitleValueItem, holder: EditHopperViewHolder, view: View) {
        when (item.title) {
            context.getString(R.string.order_type) ->
                showOrderTypeDialog(holder)
            context.getString(R.string.percentage_ask) ->
                showAskPercentageDialog(holder)
            context.getString(R.string.percentage_ask_type) ->
                showAskPercentageTypeDialog(holder)
            context.getString(R.string.max_open_time_sell) ->
                showMaxOpenTimeDialog(holder)
        }
    }

    /** Dialog: Sell order type (Limit / Market) */
    private fun showOrderTypeDialog(holder: EditHopperViewHolder) {
        // A new Dialog is built on each tap; nothing is cached between openings.
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.number_picker_dialog)

        val displayedValues = orderTypeLabels.values.toTypedArray()
        val modeKeys        = orderTypeLabels.keys.toTypedArray()
        // Turns the saved key into a picker index. Example: "market" gives 1. A missing or unknown
        // key gives -1, which falls back to 0, the first key, "limit".
        var currentValue    = modeKeys.indexOf(viewModel.orderType)
        if (currentValue == -1) currentValue = 0

        val numberPicker = dialog.findViewById<NumberPicker>(R.id.alertNumberPicker).apply {
            minValue = 0
            // With two labels the range is 0..1. displayedValues must cover this whole range, so
            // it is set after minValue and maxValue.
            maxValue = displayedValues.size - 1
            this.displayedValues = displayedValues
            value = currentValue
            // Blocks the picker's inner text field from taking focus, so a value can only be
            // chosen by scrolling and not typed.
            descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        }

        dialog.findViewById<TextView>(R.id.numberPickerApplyButton)
            .setOnClickListener { view -> saveSellOrderType(modeKeys, numberPicker, dialog, view) }
        dialog.findViewById<TextView>(R.id.numberPickerCancelButton)
            .setOnClickListener { view -> dismissOrderTypePicker(dialog, view) }

        // The dialog width is four fifths of the screen width, divided before multiplying.
        // Example: 1080 px gives 864, and 1079 gives 215*4 = 860. The cast needs an Activity
        // context, otherwise it throws ClassCastException.
        val lp = WindowManager.LayoutParams().apply {
            copyFrom(dialog.window?.attributes)
            val dm = DisplayMetrics()
            (context as android.app.Activity).windowManager.defaultDisplay.getMetrics(dm)
            width = dm.widthPixels / 5 * 4
        }
        dialog.window?.attributes = lp
        dialog.show()
    }

    private fun saveSellOrderType(
        modeKeys: Array<String>,
        numberPicker: NumberPicker,
        dialog: Dialog,
        view: View
    ) {
        // The picker value is an index into modeKeys, so the stored key, not the translated label,
        // is saved under "sell_order_type".
        viewModel.updateSetting("sell_order_type", modeKeys[numberPicker.value])
        dialog.dismiss()
    }

    private fun dismissOrderTypePicker(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    /** Dialog: Ask Percentage */
    private fun showAskPercentageDialog(holder: EditHopperViewHolder) {
        val dialog = Dialog(context)
        // The numeric-input layout is shared with the max open time dialog, so both header texts
        // are set on every opening.
        dialog.setContentView(R.layout.alert_dialog_number_only)

        dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText)
            .text = context.getString(R.string.percentage_ask)
        dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText)
            .text = context.getString(R.string.ask_percentage)

        val editText = dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit)
        editText.hint = context.getString(R.string.percentage)
        // Pre-fills the field with the current value, so Apply without editing saves the same text
        // again.
        editText.setText(viewModel.askPercentage)

        dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton)
            .setOnClickListener { view -> saveAskPercentage(editText, dialog, view) }
        dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton)
            .setOnClickListener { view -> dismissAskPercentageDialog(dialog, view) }

        val lp = WindowManager.LayoutParams().apply {
            copyFrom(dialog.window?.attributes)
            val dm = DisplayMetrics()
            (context as android.app.Activity).windowManager.defaultDisplay.getMetrics(dm)
            width = dm.widthPixels / 5 * 4
        }
        dialog.window?.attributes = lp
        dialog.show()
    }

    private fun saveAskPercentage(editText: EditText, dialog: Dialog, view: View) {
        val value = editText.text.toString()
        // Empty input leaves the setting unchanged but still closes the dialog. Any non-empty text
        // is passed through as is, with no further checks here.
        if (value.isNotEmpty()) viewModel.updateSetting("ask_percentage", value)
        dialog.dismiss()
    }

    private fun dismissAskPercentageDialog(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    /** Dialog: Max Open Time */
    private fun showMaxOpenTimeDialog(holder: EditHopperViewHolder) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.alert_dialog_number_only)

        dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText)
            .text = context.getString(R.string.max_open_time_sell)
        // The description is cleared because this shared layout has no explanation for this
        // setting.
        dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text = ""

        val editText = dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit)
        // Unlike the ask percentage dialog, no hint is set, so only the layout's default hint
        // applies.
        editText.setText(viewModel.maxOpenTime)

        dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton)
            .setOnClickListener { view -> saveMaxOpenTime(editText, dialog, view) }
        dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton)
            .setOnClickListener { view -> dismissMaxOpenTimeDialog(dialog, view) }

        val lp = WindowManager.LayoutParams().apply {
            copyFrom(dialog.window?.attributes)
            val dm = DisplayMetrics()
            (context as android.app.Activity).windowManager.defaultDisplay.getMetrics(dm)
            width = dm.widthPixels / 5 * 4
        }
        dialog.window?.attributes = lp
        dialog.show()
    }

    private fun saveMaxOpenTime(editText: EditText, dialog: Dialog, view: View) {
        val value = editText.text.toString()
        // Same rule as the ask percentage dialog: empty text is ignored, and non-empty text is
        // saved under "max_open_time".
        if (value.isNotEmpty()) viewModel.updateSetting("max_open_time", value)
        dialog.dismiss()
    }

    private fun dismissMaxOpenTimeDialog(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    /** Dialog: Ask Percentage Type (Higher / Lower) */
    private fun showAskPercentageTypeDialog(holder: EditHopperViewHolder) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.number_picker_dialog)

        val displayedValues = percentageTypeLabels.values.toTypedArray()
        val modeKeys        = percentageTypeLabels.keys.toTypedArray()
        // Lowercased before lookup, so a saved "Higher" still selects the "higher" entry. The row
        // label lookup in onBindViewHolder does no such normalizing.
        val savedValue      = viewModel.askPercentageType.lowercase()
        var currentValue    = modeKeys.indexOf(savedValue)
        // An unmatched value falls back to index 0, which is "higher".
        if (currentValue == -1) currentValue = 0

        val numberPicker = dialog.findViewById<NumberPicker>(R.id.alertNumberPicker).apply {
            minValue = 0
            maxValue = displayedValues.size - 1
            this.displayedValues = displayedValues
            value = currentValue
            descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        }

        dialog.findViewById<TextView>(R.id.numberPickerApplyButton)
            .setOnClickListener { view -> saveAskPercentageType(modeKeys, numberPicker, dialog, view) }
        dialog.findViewById<TextView>(R.id.numberPickerCancelButton)
            .setOnClickListener { view -> dismissAskTypePicker(dialog, view) }

        val lp = WindowManager.LayoutParams().apply {
            copyFrom(dialog.window?.attributes)
            val dm = DisplayMetrics()
            (context as android.app.Activity).windowManager.defaultDisplay.getMetrics(dm)
            width = dm.widthPixels / 5 * 4
        }
        dialog.window?.attributes = lp
        dialog.show()
    }

    private fun saveAskPercentageType(
        modeKeys: Array<String>,
        numberPicker: NumberPicker,
        dialog: Dialog,
        view: View
    ) {
        // Saves the lowercase key at the picker's index under "ask_percentage_type".
        viewModel.updateSetting("ask_percentage_type", modeKeys[numberPicker.value])
        dialog.dismiss()
    }

    private fun dismissAskTypePicker(dialog: Dialog, view: View) {
        dialog.dismiss()
    }
}
