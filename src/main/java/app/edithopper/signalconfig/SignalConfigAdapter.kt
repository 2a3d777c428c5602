/*
 * Backs the signal config edit list: it turns TitleValueItem rows into title, value and switch
 * cells, then wires each of positions 0 to 10 to one setting by its index. Toggling a switch,
 * applying a number dialog or picking a percent type all end in updateConfigValue on the hosting
 * SignalConfigDetailActivity, with a setting key and a string value, so the context passed in must
 * be that activity. Info icons open an informational dialog through AlertDialogManager. The two
 * percent-type pickers share percentTypeLabels, whose key order ties picker indexes to stored
 * values, and they read the current value straight from items[4] and items[6].
 */
package app.edithopper.signalconfig

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import alert.AlertDialogManager
import dialog.DialogType
import app.onboarding.model.TitleValueItem
import com.mellavel.R
import com.mellavel.screens.edit_hopper.signal_config.signal_config_detail.SignalConfigDetailActivity
import holders.EditHopperCellViewHolder
import holders.EditHopperSwitchViewHolder
import holders.EditHopperViewHolder

/**
 * The context must be a SignalConfigDetailActivity, because every change handler casts it to that
 * type and the dialog sizing casts it to Activity to read the screen width. items is indexed by
 * adapter position, and onBindViewHolder gives positions 0 to 10 each a fixed meaning, so the list
 * order is part of the contract with whoever builds it.
 */
