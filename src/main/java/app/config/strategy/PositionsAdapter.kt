/*
 * Drives the strategy settings list on the positions edit screen. A RecyclerView adapter turns
 * TitleValueItem rows into title, header, switch and value cells, then gives the rows at fixed
 * positions their own text, colours and handlers. User input from the toggles and number dialogs
 * goes back through PositionsEditHopperStrategyActivity.setStrategyValue, under keys such as
 * strategy_check, buy_score_corrected, min_buy_score and min_sell_score; the adapter never changes
 * items itself. The hosting context must be that activity: binding, toggles and apply handlers
 * cast to it, and the dialogs read its window manager. Minimum scores are shown and edited either
 * as a whole number out of 100 or as a decimal from -1 to 1, depending on the activity's
 * buyScoreCorrected or sellScoreCorrected flag.
 */
package app.config.strategy

import alert.AlertDialogManager
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.onboarding.model.TitleValueItem
import dialog.DialogType
import com.mellavel.BaseApplication
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.strategy.PositionsEditHopperStrategyActivity
import holders.EditHopperCellViewHolder
import holders.EditHopperSwitchViewHolder
import holders.EditHopperViewHolder
import strategy.selection.StrategyHeaderViewHolder

/**
 * Holds the row list and a context that later code casts both to Activity and to
 * PositionsEditHopperStrategyActivity. The activity's buyScoreCorrected and sellScoreCorrected
 * flags are read only at bind time, so a change to them shows on rows 6 and 9 only after those
 * rows are bound again.
 */
