/*
 * Shows a list of title/value setting rows and lets the user edit four of them through dialogs.
 * Each branch is chosen by comparing a row's title with a localized string, so a row reacts only
 * if its title matches one exactly. Tapping a row opens a number field or a picker prefilled from
 * viewModel; Apply saves the value through viewModel.setSetting under a fixed key. The rows
 * themselves change only when updateItems supplies a new list. The two label maps turn stored keys
 * into localized text, both for the rows and for the pickers.
 */
package app.ui.positionedit

import alert.AlertDialogManager
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.hopper.config.HopperSettingsViewModel
import app.onboarding.model.TitleValueItem
import dialog.DialogType
import com.mellavel.BaseApplication
import com.mellavel.R
import holders.EditHopperViewHolder

/**
 * context must be an Activity, because every show*Dialog method casts it to read the screen width;
 * any other Context throws ClassCastException when a dialog opens.
 */
class OrderEditAdapter(
    private val context: Context,
    private var items: ArrayList<TitleValueItem>,
    private val viewModel: HopperSettingsViewModel
) : RecyclerView.Adapter<EditHopperViewHolder>() {
    /**
     * Maps each stored order-type key to its localized label. mutableMapOf keeps insertion order,
     * so keys and values line up index by index ("limit" is 0, "market" is 1). showOrderTypeDialog
     * relies on this to turn a picker index back into a key.
     */
    val orderTypeLabels: MutableMap<String, String> = mutableMapOf(
        "limit" to context.getString(R.string.limit),
        "market" to context.getString(R.string.market)
    )
    /**
     * Bid-type counterpart of orderTypeLabels with the same ordering rule: "lower" is index 0 and
     * "higher" is index 1.
     */
    val bidTypeLabels: MutableMap<String, String> = mutableMapOf(
        "lower" to context.getString(R.string.lower),
        "higher" to context.getString(R.string.higher)
    )
    /**
     * Replaces the whole list and asks RecyclerView to rebind every row, since no per-item change
     * is reported.
     */
    fun updateItems(newItems: ArrayList<TitleValueItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(
        holder: EditHopperViewHolder,
        position: Int
    ) {
        val item: TitleValueItem = items[position]
        holder.mainText.setText(item.title)
        // An empty value is shown as "-", but the two keyed rows below overwrite this text.
        holder.valueText.setText(if (item.value.length == 0) "-" else item.value)
        // Title colour and enabled state are set on every bind, so a recycled holder looks the
        // same whatever row it showed before.
        holder.mainText.setTextColor(
            ContextCompat.getColor(
                BaseApplication.instance,
                R.color.white
            )
        )
        holder.itemView.setEnabled(true)
        // Listeners are rebound on each bind and capture this row's item, so a recycled view never
        // acts on an earlier row.
        holder.infoImage.setOnClickListener(View.OnClickListener { onInfoClick(item, it) })
        holder.itemView.setOnClickListener(View.OnClickListener { onItemClick(item, holder, it) })
        // Translates the stored key into its label by exact match. For example, value "market"
        // shows R.string.market. If no key matches, including an empty value, parsedData stays "",
        // so the row shows blank text rather than the "-" set above.
        if(item.title == context.getString(R.string.order_type)) {
            var parsedData = ""
            for(k in orderTypeLabels.keys) {
                if(k == item.value) {
                    parsedData = orderTypeLabels.get(k)?:"-"
                }
            }
            holder.valueText.setText(parsedData)
        } else if(item.title == context.getString(R.string.percentage_bid_type)) {
            var parsedData = ""
            for(k in bidTypeLabels.keys) {
                if(k == item.value) {
                    parsedData = bidTypeLabels.get(k)?:"-"
                }
            }
            holder.valueText.setText(parsedData)
        }
    }

    /**
     * Every row uses the same layout; viewType is not consulted.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): EditHopperViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        // inflate regular layout
        val itemView: View = layoutInflater.inflate(
            R.layout.positions_edit_hopper_regular_cell_single_row,
            parent, false
        )
        return EditHopperViewHolder(itemView)
    }

    /**
     * Shows a one-button info alert chosen by the row title. A title matching none of the four
     * strings does nothing, and the empty lambda means the alert's result is ignored.
     */
    private fun onInfoClick(item: TitleValueItem, view: View) {
        if (item.title.equals(context.getString(R.string.order_type))) {
            AlertDialogManager.getInstance().show(
                DialogType.SUCCESS, context,
                context.getString(R.string.buy_order_type_info),
                context.getString(R.string.ok),
                context.getString(R.string.ok)
            ) {}
        } else if (item.title.equals(context.getString(R.string.percentage_bid))) {
            AlertDialogManager.getInstance().show(
                DialogType.SUCCESS, context,
                context.getString(R.string.percentage_bid_info),
                context.getString(R.string.ok),
                context.getString(R.string.ok)
            ) {}
        } else if (item.title.equals(context.getString(R.string.percentage_bid_type))) {
            AlertDialogManager.getInstance().show(
                DialogType.SUCCESS, context,
                context.getString(R.string.percentage_bid_type_info),
                context.getString(R.string.ok),
                context.getString(R.string.ok)
            ) {}
        }
        else if (item.title.equals(context.getString(R.string.max_time_buy))) {
            AlertDialogManager.getInstance().show(
                DialogType.SUCCESS, context,
                context.getString(R.string.max_open_time_buy_info),
                context.getString(R.string.ok),
                context.getString(R.string.ok)
            ) {}
        }
    }

    /**
     * Routes a row tap to one of four dialogs by its title; any other title ignores the tap.
     */
    private fun onItemClick(item: TitleValueItem, holder: EditHopperViewHolder, view: View) {
        if (item.title.equals(context.getString(R.string.order_type))) {
            showOrderTypeDialog(holder)
        } else if (item.title.equals(context.getString(R.string.percentage_bid))) {
            showPercentageBidDialog(holder)
        } else if (item.title.equals(context.getString(R.string.percentage_bid_type))) {
            showBidTypeDialog(holder)
        } else if (item.title.equals(context.getString(R.string.max_time_buy))) {
            showMaxTimeDialog(holder)
        }
    }

    /**
     * Saves the typed text unchanged under "bid_percentage" only when it is non-empty. An empty
     * field leaves the setting as it was, but the dialog still closes.
     */
    private fun onPercentageApply(edittext: EditText, dialog: Dialog, view: View) {
        val newValue = edittext.text.toString()
        if (newValue.length > 0) {
            viewModel.setSetting("bid_percentage", newValue)
        }
        dialog.dismiss()
    }

    private fun onPercentageCancel(dialog: Dialog, view: View) {
        dialog.dismiss()
    }
    /**
     * Same rule as onPercentageApply, but under the key "max_open_time_buy".
     */
    private fun onMaxTimeApply(edittext: EditText, dialog: Dialog, view: View) {
        val newValue = edittext.text.toString()
        if (newValue.length > 0) {
            viewModel.setSetting("max_open_time_buy", newValue)
        }
        dialog.dismiss()
    }

    private fun onMaxTimeCancel(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    /**
     * picker.value indexes the array passed in, which callers fill from the map's keys. So the
     * saved value is a key such as "limit", not the displayed label.
     */
    private fun onOrderTypeApply(
        labels: Array<String>,
        picker: NumberPicker,
        dialog: Dialog,
        view: View
    ) {
        // The index is always in range, because the picker spans 0 to size - 1 of the same-sized
        // arrays.
        viewModel.setSetting("buy_order_type", labels.get(picker.value))
        dialog.dismiss()
    }

    private fun onOrderTypeCancel(dialog: Dialog, view: View) {
        dialog.dismiss()
    }
    private fun onBidTypeApply(
        labels: Array<String>,
        picker: NumberPicker,
        dialog: Dialog,
        view: View
    ) {
        // Saves a bid-type key, such as "lower", under "bid_percentage_type".
        viewModel.setSetting("bid_percentage_type", labels.get(picker.value))
        dialog.dismiss()
    }

    private fun onBidTypeCancel(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    /**
     * Opens the number-only dialog, prefilled with the current viewModel.bidPercentage so Apply
     * without edits re-saves it.
     */
    fun showPercentageBidDialog(holder: EditHopperViewHolder) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.alert_dialog_number_only)
        val headerTitle: TextView = dialog.findViewById(R.id.alertDialogNumberOnlyTopTitleText)
        headerTitle.setText(context.getString(R.string.percentage_bid))
        val headerSubTitle: TextView =
            dialog.findViewById(R.id.alertDialogNumberOnlyTopDescriptionText)
        headerSubTitle.setText(context.getString(R.string.bid_perc))
        val edittext: EditText =
            dialog.findViewById(R.id.alertDialogNumberOnlyTextEdit)
        edittext.setHint(context.getString(R.string.percentage))
        edittext.setText(viewModel.bidPercentage)

        val applyButton: TextView =
            dialog.findViewById(R.id.alertDialogNumberOnlyApplyButton)
        applyButton.setOnClickListener(View.OnClickListener { onPercentageApply(edittext, dialog, it) })

        val cancelButton: TextView =
            dialog.findViewById(R.id.alertDialogNumberOnlyCancelButton)
        cancelButton.setOnClickListener(View.OnClickListener { onPercentageCancel(dialog, it) })

        val lp = WindowManager.LayoutParams()
        val window: Window? = dialog.window
        // Starts from the dialog's current window attributes so that only the width is overridden
        // below.
        lp.copyFrom(window?.attributes)
        // The dialog takes four fifths of the screen width
        val displayMetrics = DisplayMetrics()
        // The display width is read through the Activity's WindowManager, which is why context has
        // to be an Activity.
        val windowManager: WindowManager = (context as Activity).windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        // Integer division happens before the multiply, so 1080 px gives 216 * 4 = 864, and 1084
        // px also gives 864.
        val minWidth: Int = (width / 5)
        lp.width = minWidth * 4
        dialog.window?.attributes = lp
        // The width is applied before show(), so the dialog first appears at four fifths of the
        // screen.
        dialog.show()
    }

    fun showMaxTimeDialog(holder: EditHopperViewHolder) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.alert_dialog_number_only)
        val headerTitle: TextView = dialog.findViewById(R.id.alertDialogNumberOnlyTopTitleText)
        headerTitle.setText(context.getString(R.string.max_time_buy))
        val headerSubTitle: TextView =
            dialog.findViewById(R.id.alertDialogNumberOnlyTopDescriptionText)
        // This dialog has no description and sets no hint; the field starts with
        // viewModel.maxOpenTimeBuy.
        headerSubTitle.setText("")
        val edittext: EditText =
            dialog.findViewById(R.id.alertDialogNumberOnlyTextEdit)
        edittext.setText(viewModel.maxOpenTimeBuy)

        val applyButton: TextView =
            dialog.findViewById(R.id.alertDialogNumberOnlyApplyButton)
        applyButton.setOnClickListener(View.OnClickListener { onMaxTimeApply(edittext, dialog, it) })

        val cancelButton: TextView =
            dialog.findViewById(R.id.alertDialogNumberOnlyCancelButton)
        cancelButton.setOnClickListener(View.OnClickListener { onMaxTimeCancel(dialog, it) })

        val lp = WindowManager.LayoutParams()
        val window: Window? = dialog.window
        lp.copyFrom(window?.attributes)
        // The dialog takes four fifths of the screen width
        val displayMetrics = DisplayMetrics()
        val windowManager: WindowManager = (context as Activity).windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        val minWidth: Int = (width / 5)
        lp.width = minWidth * 4
        dialog.window?.attributes = lp
        dialog.show()
    }

    fun showOrderTypeDialog(holder: EditHopperViewHolder) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.number_picker_dialog)
        // Labels are shown in the picker, while keys are what gets saved. Both arrays come from
        // the same map, so entry i of each belongs together.
        val labelsList: Array<String> = orderTypeLabels.values.toTypedArray()
        val keysList: Array<String> = orderTypeLabels.keys.toTypedArray()
        // indexOf gives -1 when the current order type is not a known key; the picker then starts
        // at 0, which is "limit".
        var index = keysList.indexOf(viewModel.orderType)

        val picker: NumberPicker = dialog.findViewById(R.id.alertNumberPicker)
        picker.minValue = 0
        // With two entries, the range is 0..1. displayedValues must supply a label for every value
        // in that range.
        picker.maxValue = labelsList.size - 1
        picker.displayedValues = labelsList
        picker.value = if (index != -1) index else 0
        // Blocks focus on the picker's inner text field, so a choice can only be made by
        // scrolling, not by typing.
        picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

        val applyButton: TextView = dialog.findViewById(R.id.numberPickerApplyButton)
        // keysList is passed as the labels argument, so Apply stores the key at the chosen index.
        applyButton.setOnClickListener(View.OnClickListener { onOrderTypeApply(keysList, picker, dialog, it) })

        val cancelButton: TextView = dialog.findViewById(R.id.numberPickerCancelButton)
        cancelButton.setOnClickListener(View.OnClickListener { onOrderTypeCancel(dialog, it) })

        val lp = WindowManager.LayoutParams()
        val window: Window? = dialog.window
        lp.copyFrom(window?.attributes)
        // The dialog takes four fifths of the screen width
        val displayMetrics = DisplayMetrics()
        val windowManager: WindowManager = (context as Activity).windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        val minWidth: Int = (width / 5)
        lp.width = minWidth * 4
        dialog.window?.attributes = lp
        dialog.show()
    }

    fun showBidTypeDialog(holder: EditHopperViewHolder) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.number_picker_dialog)
        val labelsList: Array<String> = bidTypeLabels.values.toTypedArray()
        val keysList: Array<String> = bidTypeLabels.keys.toTypedArray()
        // An unknown current bid type gives -1, and the picker falls back to index 0, "lower".
        var index = keysList.indexOf(viewModel.bidPercentageType)

        val picker: NumberPicker = dialog.findViewById(R.id.alertNumberPicker)
        picker.minValue = 0
        picker.maxValue = labelsList.size - 1
        picker.displayedValues = labelsList
        picker.value = if (index != -1) index else 0
        picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

        val applyButton: TextView = dialog.findViewById(R.id.numberPickerApplyButton)
        // As with the order-type picker, keysList is passed so that the saved value is a key.
        applyButton.setOnClickListener(View.OnClickListener { onBidTypeApply(keysList, picker, dialog, it) })

        val cancelButton: TextView = dialog.findViewById(R.id.numberPickerCancelButton)
        cancelButton.setOnClickListener(View.OnClickListener { onBidTypeCancel(dialog, it) })

        val lp = WindowManager.LayoutParams()
        val window: Window? = dialog.window
        lp.copyFrom(window?.attributes)
        // The dialog takes four fifths of the screen width
        val displayMetrics = DisplayMetrics()
        val windowManager: WindowManager = (context as Activity).windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        val minWidth: Int = (width / 5)
        lp.width = minWidth * 4
        dialog.window?.attributes = lp
        dialog.show()
    }
}