class SignalConfigAdapter(
    val context: Context,
    val items: ArrayList<TitleValueItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * These view type codes are matched against each item's viewType in getItemViewType.
         */
        const val TYPE_TITLE = 1
        const val TYPE_REGULAR = 2
        const val TYPE_SWITCH = 3
    }

    /**
     * Maps stored percent-type values to localized labels. mutableMapOf keeps insertion order, so
     * "higher" is index 0 and "lower" is index 1. The pickers use those indexes both to preselect
     * a row and to map the chosen row back to a key, so reordering or adding entries changes what
     * gets stored and must still match the pickers' maxValue of 1.
     */
    val percentTypeLabels = mutableMapOf(
        "higher" to context.getString(R.string.higher),
        "lower" to context.getString(R.string.lower)
    )

    /**
     * Same value-to-label shape as percentTypeLabels, for the "limit" and "market" order types.
     */
    val orderTypeLabels = mutableMapOf(
        "limit" to context.getString(R.string.limit),
        "market" to context.getString(R.string.market)
    )

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The view type comes from the item's viewType, so whoever builds the list must set it to
     * TYPE_TITLE, TYPE_REGULAR or TYPE_SWITCH. Any other value falls through to the regular layout
     * in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    /**
     * Each branch inflates with attachToRoot false because RecyclerView attaches the row view
     * itself once the holder is returned.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_TITLE -> {
                val binding = LayoutInflater.from(context).inflate(
                    R.layout.positions_edit_hopper_title_cell_single_row,
                    parent,
                    false
                )

                EditHopperCellViewHolder(binding)
            }
            TYPE_REGULAR -> {
                val binding = LayoutInflater.from(context)
                    .inflate(R.layout.positions_edit_hopper_regular_cell_single_row, parent, false)

                EditHopperViewHolder(binding)
            }
            TYPE_SWITCH -> {
                val binding = LayoutInflater.from(context)
                    .inflate(R.layout.positions_edit_hopper_switch_cell_single_row, parent, false)

                EditHopperSwitchViewHolder(binding)
            }
            else -> {
                val binding = LayoutInflater.from(context).inflate(
                    R.layout.positions_edit_hopper_regular_cell_single_row,
                    parent,
                    false
                )

                EditHopperViewHolder(binding)
            }
        }
    }

    /**
     * Binding runs in two passes. The first, by holder type, fills the title, the value or the
     * toggle from the item. The second, by position, attaches the click and toggle handlers for
     * that row's setting. The position pass casts the holder, so the list must put switch items at
     * 0, 1, 8, 9 and 10 and regular items at 2 to 7, or the cast throws ClassCastException.
     * Positions past 10 get only the first pass.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewItem = items[position]

        if (holder is EditHopperCellViewHolder) {
            holder.titleText.text = viewItem.title
        } else if (holder is EditHopperViewHolder) {
            holder.mainText.text = viewItem.title
            // An empty value shows as "-", for example an unset buy amount. Positions 4 and 6
            // overwrite this text below with a label.
            holder.valueText.text = if (viewItem.value == "") "-" else viewItem.value
        } else if (holder is EditHopperSwitchViewHolder) {
            holder.mainText.text = viewItem.title
            // The old listener is removed before isChecked is set because a recycled holder still
            // carries the previous row's listener. Setting isChecked with it attached would fire
            // it and write this row's state under another setting's key.
            holder.toggle.setOnCheckedChangeListener(null)
            // A switch counts as on only for the exact string "1"; "0", "" or "true" all show it
            // off.
            holder.toggle.isChecked = viewItem.value == "1"
        }

        // Each row position is bound to a fixed signal config setting
        when (position) {
            // Setting the toggle here fires no handler, because the listener was cleared in the
            // first pass. The new listener is attached only after isChecked is set, so binding
            // itself never calls updateConfigValue.
            0 -> {
                holder as EditHopperSwitchViewHolder
                val item = items[position]

                holder.mainText.text = item.title
                holder.toggle.isChecked = item.value == "1"
                holder.toggle.setOnCheckedChangeListener { button, isChecked ->
                    onPauseSwitchChanged(button, isChecked)
                }
                holder.infoImage.setOnClickListener {
                    onPauseInfoClick(it)
                }
            }
            1 -> {
                holder as EditHopperSwitchViewHolder
                val item = items[position]

                holder.mainText.text = item.title
                holder.toggle.isChecked = item.value == "1"
                holder.toggle.setOnCheckedChangeListener { button, isChecked ->
                    onMarketOrderChanged(button, isChecked)
                }
                holder.infoImage.setOnClickListener {
                    onMarketOrderInfoClick(it)
                }
            }
            // Regular rows keep the value text set in the first pass. Only the row tap and the
            // info icon are wired here, each opening its own dialog.
            2 -> {
                holder as EditHopperViewHolder
                holder.itemView.setOnClickListener {
                    onBuyAmountClick(it)
                }
                holder.infoImage.setOnClickListener {
                    onBuyAmountInfoClick(it)
                }
            }
            3 -> {
                holder as EditHopperViewHolder
                holder.itemView.setOnClickListener {
                    onTakeProfitClick(it)
                }
                holder.infoImage.setOnClickListener {
                    onTakeProfitInfoClick(it)
                }
            }
            // The stored value becomes its label by matching it against the percentTypeLabels
            // keys, so "lower" shows the lower label. A value that matches no key leaves typeLabel
            // empty, and the row then shows blank text instead of the "-" from the first pass.
            4 -> {
                holder as EditHopperViewHolder
                val viewItem = items[position]

                var typeLabel = ""
                for (item in percentTypeLabels.keys) {
                    if (item == viewItem.value) {
                        typeLabel = percentTypeLabels[item] ?: "-"
                    }
                }
                holder.valueText.text = typeLabel

                holder.itemView.setOnClickListener {
                    onBidTypeClick(it)
                }
                holder.infoImage.setOnClickListener {
                    onBidTypeInfoClick(it)
                }
            }
            5 -> {
                holder as EditHopperViewHolder

                holder.itemView.setOnClickListener {
                    onBidPercentageClick(it)
                }
                holder.infoImage.setOnClickListener {
                    onBidPercentageInfoClick(it)
                }
            }
            // Same label lookup as position 4, applied to the ask side; a value matching no key
            // again leaves the text blank.
            6 -> {
                holder as EditHopperViewHolder
                val viewItem = items[position]

                var typeLabel = ""
                for (item in percentTypeLabels.keys) {
                    if (item == viewItem.value) {
                        typeLabel = percentTypeLabels[item] ?: "-"
                    }
                }
                holder.valueText.text = typeLabel

                holder.itemView.setOnClickListener {
                    onAskTypeClick(it)
                }
                holder.infoImage.setOnClickListener {
                    onAskTypeInfoClick(it)
                }
            }
            7 -> {
                holder as EditHopperViewHolder

                holder.itemView.setOnClickListener {
                    onAskPercentageClick(it)
                }
                holder.infoImage.setOnClickListener {
                    onAskPercentageInfoClick(it)
                }
            }
            // Positions 8, 9 and 10 follow the same switch pattern as 0 and 1, each with its own
            // handler and its own key.
            8 -> {
                holder as EditHopperSwitchViewHolder
                val item = items[position]

                holder.mainText.text = item.title
                holder.toggle.isChecked = item.value == "1"
                holder.toggle.setOnCheckedChangeListener { button, isChecked ->
                    onFollowSellSignalsChanged(button, isChecked)
                }
                holder.infoImage.setOnClickListener {
                    onFollowSellSignalsInfoClick(it)
                }
            }
            9 -> {
                holder as EditHopperSwitchViewHolder
                val item = items[position]

                holder.mainText.text = item.title
                holder.toggle.isChecked = item.value == "1"
                holder.toggle.setOnCheckedChangeListener { button, isChecked ->
                    onUseSignalConfigChanged(button, isChecked)
                }
                holder.infoImage.setOnClickListener {
                    onSignalsConfigInfoClick(it)
                }
            }
            10 -> {
                holder as EditHopperSwitchViewHolder
                val item = items[position]

                holder.mainText.text = item.title
                holder.toggle.isChecked = item.value == "1"
                holder.toggle.setOnCheckedChangeListener { button, isChecked ->
                    onAllowAllCoinsChanged(button, isChecked)
                }
                holder.infoImage.setOnClickListener {
                    onAllowAllCoinsInfoClick(it)
                }
            }
        }
    }

    /**
     * Only the row's click listener is cleared here. The toggle listener is dropped and replaced
     * during the next bind instead.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)

        holder.itemView.setOnClickListener(null)
    }

    /**
     * Switch handlers turn the checked state into "1" or "0", the same encoding onBindViewHolder
     * reads back with value == "1". For example, turning the switch on stores "1" under "pause".
     */
    private fun onPauseSwitchChanged(button: CompoundButton, isChecked: Boolean) {
        val isDisabled = if (isChecked) { "1" } else { "0" }
        (context as SignalConfigDetailActivity).updateConfigValue("pause", isDisabled)
    }

    /**
     * Info handlers pass the ok string for both button-label arguments and an empty callback, so
     * nothing in this adapter runs when the dialog closes.
     */
    private fun onPauseInfoClick(view: View) {
        val manager = AlertDialogManager.getInstance()
        manager.show(
            DialogType.SUCCESS,
            context,
            context.getString(R.string.signal_config_pause_signals_info),
            context.getString(R.string.ok),
            context.getString(R.string.ok),
            {}
        )
    }

    private fun onMarketOrderChanged(button: CompoundButton, isChecked: Boolean) {
        val isDisabled = if (isChecked) { "1" } else { "0" }
        (context as SignalConfigDetailActivity).updateConfigValue("market_order", isDisabled)
    }

    private fun onMarketOrderInfoClick(it: View) {
        val manager = AlertDialogManager.getInstance()
        manager.show(
            DialogType.SUCCESS,
            context,
            context.getString(R.string.signal_config_market_order_info),
            context.getString(R.string.ok),
            context.getString(R.string.ok),
            {}
        )
    }

    private fun onSignalsConfigInfoClick(it: View) {
        val manager = AlertDialogManager.getInstance()
        manager.show(
            DialogType.SUCCESS,
            context,
            context.getString(R.string.signal_config_signals_config_info),
            context.getString(R.string.ok),
            context.getString(R.string.ok),
            {}
        )
    }

    /**
     * Row 9's switch writes under "use_signal_config", and its info icon opens
     * onSignalsConfigInfoClick.
     */
    private fun onUseSignalConfigChanged(button: CompoundButton, isChecked: Boolean) {
        val isDisabled = if (isChecked) { "1" } else { "0" }
        (context as SignalConfigDetailActivity).updateConfigValue("use_signal_config", isDisabled)
    }

    private fun onAllowAllCoinsInfoClick(it: View) {
        val manager = AlertDialogManager.getInstance()
        manager.show(
            DialogType.SUCCESS,
            context,
            context.getString(R.string.signal_config_allow_all_coins_info),
            context.getString(R.string.ok),
            context.getString(R.string.ok),
            {}
        )
    }

    /**
     * Row 10's switch writes under "allow_all_coins" with the same "1"/"0" encoding.
     */
    private fun onAllowAllCoinsChanged(button: CompoundButton, isChecked: Boolean) {
        val isDisabled = if (isChecked) { "1" } else { "0" }
        (context as SignalConfigDetailActivity).updateConfigValue("allow_all_coins", isDisabled)
    }

    /**
     * Builds the number-only dialog from its layout, labels it for the buy amount and wires cancel
     * and apply. The apply handler finds the EditText again in the dialog by id, so no reference
     * to it is kept here.
     */
    @SuppressLint("SetTextI18n")
    private fun onBuyAmountClick(it: View) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.alert_dialog_number_only)

        val titleText = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText)
        titleText.text = context.getString(R.string.buy_amount_in)

        val bodyText = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText)
        bodyText.text = context.getString(R.string.amount)

        val editText = dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit)
        editText.hint = context.getString(R.string.buy_amount_in)

        val dialogButton = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton)
        dialogButton.setOnClickListener {
            onBuyAmountCancel(dialog, it)
        }

        val okButton = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton)
        okButton.setOnClickListener {
            onBuyAmountApply(dialog, it)
        }

        // lp starts as a copy of the window's current attributes, so writing it back changes only
        // the width.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        // Integer division runs before the multiply, so the dialog gets four fifths of the width
        // rounded down to a multiple of four. For example, 1080 px gives 216 * 4 = 864, and 1082
        // px also gives 864.
        lp.width = screenWidth / 5 * 4

        dialog.show()
        // The width is applied after show() in the number dialogs, while the picker dialogs set it
        // before show().
        dialog.window?.attributes = lp
    }

    private fun onBuyAmountCancel(dialog: Dialog, it: View) {
        dialog.dismiss()
    }

    /**
     * Empty input is ignored but the dialog still closes, so the stored buy amount stays
     * unchanged. Any other text is sent under "buy_amount" as typed, with no number check in this
     * method.
     */
    fun onBuyAmountApply(dialog: Dialog, it: View) {
        val editText = dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit)
        val text = editText.text.toString()

        if (text != "") {
            (context as SignalConfigDetailActivity).updateConfigValue(
                "buy_amount",
                text
            )
        }

        dialog.dismiss()
    }

    private fun onBuyAmountInfoClick(view: View) {
        val manager = AlertDialogManager.getInstance()
        manager.show(
            DialogType.SUCCESS,
            context,
            context.getString(R.string.signal_config_buy_amount_info),
            context.getString(R.string.ok),
            context.getString(R.string.ok),
            {}
        )
    }

    fun onBidPercentageInfoClick(it: View) {
        val manager = AlertDialogManager.getInstance()
        manager.show(
            DialogType.SUCCESS,
            context,
            context.getString(R.string.signal_config_percentage_bid_info),
            context.getString(R.string.ok),
            context.getString(R.string.ok),
            {}
        )
    }

    /**
     * Same flow as onBuyAmountApply, storing the typed text under "bid_percentage"; empty input
     * leaves it unchanged.
     */
    fun onBidPercentageApply(dialog: Dialog, it: View) {
        val editText = dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit)
        val text = editText.text.toString()

        if (text != "") {
            (context as SignalConfigDetailActivity).updateConfigValue(
                "bid_percentage",
                text
            )
        }

        dialog.dismiss()
    }

    private fun onBidPercentageCancel(dialog: Dialog, it: View) {
        dialog.dismiss()
    }

    /**
     * Same dialog and sizing as onBuyAmountClick, with bid-percentage texts. The hint is built
     * from localized parts around a literal example value of 5.
     */
    @SuppressLint("SetTextI18n")
    fun onBidPercentageClick(it: View) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.alert_dialog_number_only)

        val titleText = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText)
        titleText.text = context.getString(R.string.bid_perc)

        val bodyText = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText)
        bodyText.text = context.getString(R.string.percentage_value)

        val editText = dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit)
        editText.hint = context.getString(R.string.example) + " " + context.getString(R.string.value) + " : 5"

        val dialogButton = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton)
        dialogButton.setOnClickListener {
            onBidPercentageCancel(dialog, it)
        }

        val okButton = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton)
        okButton.setOnClickListener {
            onBidPercentageApply(dialog, it)
        }

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        lp.width = screenWidth / 5 * 4

        dialog.show()
        dialog.window?.attributes = lp
    }

    fun onBidTypeInfoClick(it: View) {
        val manager = AlertDialogManager.getInstance()
        manager.show(
            DialogType.SUCCESS,
            context,
            context.getString(R.string.signal_config_percentage_bid_type_info),
            context.getString(R.string.ok),
            context.getString(R.string.ok),
            {}
        )
    }

    /**
     * Maps the picker's index back to a key through percentTypeLabels' order, so index 1 stores
     * "lower" under "bid_percentage_type". Cancelling instead leaves the stored value untouched.
     */
    fun onBidTypePicked(numberPicker: NumberPicker, dialog: Dialog, view: View) {
        val position = numberPicker.value
        val value = percentTypeLabels.keys.elementAt(position)
        (context as SignalConfigDetailActivity).updateConfigValue(
            "bid_percentage_type",
            value
        )

        dialog.dismiss()
    }

    private fun onBidTypeCancel(dialog: Dialog, view: View) {

        dialog.dismiss()
    }

    @SuppressLint("SetTextI18n")
    fun onBidTypeClick(it: View) {
        // Unlike the number dialogs, this one sets the width on the window before show(). The
        // picker handed to the apply handler is the one captured here, and it carries the user's
        // selection.
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.number_picker_dialog)
        val numberPicker = dialog.findViewById<NumberPicker>(R.id.alertNumberPicker)
        numberPicker.apply {
            // minValue 0 and maxValue 1 give two rows, matching the two labels in displayedValues.
            // NumberPicker requires displayedValues to have at least as many entries as that
            // range.
            minValue = 0
            maxValue = 1
            displayedValues = percentTypeLabels.values.toTypedArray()
            // Preselects the current bid type read from items[4]. indexOf returns -1 for a value
            // that is not a key, and coerceAtLeast(0) turns that into row 0, so an unset type
            // starts on "higher".
            value = percentTypeLabels.keys.indexOf(items[4].value).coerceAtLeast(0)
            // Blocks focus on the picker's inner text field, so a type is chosen by scrolling and
            // cannot be typed.
            descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        }

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        lp.width = screenWidth / 5 * 4
        dialog.window?.attributes = lp

        val okButton = dialog.findViewById<TextView>(R.id.numberPickerApplyButton)
        okButton.setOnClickListener {
            onBidTypePicked(numberPicker, dialog, it)
        }

        val cancelButton = dialog.findViewById<TextView>(R.id.numberPickerCancelButton)
        cancelButton.setOnClickListener {
            onBidTypeCancel(dialog, it)
        }

        dialog.show()
    }

    fun onAskPercentageInfoClick(it: View) {
        val manager = AlertDialogManager.getInstance()
        manager.show(
            DialogType.SUCCESS,
            context,
            context.getString(R.string.signal_config_ask_percentage_info),
            context.getString(R.string.ok),
            context.getString(R.string.ok),
            {}
        )
    }

    /**
     * Empty input is skipped; any other text is stored under "ask_percentage" as typed, and the
     * dialog closes either way.
     */
    fun onAskPercentageApply(dialog: Dialog, it: View) {
        val editText = dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit)
        val text = editText.text.toString()

        if (text != "") {
            (context as SignalConfigDetailActivity).updateConfigValue(
                "ask_percentage",
                text
            )
        }

        dialog.dismiss()
    }

    private fun onAskPercentageCancel(dialog: Dialog, it: View) {
        dialog.dismiss()
    }

    @SuppressLint("SetTextI18n")
    fun onAskPercentageClick(it: View) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.alert_dialog_number_only)

        val titleText = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText)
        titleText.text = context.getString(R.string.ask_percentage)

        val bodyText = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText)
        bodyText.text = context.getString(R.string.percentage_value)

        val editText = dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit)
        editText.hint = context.getString(R.string.example) + " " + context.getString(R.string.value) + " : 5"

        val dialogButton = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton)
        dialogButton.setOnClickListener {
            onAskPercentageCancel(dialog, it)
        }

        val okButton = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton)
        okButton.setOnClickListener {
            onAskPercentageApply(dialog, it)
        }

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        lp.width = screenWidth / 5 * 4

        dialog.show()
        dialog.window?.attributes = lp
    }

    fun onAskTypeInfoClick(it: View) {
        val manager = AlertDialogManager.getInstance()
        manager.show(
            DialogType.SUCCESS,
            context,
            context.getString(R.string.signal_config_ask_percentage_type_info),
            context.getString(R.string.ok),
            context.getString(R.string.ok),
            {}
        )
    }

    /**
     * Same index-to-key mapping as onBidTypePicked, stored under "ask_percentage_type", so row 0
     * stores "higher".
     */
    fun onAskTypePicked(numberPicker: NumberPicker, dialog: Dialog, view: View) {
        val position = numberPicker.value
        val value = percentTypeLabels.keys.elementAt(position)
        (context as SignalConfigDetailActivity).updateConfigValue(
            "ask_percentage_type",
            value
        )

        dialog.dismiss()
    }

    fun onAskTypeCancel(dialog: Dialog, view: View) {

        dialog.dismiss()
    }

    @SuppressLint("SetTextI18n")
    fun onAskTypeClick(it: View) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.number_picker_dialog)
        val numberPicker = dialog.findViewById<NumberPicker>(R.id.alertNumberPicker)
        numberPicker.apply {
            minValue = 0
            maxValue = 1
            displayedValues = percentTypeLabels.values.toTypedArray()
            // Reads the current ask type from items[6]; a value that is not a key starts the
            // picker on row 0.
            value = percentTypeLabels.keys.indexOf(items[6].value).coerceAtLeast(0)
            descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        }

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        lp.width = screenWidth / 5 * 4
        dialog.window?.attributes = lp

        val okButton = dialog.findViewById<TextView>(R.id.numberPickerApplyButton)
        okButton.setOnClickListener {
            onAskTypePicked(numberPicker, dialog, it)
        }

        val cancelButton = dialog.findViewById<TextView>(R.id.numberPickerCancelButton)
        cancelButton.setOnClickListener {
            onAskTypeCancel(dialog, it)
        }

        dialog.show()
    }

    private fun onFollowSellSignalsInfoClick(it: View) {
        val manager = AlertDialogManager.getInstance()
        manager.show(
            DialogType.SUCCESS,
            context,
            context.getString(R.string.signal_config_sell_signals_info),
            context.getString(R.string.ok),
            context.getString(R.string.ok),
            {}
        )
    }

    /**
     * Row 8's switch stores "1" or "0" under "follow_sell_signals".
     */
    private fun onFollowSellSignalsChanged(button: CompoundButton, isChecked: Boolean) {
        val isDisabled = if (isChecked) { "1" } else { "0" }
        (context as SignalConfigDetailActivity).updateConfigValue("follow_sell_signals", isDisabled)
    }

    /**
     * The take-profit row, position 3, stores its value under "percentage_profit". Empty input
     * leaves the value unchanged, and the dialog closes in both cases.
     */
    fun onTakeProfitApply(dialog: Dialog, it: View) {
        val editText = dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit)
        val text = editText.text.toString()

        if (text != "") {
            (context as SignalConfigDetailActivity).updateConfigValue(
                "percentage_profit",
                text
            )
        }

        dialog.dismiss()
    }

    private fun onTakeProfitCancel(dialog: Dialog, it: View) {
        dialog.dismiss()
    }

    @SuppressLint("SetTextI18n")
    fun onTakeProfitClick(it: View) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.alert_dialog_number_only)

        val titleText = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText)
        titleText.text = context.getString(R.string.take_profit_at)

        val bodyText = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText)
        bodyText.text = context.getString(R.string.percentage_value)

        val editText = dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit)
        editText.hint = context.getString(R.string.example) + " " + context.getString(R.string.value) + " : 5"

        val dialogButton = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton)
        dialogButton.setOnClickListener {
            onTakeProfitCancel(dialog, it)
        }

        val okButton = dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton)
        okButton.setOnClickListener {
            onTakeProfitApply(dialog, it)
        }

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        lp.width = screenWidth / 5 * 4

        dialog.show()
        dialog.window?.attributes = lp

    }

    /**
     * Opens the take-profit info text in the same informational dialog as the other info icons.
     */
    private fun onTakeProfitInfoClick(view: View) {
        val manager = AlertDialogManager.getInstance()
        manager.show(
            DialogType.SUCCESS,
            context,
            context.getString(R.string.signal_config_take_profit_at_info),
            context.getString(R.string.ok),
            context.getString(R.string.ok),
            {}
        )
    }

}