class PositionsAdapter(
    val context: Context,
    val items: ArrayList<TitleValueItem>,
    val allStrategies: Map<String, String>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var selectedPosition = 0

    /**
     * These are the values a TitleValueItem can carry in viewType. onCreateViewHolder maps each
     * one to a layout and holder class, and the position-based pass in onBindViewHolder casts to
     * the holder that choice produced.
     */
    companion object {
        const val TYPE_TITLE = 1
        const val TYPE_REGULAR = 2
        const val TYPE_SWITCH = 3
        const val TYPE_HEADER = 4

    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The item's viewType must be one of the TYPE_ constants to get a title,
     * switch or header cell. Any other value gets a regular cell.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    /**
     * Binding runs in two passes. The first, type-based pass sets the title and a default value
     * for any holder. The second pass covers rows 1, 3, 4, 5, 6, 8 and 9, adding listeners and
     * mode-specific text. Other positions, such as 0, 2 and 7, get only the first pass. Holders
     * are reused across rows, so every property a later row may change (enabled state, icon
     * visibility, colours) must be set again for each bind, or it keeps the previous row's value.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (holder) {
            is EditHopperCellViewHolder -> {
                // Title cells show only the item's title; their value is never read.
                holder.titleText.text = item.title
            }
            is EditHopperViewHolder -> {
                holder.mainText.text = item.title
                // An empty value shows as "-". Rows 3 and 4 overwrite valueText afterwards with
                // item.value itself, so on those rows an empty value shows as blank instead.
                holder.valueText.text = if (item.value == "") "-" else item.value
                holder.mainText.setTextColor(
                    ContextCompat.getColor(
                        BaseApplication.instance,
                        R.color.white
                    )
                )
                // This resets the cell to enabled with white text, because row 3 can leave a
                // holder disabled and grey. Without this reset, a recycled holder would carry that
                // state to whatever row it is bound to next.
                holder.itemView.isEnabled = true
            }
            is EditHopperSwitchViewHolder -> {
                holder.mainText.text = item.title
                // Switch rows are on when the value is "1"; row 1 replaces this test further down.
                holder.toggle.isChecked = item.value == "1"
            }
            is StrategyHeaderViewHolder -> {
                // Header cells take only the title.
                holder.headerText.text = item.title
            }
        }

        // The rows are bound by fixed adapter position after the type-based pass above, and they
        // override it. Each cast below needs the item at that index to have a viewType that gives
        // the matching holder; otherwise a ClassCastException is thrown. For example, position 1
        // must be TYPE_SWITCH and position 3 must be TYPE_REGULAR or an unknown type.
        when (position) {
            1 -> {
                (holder as EditHopperSwitchViewHolder).apply {
                    // Row 1 is checked when its value is "no_strategy", the same flag that
                    // onStrategyCheckChanged writes when the switch is turned on.
                    toggle.isChecked = item.value == "no_strategy"
                    // isChecked is set before the new listener is attached, so the value set just
                    // above does not reach this listener. A listener left over from an earlier
                    // bind of the same holder is kept from writing by the isPressed check in
                    // onStrategyCheckChanged.
                    toggle.setOnCheckedChangeListener { buttonView, isChecked ->
                        onStrategyCheckChanged(
                            buttonView,
                            isChecked
                        )
                    }

                    // The info icon opens the signals-only message.
                    infoImage.setOnClickListener { v -> showSignalsOnlyInfo(v) }
                }
            }
            3 -> {
                (holder as EditHopperViewHolder).apply {
                    valueText.text = item.value
                    // Only row 3 shows secondaryIcon. Rows 4, 6 and 9 hide it explicitly, since
                    // the same holder may move between these rows.
                    secondaryIcon.visibility = View.VISIBLE
                    secondaryIcon.isEnabled = true
                    valueText.setTextColor(Color.parseColor("#FFFFFF"))
                    // The enabled state depends on row 0's value, not this row's: when
                    // items[0].value is "no_strategy", the row turns light grey and is disabled. A
                    // disabled item view does not run its click listener on a tap, so the picker
                    // set below opens only while the row is enabled.
                    if (items[0].value != "no_strategy") {
                        mainText.setTextColor(
                            ContextCompat.getColor(
                                BaseApplication.instance,
                                R.color.white
                            )
                        )
                        itemView.isEnabled = true
                    } else {
                        mainText.setTextColor(
                            ContextCompat.getColor(
                                BaseApplication.instance,
                                R.color.light_gray
                            )
                        )
                        itemView.isEnabled = false
                    }
                    // A tap delegates to the activity's strategy selection through
                    // openStrategyPicker.
                    itemView.setOnClickListener { v -> openStrategyPicker(v) }
                    infoImage.setOnClickListener { v -> showStrategyInfo(v) }
                }
            }
            4 -> {
                (holder as EditHopperViewHolder).apply {
                    // Row 4 shows the stored target count as it is. A tap opens the targets
                    // dialog, whose result is stored without any range check.
                    valueText.text = item.value
                    secondaryIcon.visibility = View.GONE
                    itemView.setOnClickListener { v -> showNumTargetsDialog(v) }
                    infoImage.setOnClickListener { v -> showNumTargetsInfo(v) }
                }
            }
            5 -> {
                (holder as EditHopperSwitchViewHolder).apply {
                    // Row 5 is the buy score correction switch. Its checked state comes from this
                    // item's value, while row 6 reads its display mode from the activity's
                    // buyScoreCorrected instead.
                    toggle.isChecked = item.value == "1"
                    toggle.setOnCheckedChangeListener { buttonView, isChecked ->
                        onBuyScoreCorrectedChecked(
                            buttonView,
                            isChecked
                        )
                    }
                    infoImage.setOnClickListener { v -> showBuyScoreCorrectedInfo(v) }
                }
            }
            6 -> {
                (holder as EditHopperViewHolder).apply {
                    valueText.text = item.value
                    secondaryIcon.visibility = View.GONE
                    if ((context as PositionsEditHopperStrategyActivity).buyScoreCorrected == "1") {
                        // score correction on: the score is shown out of 100 and coloured by range
                        if (item.value.toDouble() > 64 && item.value.toDouble() <= 100) {
                            // The bands are tested in order. Above 64 up to 100 takes the first
                            // colour; above 35 and below 65, the second; from 1 and below 36, the
                            // third. Fractional values take the first band that matches, so 64.5
                            // is high and 35.5 is middle. Anything below 1 or above 100, such as a
                            // decimal 0.4 left over from the other mode, shows a fixed "40/100".
                            valueText.setTextColor(Color.parseColor("#57AD94"))
                            valueText.text = "${item.value}/100"
                            // trimStart removes leading zeros from the composed text. For example,
                            // a stored "035" parses to 35, falls in the lowest band and shows as
                            // "35/100".
                            valueText.text = valueText.text.toString().trimStart('0')
                        } else if (item.value.toDouble() < 65 && item.value.toDouble() > 35) {
                            valueText.setTextColor(Color.parseColor("#979797"))
                            valueText.text = "${item.value}/100"
                            valueText.text = valueText.text.toString().trimStart('0')
                        } else if (item.value.toDouble() < 36 && item.value.toDouble() >= 1) {
                            valueText.setTextColor(Color.parseColor("#D4312B"))
                            valueText.text = "${item.value}/100"
                            valueText.text = valueText.text.toString().trimStart('0')
                        } else {
                            valueText.setTextColor(Color.parseColor("#979797"))
                            valueText.text = "40/100"
                            valueText.text = valueText.text.toString().trimStart('0')
                        }
                        // In this mode a tap opens the whole-number dialog; the decimal branch
                        // below wires the decimal dialog instead, so the editor always matches the
                        // mode being displayed.
                        itemView.setOnClickListener { v -> showMinBuyScoreDialog(item, v) }
                        infoImage.setOnClickListener { v -> showMinBuyScoreInfo(v) }
                    } else {
                        if (item.value.toDouble() > 0.29 && item.value.toDouble() < 1) {
                            // Decimal mode keeps the text set from item.value for the three banded
                            // cases and only picks a colour. Above 0.29 and below 1 takes the
                            // first colour; above -0.29 and below 0.3, the second; from -1 and
                            // below -0.3, the third. The tests run in order, so 0.295 lands in the
                            // first band, while a value such as -0.295 matches none of the three.
                            valueText.setTextColor(Color.parseColor("#57AD94"))
                        } else if (item.value.toDouble() < 0.3 && item.value.toDouble() > -0.29) {
                            valueText.setTextColor(Color.parseColor("#979797"))
                        } else if (item.value.toDouble() < -0.3 && item.value.toDouble() >= -1) {
                            valueText.setTextColor(Color.parseColor("#D4312B"))
                        } else if (item.value.toDouble() == 1.0) {
                            // Exactly 1.0 shows as "1" in the first band's colour. Any other
                            // unmatched value shows a fixed "0.4"; this includes 45 saved under
                            // the out-of-100 mode.
                            valueText.text = "1"
                            valueText.setTextColor(Color.parseColor("#57AD94"))
                        } else {
                            valueText.text = "0.4"
                            valueText.setTextColor(Color.parseColor("#979797"))
                        }


                        // The decimal dialogs accept -1 to 1 and store the typed text as it is, so
                        // the value shown here after a decimal edit has no "/100" suffix.
                        itemView.setOnClickListener { v -> showMinBuyScoreDecimalDialog(item, v) }
                        infoImage.setOnClickListener { v -> showMinBuyScoreDecimalInfo(v) }
                    }
                }
            }
            8 -> {
                (holder as EditHopperSwitchViewHolder).apply {
                    // Row 8 is the sell counterpart of row 5. It writes sell_score_corrected,
                    // while row 9 reads the activity's sellScoreCorrected.
                    toggle.isChecked = item.value == "1"
                    toggle.setOnCheckedChangeListener { buttonView, isChecked ->
                        onSellScoreCorrectedChecked(
                            buttonView,
                            isChecked
                        )
                    }
                    // The info icon opens the score-correction message.
                    infoImage.setOnClickListener { v -> showSellScoreCorrectedInfo(v) }
                }
            }
            9 -> {
                (holder as EditHopperViewHolder).apply {
                    // Row 9 repeats row 6's two display modes with the same band bounds and
                    // fallbacks ("40/100", "1", "0.4"). It reads sellScoreCorrected and wires the
                    // sell dialogs.
                    valueText.text = item.value
                    secondaryIcon.visibility = View.GONE
                    if ((context as PositionsEditHopperStrategyActivity).sellScoreCorrected == "1") {
                        // score correction on: the score is shown out of 100 and coloured by range
                        if (item.value.toDouble() > 64 && item.value.toDouble() <= 100) {
                            valueText.setTextColor(Color.parseColor("#57AD94"))
                            valueText.text = "${item.value}/100"
                            valueText.text = valueText.text.toString().trimStart('0')
                        } else if (item.value.toDouble() < 65 && item.value.toDouble() > 35) {
                            valueText.setTextColor(Color.parseColor("#979797"))
                            valueText.text = "${item.value}/100"
                            valueText.text = valueText.text.toString().trimStart('0')
                        } else if (item.value.toDouble() < 36 && item.value.toDouble() >= 1) {
                            valueText.setTextColor(Color.parseColor("#D4312B"))
                            valueText.text = "${item.value}/100"
                            valueText.text = valueText.text.toString().trimStart('0')
                        } else {
                            valueText.setTextColor(Color.parseColor("#979797"))
                            valueText.text = "40/100"
                            valueText.text = valueText.text.toString().trimStart('0')
                        }
                        // In the out-of-100 mode a tap opens the whole-number sell dialog.
                        itemView.setOnClickListener { v -> showMinSellScoreDialog(item, v) }
                        infoImage.setOnClickListener { v -> showMinSellScoreInfo(v) }
                    } else {
                        if (item.value.toDouble() > 0.29 && item.value.toDouble() < 1) {
                            valueText.setTextColor(Color.parseColor("#57AD94"))
                        } else if (item.value.toDouble() < 0.3 && item.value.toDouble() > -0.29) {
                            valueText.setTextColor(Color.parseColor("#979797"))
                        } else if (item.value.toDouble() < -0.3 && item.value.toDouble() >= -1) {
                            valueText.setTextColor(Color.parseColor("#D4312B"))
                        } else if (item.value.toDouble() == 1.0){
                            valueText.text = "1"
                            valueText.setTextColor(Color.parseColor("#57AD94"))
                        } else {
                            valueText.text = "0.4"
                            valueText.setTextColor(Color.parseColor("#979797"))
                        }

                        // In decimal mode a tap opens the decimal sell dialog, which validates -1
                        // to 1.
                        itemView.setOnClickListener { v -> showMinSellScoreDecimalDialog(item, v) }
                        infoImage.setOnClickListener { v -> showMinSellScoreDecimalInfo(v) }
                    }
                }
            }

        }
    }

    /**
     * Each viewType gets its own layout. TYPE_REGULAR and any unlisted value share the regular
     * cell and its EditHopperViewHolder. Views are inflated with attachToRoot false, because
     * RecyclerView attaches item views itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_TITLE -> {
                EditHopperCellViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.positions_edit_hopper_title_cell_single_row, parent, false)
                )
            }
            TYPE_REGULAR -> {
                EditHopperViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.positions_edit_hopper_regular_cell_single_row, parent, false)
                )
            }
            TYPE_SWITCH -> {
                EditHopperSwitchViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.positions_edit_hopper_switch_cell_single_row, parent, false)
                )
            }
            TYPE_HEADER -> {
                StrategyHeaderViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.hopper_config_strategy_selection_header_row, parent, false)
                )
            }
            else -> {
                EditHopperViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.positions_edit_hopper_regular_cell_single_row, parent, false)
                )
            }
        }
    }

    /**
     * This clears the handlers bound in onBindViewHolder so that a recycled holder does not run a
     * previous row's action.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)

        when (holder) {
            is EditHopperViewHolder -> {
                // Only the item click listener is cleared for value cells; the next bind sets
                // listeners again for the positioned rows.
                holder.itemView.setOnClickListener(null)
            }
            is EditHopperSwitchViewHolder -> {
                // The toggle is unchecked before its listener is removed, so the old listener
                // still sees this change. The isPressed check in the switch handlers keeps it from
                // writing a value.
                holder.toggle.apply {
                    isChecked = false
                    setOnCheckedChangeListener(null)
                }
            }
        }
    }

    /**
     * This runs on every checked change of row 1's switch but writes only while the button reports
     * isPressed. That keeps changes made from code, during bind and recycle, out of the stored
     * settings. On maps to "no_strategy" and off to "some_strategy", both under key
     * strategy_check.
     */
    private fun onStrategyCheckChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        if (compoundButton.isPressed) {
            val flag = if (isChecked) "no_strategy" else "some_strategy"
            (context as PositionsEditHopperStrategyActivity).setStrategyValue("strategy_check", flag)
        }
    }

    /**
     * This shows a fixed info message; the callback passed is empty, so nothing in this adapter
     * runs when it closes.
     */
    private fun showSignalsOnlyInfo(v: View) {
        val mDialog = AlertDialogManager.getInstance()
        mDialog.show(DialogType.INFO, context, context.getString(R.string.signals_only_info),
            context.getString(R.string.ok), context.getString(R.string.ok)) {

        }
    }

    /**
     * Each tap builds a fresh Dialog from the shared number-only layout. The cancel button only
     * dismisses it; the apply button hands it to applyMinBuyScore, which validates, stores and
     * dismisses.
     */
    private fun showMinBuyScoreDialog(item: TitleValueItem, view: View) {
        val minBuyScoreDialog = Dialog(context)

        minBuyScoreDialog.setContentView(R.layout.alert_dialog_number_only)
        // Dialog title
        minBuyScoreDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text =
            context.getString(R.string.min_score_for_buys)
        minBuyScoreDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text =
            context.getString(R.string.enter_value_1_100)

        minBuyScoreDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint =
            item.value.trimStart('0')

        // A stored value below 1 belongs to the decimal mode, so the hint falls back to "40".
        // Otherwise the hint shows the stored score without leading zeros, for example "070" as
        // "70".
        if (item.value.toDouble() <1) {
            minBuyScoreDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint =
                "40"
        } else {
            minBuyScoreDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint =
                item.value.trimStart('0')
        }

        // TYPE_CLASS_NUMBER without the signed or decimal flags gives a digits-only keyboard,
        // which fits the 1 to 100 range.
        minBuyScoreDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).inputType =
            InputType.TYPE_CLASS_NUMBER


        minBuyScoreDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton).setOnClickListener { v ->
            dismissMinBuyScoreDialog(minBuyScoreDialog, v)
        }

        minBuyScoreDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton).setOnClickListener { v ->
            applyMinBuyScore(minBuyScoreDialog, v)
        }

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(minBuyScoreDialog.window?.attributes)
        // Here the context must also be an Activity, because its window manager supplies the
        // display size.
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Four fifths of the screen width, computed in integer math: 1080 px gives 1080 / 5 = 216,
        // times 4 = 864 px, and 1082 px also gives 864 because the division drops the remainder.
        // The params are first copied from the dialog's own window, so only the width differs.
        lp.width = displayMetrics.widthPixels / 5 * 4
        minBuyScoreDialog.show()
        minBuyScoreDialog.window?.attributes = lp
    }

    private fun dismissMinBuyScoreDialog(dy: Dialog, v: View) {
        dy.dismiss()
    }

    /**
     * Checks run in order: empty text, exactly 50, then outside (0, 100]. Each failure shows an
     * error and stores nothing. For example, "50" gets the 50-specific message, "0" and "101" get
     * the range message, and "075" passes.
     */
    private fun applyMinBuyScore(minBuyScoreDialog: Dialog, v: View) {
        if (minBuyScoreDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString() != "") {
            if (minBuyScoreDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString()
                    .toDouble() == 50.0
            ) {
                AlertDialogManager.getInstance()
                    .show(
                        DialogType.ERROR,
                        context,
                        context.getString(R.string.ai_strat_cant_50),
                        context.getString(R.string.ok),
                        context.getString(R.string.ok)
                    ) {

                    }
            } else {
                if (minBuyScoreDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString()
                        .toDouble() <= 0.0 || minBuyScoreDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString()
                        .toDouble() > 100.0
                ) {
                    AlertDialogManager.getInstance()
                        .show(
                            DialogType.ERROR,
                            context,
                            context.getString(R.string.enter_value_1_100),
                            context.getString(R.string.ok),
                            context.getString(R.string.ok)
                        ) {

                        }
                } else {
                    // The regex removes all leading zeros, so "075" is stored as "75" under
                    // min_buy_score. For digit-only input that passed the range check, at least
                    // one digit remains, for example "007" becomes "7".
                    val str = minBuyScoreDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString().replaceFirst("^0*".toRegex(), "")
                    (context as PositionsEditHopperStrategyActivity).setStrategyValue(
                        "min_buy_score",
                        str
                    )
                }
            }
        } else {
            AlertDialogManager.getInstance()
                .show(
                    DialogType.ERROR,
                    context,
                    context.getString(R.string.enter_value_1_100),
                    context.getString(R.string.ok),
                    context.getString(R.string.ok)
                ) {

                }
        }
        // The dialog is dismissed on every path, including after an error, so a rejected entry is
        // discarded and the user must open the dialog again.
        minBuyScoreDialog.dismiss()
    }

    /**
     * The buy score info message; its callback is empty.
     */
    private fun showMinBuyScoreInfo(v: View) {
        val mDialog = AlertDialogManager.getInstance()
        mDialog.show(DialogType.INFO, context, context.getString(R.string.min_buy_score_info),
            context.getString(R.string.ok), context.getString(R.string.ok)) {

        }
    }

    // Dialog for decimal scores
    private fun showMinBuyScoreDecimalDialog(item: TitleValueItem, view: View) {
        // This uses the same layout as the whole-number dialog but does not set an input type
        // here, and its description asks for a value from -1 to 1.
        val minBuyScoreDecimalDialog = Dialog(context)

        minBuyScoreDecimalDialog.setContentView(R.layout.alert_dialog_number_only)
        // Dialog title
        minBuyScoreDecimalDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text =
            context.getString(R.string.min_score_for_buys)
        minBuyScoreDecimalDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text =
            context.getString(R.string.enter_value_1_1)
        // A stored value above 1 comes from the out-of-100 mode, so the hint offers "0.4". Exactly
        // 1.0 shows "1", and any other value shows as stored, for example "-0.5".
        if(item.value.toDouble() > 1.0) {
            minBuyScoreDecimalDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint =
                "0.4"
        } else if (item.value.toDouble() == 1.0) {
            minBuyScoreDecimalDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint =
                "1"
        } else {
            minBuyScoreDecimalDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint =
                item.value
        }
        // allows one more character when the value is negative
        minBuyScoreDecimalDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // The filters are replaced on every text change: 3 characters fit a value like "0.4",
            // and 4 fit "-0.4" once a minus sign is present.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (minBuyScoreDecimalDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text
                        .toString().contains("-")) {
                    minBuyScoreDecimalDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).filters =
                        arrayOf<InputFilter>(InputFilter.LengthFilter(4))
                } else {
                    minBuyScoreDecimalDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).filters =
                        arrayOf<InputFilter>(InputFilter.LengthFilter(3))
                }
            }
        })

        minBuyScoreDecimalDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton).setOnClickListener { v ->
            dismissMinBuyScoreDecimalDialog(minBuyScoreDecimalDialog, v)
        }

        minBuyScoreDecimalDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton).setOnClickListener { v ->
            applyMinBuyScoreDecimal(minBuyScoreDecimalDialog, v)
        }

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(minBuyScoreDecimalDialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        lp.width = displayMetrics.widthPixels / 5 * 4
        minBuyScoreDecimalDialog.show()
        minBuyScoreDecimalDialog.window?.attributes = lp
    }

    private fun dismissMinBuyScoreDecimalDialog(dy: Dialog, v: View) {
        dy.dismiss()
    }

    /**
     * Text that does not parse as a Double, including empty text, is rejected first; then values
     * below -1 or above 1 are rejected. Anything in [-1, 1] is stored under min_buy_score exactly
     * as typed, with no zero trimming, for example "-0.5" or "1".
     */
    private fun applyMinBuyScoreDecimal(minBuyScoreDecimalDialog: Dialog, v: View){
        if (minBuyScoreDecimalDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString().toDoubleOrNull() != null) {
            if (minBuyScoreDecimalDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString()
                    .toDouble() < -1.0) {
                AlertDialogManager.getInstance()
                    .show(
                        DialogType.ERROR,
                        context,
                        context.getString(R.string.enter_value_1_1),
                        context.getString(R.string.ok),
                        context.getString(R.string.ok)
                    ) {

                    }
            } else if (minBuyScoreDecimalDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString()
                    .toDouble() > 1.0) {
                AlertDialogManager.getInstance()
                    .show(
                        DialogType.ERROR,
                        context,
                        context.getString(R.string.enter_value_1_1),
                        context.getString(R.string.ok),
                        context.getString(R.string.ok)
                    ) {

                    }
            } else if (minBuyScoreDecimalDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString() == "") {
                AlertDialogManager.getInstance()
                    .show(
                        DialogType.ERROR,
                        context,
                        context.getString(R.string.enter_value_1_1),
                        context.getString(R.string.ok),
                        context.getString(R.string.ok)
                    ) {

                    }
            } else {
                (context as PositionsEditHopperStrategyActivity).setStrategyValue(
                    "min_buy_score",
                    minBuyScoreDecimalDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString()
                )
            }
        } else {
            AlertDialogManager.getInstance()
                .show(
                    DialogType.ERROR,
                    context,
                    context.getString(R.string.enter_value_1_1),
                    context.getString(R.string.ok),
                    context.getString(R.string.ok)
                ) {

                }
        }
        // The dialog closes whether the value was stored or rejected.
        minBuyScoreDecimalDialog.dismiss()
    }

    private fun showMinBuyScoreDecimalInfo(v: View) {
        val mDialog = AlertDialogManager.getInstance()
        mDialog.show(DialogType.INFO, context, context.getString(R.string.min_buy_score_info),
            context.getString(R.string.ok), context.getString(R.string.ok)) {

        }
    }

    /**
     * This follows the same pressed-only rule as the other switches. On writes "1" and off writes
     * "0", the same "1" that row 9 tests the activity's sellScoreCorrected against.
     */
    private fun onSellScoreCorrectedChecked(compoundButton: CompoundButton, isChecked: Boolean) {
        if (compoundButton.isPressed) {
            val flag = if (isChecked) "1" else "0"
            (context as PositionsEditHopperStrategyActivity).setStrategyValue("sell_score_corrected", flag)
        }
    }

    /**
     * This shows an info message through AlertDialogManager with an empty callback.
     */
    private fun showSellScoreCorrectedInfo(v: View) {
        val mDialog = AlertDialogManager.getInstance()
        mDialog.show(DialogType.INFO, context, context.getString(R.string.buy_score_corrected_info),
            context.getString(R.string.ok), context.getString(R.string.ok)) {

        }
    }

    /**
     * The sell mirror of showMinBuyScoreDialog. Here the first hint keeps any leading zeros of the
     * stored value.
     */
    private fun showMinSellScoreDialog(item: TitleValueItem, view: View) {
        val minSellScoreDialog = Dialog(context)

        minSellScoreDialog.setContentView(R.layout.alert_dialog_number_only)
        // Dialog title
        minSellScoreDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text =
            context.getString(R.string.min_score_for_sells)
        minSellScoreDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text =
            context.getString(R.string.enter_value_1_100)

        minSellScoreDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint =
            item.value
        // A stored value below 1 belongs to the decimal mode, so the hint becomes "40"; otherwise
        // it is the raw stored value.
        if (item.value.toDouble() < 1) {
            minSellScoreDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint =
                "40"
        } else {
            minSellScoreDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint =
                item.value
        }
        // Digits only, as in the buy dialog.
        minSellScoreDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).inputType =
            InputType.TYPE_CLASS_NUMBER


        minSellScoreDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton).setOnClickListener { v ->
            dismissMinSellScoreDialog(minSellScoreDialog, v)
        }

        minSellScoreDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton).setOnClickListener { v ->
            applyMinSellScore(minSellScoreDialog, v)
        }

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(minSellScoreDialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        lp.width = displayMetrics.widthPixels / 5 * 4
        minSellScoreDialog.show()
        minSellScoreDialog.window?.attributes = lp
    }

    private fun dismissMinSellScoreDialog(dy: Dialog, v: View) {
        dy.dismiss()
    }

    /**
     * Same checks in the same order as applyMinBuyScore: empty, exactly 50, then outside (0, 100].
     * A value such as "060" is stored as "60" under min_sell_score.
     */
    private fun applyMinSellScore(minSellScoreDialog: Dialog, v: View) {
        if (minSellScoreDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString() != "") {
            if (minSellScoreDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString()
                    .toDouble() == 50.0
            ) {
                AlertDialogManager.getInstance()
                    .show(
                        DialogType.ERROR,
                        context,
                        context.getString(R.string.ai_strat_cant_50),
                        context.getString(R.string.ok),
                        context.getString(R.string.ok)
                    ) {

                    }
            } else {
                if (minSellScoreDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString()
                        .toDouble() <= 0.0 || minSellScoreDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString()
                        .toDouble() > 100.0
                ) {
                    AlertDialogManager.getInstance()
                        .show(
                            DialogType.ERROR,
                            context,
                            context.getString(R.string.enter_value_1_100),
                            context.getString(R.string.ok),
                            context.getString(R.string.ok)
                        ) {

                        }
                } else {
                    // Leading zeros are stripped the same way as for buys.
                    val str = minSellScoreDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString().replaceFirst("^0*".toRegex(), "")

                    (context as PositionsEditHopperStrategyActivity).setStrategyValue(
                        "min_sell_score",
                        str
                    )
                }
            }
        } else {
            AlertDialogManager.getInstance()
                .show(
                    DialogType.ERROR,
                    context,
                    context.getString(R.string.enter_value_1_100),
                    context.getString(R.string.ok),
                    context.getString(R.string.ok)
                ) {

                }
        }
        // The dialog closes on every path, including after an error message.
        minSellScoreDialog.dismiss()
    }

    /**
     * The sell score info message; its callback is empty.
     */
    private fun showMinSellScoreInfo(v: View) {
        val mDialog = AlertDialogManager.getInstance()
        mDialog.show(DialogType.INFO, context, context.getString(R.string.min_sell_score_info),
            context.getString(R.string.ok), context.getString(R.string.ok)) {
        }
    }

    // Dialog for decimal scores
    private fun showMinSellScoreDecimalDialog(item: TitleValueItem, view: View) {
        // This builds the decimal dialog for sells. Unlike the buy version, the hint has no
        // separate case for 1.0, so a stored "1.0" shows as written.
        val minBuyScoreDecimalDialog = Dialog(context)

        minBuyScoreDecimalDialog.setContentView(R.layout.alert_dialog_number_only)
        // Dialog title
        minBuyScoreDecimalDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text =
            context.getString(R.string.min_score_for_sells)
        minBuyScoreDecimalDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text =
            context.getString(R.string.enter_value_1_1)
        if (item.value.toDouble() > 1.0) {
            minBuyScoreDecimalDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint =
                "0.4"
        } else {
            minBuyScoreDecimalDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint =
                item.value
        }
        // allows one more character when the value is negative
        minBuyScoreDecimalDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // As in the buy version, the length limit is 3 characters, or 4 once the text contains
            // a minus sign, and it is set again on each change.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (minBuyScoreDecimalDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text
                        .toString().contains("-")) {
                    minBuyScoreDecimalDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).filters =
                        arrayOf<InputFilter>(InputFilter.LengthFilter(4))
                } else {
                    minBuyScoreDecimalDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).filters =
                        arrayOf<InputFilter>(InputFilter.LengthFilter(3))
                }
            }
        })

        minBuyScoreDecimalDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton).setOnClickListener { v ->
            dismissMinSellScoreDecimalDialog(minBuyScoreDecimalDialog, v)
        }

        minBuyScoreDecimalDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton).setOnClickListener { v ->
            applyMinSellScoreDecimal(minBuyScoreDecimalDialog, v)
        }

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(minBuyScoreDecimalDialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        lp.width = displayMetrics.widthPixels / 5 * 4
        minBuyScoreDecimalDialog.show()
        minBuyScoreDecimalDialog.window?.attributes = lp
    }

    private fun dismissMinSellScoreDecimalDialog(dy: Dialog, v: View) {
        dy.dismiss()
    }

    /**
     * Unparseable text is rejected first, then values below -1 or above 1. A value in [-1, 1] is
     * stored as typed under min_sell_score, and the dialog closes in every case.
     */
    private fun applyMinSellScoreDecimal(minSellScoreDecimalDialog: Dialog, v: View){
        if (minSellScoreDecimalDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString().toDoubleOrNull() != null) {
            if (minSellScoreDecimalDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString()
                    .toDouble() < -1.0) {
                AlertDialogManager.getInstance()
                    .show(
                        DialogType.ERROR,
                        context,
                        context.getString(R.string.enter_value_1_1),
                        context.getString(R.string.ok),
                        context.getString(R.string.ok)
                    ) {

                    }
            } else if (minSellScoreDecimalDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString()
                    .toDouble() > 1.0) {
                AlertDialogManager.getInstance()
                    .show(
                        DialogType.ERROR,
                        context,
                        context.getString(R.string.enter_value_1_1),
                        context.getString(R.string.ok),
                        context.getString(R.string.ok)
                    ) {

                    }
            } else {
                (context as PositionsEditHopperStrategyActivity).setStrategyValue(
                    "min_sell_score",
                    minSellScoreDecimalDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString()
                )
            }
        } else {
            AlertDialogManager.getInstance()
                .show(
                    DialogType.ERROR,
                    context,
                    context.getString(R.string.enter_value_1_1),
                    context.getString(R.string.ok),
                    context.getString(R.string.ok)
                ) {

                }
        }
        minSellScoreDecimalDialog.dismiss()
    }

    /**
     * The sell score info message; its callback is empty.
     */
    private fun showMinSellScoreDecimalInfo(v: View) {
        val mDialog = AlertDialogManager.getInstance()
        mDialog.show(DialogType.INFO, context, context.getString(R.string.min_sell_score_info),
            context.getString(R.string.ok), context.getString(R.string.ok)) {

        }
    }

    /**
     * Public, unlike the other handlers. Row 3's click reaches it only while that row is enabled.
     */
    fun openStrategyPicker(v: View) {
        (context as PositionsEditHopperStrategyActivity).openStrategySelection()
    }

    /**
     * This shows the strategy info message with an empty callback.
     */
    private fun showStrategyInfo(v: View) {
        val mDialog = AlertDialogManager.getInstance()
        mDialog.show(DialogType.INFO, context, context.getString(R.string.strategy_info),
            context.getString(R.string.ok), context.getString(R.string.ok)) {
        }
    }

    /**
     * A fresh dialog each time, with a fixed title, description and hint. No input type is set
     * here, so the layout's own setting applies.
     */
    private fun showNumTargetsDialog(view: View) {
        val numTargetsBuyDialog = Dialog(context)

        numTargetsBuyDialog.setContentView(R.layout.alert_dialog_number_only)
        // Dialog title
        numTargetsBuyDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text =
            context.getString(R.string.num_of_targets_buy)
        numTargetsBuyDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text =
            context.getString(R.string.default_1)
        numTargetsBuyDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint =
            " 10"

        numTargetsBuyDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton).setOnClickListener { v ->
            dismissNumTargetsDialog(numTargetsBuyDialog, v)
        }

        numTargetsBuyDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton).setOnClickListener { v ->
            applyNumTargetsPerBuy(numTargetsBuyDialog, v)
        }

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(numTargetsBuyDialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        lp.width = displayMetrics.widthPixels / 5 * 4
        numTargetsBuyDialog.show()
        numTargetsBuyDialog.window?.attributes = lp
    }

    private fun dismissNumTargetsDialog(dy: Dialog, v: View) {
        dy.dismiss()
    }

    /**
     * Any non-empty text is stored under num_targets_per_buy without parsing or range checks, and
     * empty text is dropped without a message. The dialog closes either way.
     */
    private fun applyNumTargetsPerBuy(dy: Dialog, v: View) {
        if (dy.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString() != "") {
            (context as PositionsEditHopperStrategyActivity).setStrategyValue(
                "num_targets_per_buy",
                dy.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString()
            )
        }
        dy.dismiss()
    }

    /**
     * This shows the targets info message with an empty callback.
     */
    private fun showNumTargetsInfo(v: View) {
        val mDialog = AlertDialogManager.getInstance()
        mDialog.show(DialogType.INFO, context, context.getString(R.string.number_of_targets_to_buy_info),
            context.getString(R.string.ok), context.getString(R.string.ok)) {
        }
    }

    /**
     * The buy counterpart of onSellScoreCorrectedChecked: it writes "1" or "0" under
     * buy_score_corrected, and only while the switch is pressed.
     */
    private fun onBuyScoreCorrectedChecked(compoundButton: CompoundButton, isChecked: Boolean) {
        if (compoundButton.isPressed) {
            val flag = if (isChecked) "1" else "0"
            (context as PositionsEditHopperStrategyActivity).setStrategyValue("buy_score_corrected", flag)
        }
    }

    /**
     * This shows the score-correction info message for row 5's icon with an empty callback.
     */
    private fun showBuyScoreCorrectedInfo(v: View) {
        val mDialog = AlertDialogManager.getInstance()
        mDialog.show(DialogType.INFO, context, context.getString(R.string.buy_score_corrected_info),
            context.getString(R.string.ok), context.getString(R.string.ok)) {
        }
    }
}
