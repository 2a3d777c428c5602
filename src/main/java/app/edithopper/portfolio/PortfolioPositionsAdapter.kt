/*
 * Drives a RecyclerView of portfolio bot settings, choosing a holder for each row by its item's
 * viewType and filling it by holder class. Rows can be section titles, tappable rows that open a
 * screen or a number dialog, switches, per-coin percentage editors with a seek bar and a text
 * field, and a total header. Every edit goes to viewModel.onFieldChanged under a string key. The
 * total header reads its numbers from viewModel.portfolio rather than from the items. After a
 * percentage edit, the adapter refreshes the total by notifying that one row.
 */
package app.edithopper.portfolio

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import alert.AlertDialogManager
import dialog.DialogType
import app.onboarding.model.TitleValueItem
import app.portfolio.PortfolioViewModel
import com.mellavel.R
import com.mellavel.screens.edit_hopper.portfolio_bot_config.coins_amounts.PortfolioBotCoinsAndAmountsScreen
import com.google.android.material.button.MaterialButton
import com.google.firebase.crashlytics.FirebaseCrashlytics
import holders.EditHopperCellViewHolder
import holders.EditHopperSwitchViewHolder
import holders.EditHopperViewHolder
import java.text.DecimalFormat
import kotlin.math.roundToInt

/**
 * The context is cast to Activity for dialog sizing and to PortfolioBotCoinsAndAmountsScreen for
 * the first two row clicks, so it must be both.
 */
class PortfolioPositionsAdapter(
    private val context: Context,
    private var items: ArrayList<TitleValueItem>,
    private val viewModel: PortfolioViewModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These values are compared with TitleValueItem.viewType in getItemViewType and
     * onCreateViewHolder.
     */
    companion object {
        const val TYPE_TITLE = 1
        const val TYPE_SINGLE_ROW = 2
        const val TYPE_SWITCH = 3
        const val TYPE_QUOTE = 4
        const val TYPE_TOTAL = 5
    }

    /**
     * Always gives exactly two fraction digits, for example 25 gives "25.00", and uses the default
     * locale's symbols.
     */
    private val decimalFormat = DecimalFormat("0.00")

    private inner class TotalViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.portfolio_total_header, parent, false)
    ) {
        val titleText: TextView = itemView.findViewById(R.id.totalPercentage)
        val correctButton: MaterialButton = itemView.findViewById(R.id.correctPercentagesButton)
        val setAllZeroButton: MaterialButton = itemView.findViewById(R.id.setAllZeroButton)

        // The sum comes from viewModel.portfolio keyed by each quote row's title, not from
        // item.value; a missing or unparseable entry counts as 0. Example: BTC "40" and ETH "70.5"
        // give "110.50 %" in the negative colour, while exactly 100 stays white.
        fun updateTotal(items: List<TitleValueItem>) {
            var total = 0.0
            items.filter { it.viewType == TYPE_QUOTE }
                .forEach { item ->
                    total += viewModel.portfolio[item.title]?.toDoubleOrNull() ?: 0.0
                }
            titleText.text = String.format("%.2f %%", total)
            titleText.setTextColor(
                if (total > 100) ContextCompat.getColor(context, R.color.negative_color)
                else ContextCompat.getColor(
                    context,
                    android.R.color.white
                )
            )

            // The listeners are set again on every bind and only call the view model; this adapter
            // does not notify any row after these calls.
            correctButton.setOnClickListener {
                viewModel.redistributePercentages()
            }

            setAllZeroButton.setOnClickListener {
                viewModel.resetPortfolio()
            }
        }
    }

    private inner class QuoteViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.portfolio_quote_percentage, parent, false)
    ) {
        val symbolText: TextView = itemView.findViewById(R.id.coinSymbol)
        val seekBar: SeekBar = itemView.findViewById<SeekBar>(R.id.percentageSeekBar).apply {
            // Force seekbar to be functional
            isEnabled = true
            isFocusable = true
            isFocusableInTouchMode = true
        }
        val valueInput: EditText = itemView.findViewById(R.id.percentageValue)
        /**
         * Set only around setText in bind, so the text watcher does not treat a programmatic fill
         * as a user edit.
         */
        private var isBinding = false

        init {
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Checking fromUser ignores progress set from code, in bind or in
                // afterTextChanged, which prevents an update loop. The key is built from the shown
                // symbol, for example dragging BTC to 35 sends "percentage_BTC" with "35.0".
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        // This setText runs afterTextChanged with isBinding false, so each drag
                        // step also sets the progress again, sends the value a second time and
                        // refreshes the total.
                        valueInput.setText(decimalFormat.format(progress.toDouble()))
                        viewModel.onFieldChanged(
                            "percentage_${symbolText.text}",
                            progress.toDouble().toString()
                        )
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    // This stops the RecyclerView from taking over the drag gesture while the
                    // thumb is being moved.
                    itemView.parent?.requestDisallowInterceptTouchEvent(true)
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    itemView.parent?.requestDisallowInterceptTouchEvent(false)
                    // Update total after finishing change
                    val totalIndex = items.indexOfFirst { it.viewType == TYPE_TOTAL }
                    if (totalIndex != -1) {
                        notifyItemChanged(totalIndex)
                    }
                }
            })

            valueInput.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // An empty field is ignored, so clearing the text to type a new number sends
                    // nothing.
                    if (isBinding || s.isNullOrEmpty()) return
                    try {
                        // Text that does not parse is sent as 0.0. Values above 100 are dropped
                        // entirely, so the seek bar and view model keep their old value. Example:
                        // "12.5" moves the bar to 13 but stores "12.5".
                        val value = s.toString().toDoubleOrNull() ?: 0.0
                        if (value <= 100.0) {
                            seekBar.progress = value.roundToInt()
                            viewModel.onFieldChanged("percentage_${symbolText.text}", value.toString())
                            val totalIndex = items.indexOfFirst { it.viewType == TYPE_TOTAL }
                            if (totalIndex != -1) {
                                notifyItemChanged(totalIndex)
                            }
                        }
                    } catch (e: Exception) {
                        // A parsing failure is only logged, and the row keeps whatever the user
                        // typed.
                        FirebaseCrashlytics.getInstance().log("Error parsing percentage: ${e.message}")
                    }
                }
            })
        }

        /**
         * symbolText is set first because both listeners read it to build the field key. Setting
         * the progress needs no guard because the seek bar listener ignores changes that are not
         * from the user.
         */
        fun bind(item: TitleValueItem) {
            symbolText.text = item.title
            val percentage = item.value.toDoubleOrNull() ?: 0.0
            seekBar.progress = percentage.roundToInt()
            isBinding = true
            valueInput.setText(decimalFormat.format(percentage))
            isBinding = false
        }
    }

    private fun onInfoClick(position: Int, view: View) {
        // Messages are picked by adapter position, so the info rows must sit at positions 0 to 2;
        // any other position shows an empty message.
        val message = when (position) {
            0 -> context.getString(R.string.base_currency_info)
            1 -> context.getString(R.string.allowed_coins_info)
            2 -> context.getString(R.string.percentage_buy_amount_info)
            else -> ""
        }

        AlertDialogManager.getInstance().show(
            DialogType.SUCCESS,
            context,
            message,
            context.getString(R.string.ok),
            context.getString(R.string.ok)
        ) {}
    }

    private fun onRowClick(position: Int, view: View) {
        // The branches depend on position: 0 and 1 open other screens, 2 asks for a number that is
        // stored as raw text under "max_amount_allocated", and any other position does nothing.
        when (position) {
            0 -> (context as PortfolioBotCoinsAndAmountsScreen).openBaseCurrencyScreen()
            1 -> (context as PortfolioBotCoinsAndAmountsScreen).openAllowedCoinsScreen()
            2 -> showNumberInputDialog(
                title = context.getString(R.string.max_amount_allocated),
                description = context.getString(R.string.max_base_cur_allocated),
                hint = context.getString(R.string.amount_here)
            ) { value ->
                viewModel.onFieldChanged("max_amount_allocated", value)
            }
        }
    }

    private fun onSwitchChanged(item: TitleValueItem, view: CompoundButton, isChecked: Boolean) {
        // The switch is stored as "1" or "0" under the row title, matching the "1" check in
        // onBindViewHolder.
        viewModel.onFieldChanged(item.title, if (isChecked) "1" else "0")
    }

    private fun showNumberInputDialog(
        title: String,
        description: String,
        hint: String,
        onApply: (String) -> Unit
    ) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.alert_dialog_number_only)

        dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text = title
        dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text = description
        // The hint is shown with a leading space.
        dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint = " $hint"

        dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton).setOnClickListener {
            val value = dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString()
            // Empty input closes the dialog without calling onApply; other text is passed on
            // unvalidated.
            if (value.isNotEmpty()) {
                onApply(value)
            }
            dialog.dismiss()
        }

        dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton).setOnClickListener {
            dialog.dismiss()
        }

        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window?.attributes)

        val displaymetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displaymetrics)
        // The division happens first, so the width is truncated: 1080 gives 864, and 1081 also
        // gives 864.
        val dialogWidth = displaymetrics.widthPixels / 5 * 4
        layoutParams.width = dialogWidth

        dialog.show()
        // The width is applied after show, on a copy of the window attributes.
        dialog.window?.attributes = layoutParams
    }

    /**
     * getItemViewType returns the item's viewType. TYPE_SINGLE_ROW and any value without its own
     * branch fall through to the regular EditHopperViewHolder row.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    /**
     * The position is captured in the click lambdas when the row is bound, so the info and row
     * handlers act on the position the row had at that bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        when (holder) {
            is EditHopperCellViewHolder -> {
                holder.titleText.text = item.title
            }

            is EditHopperViewHolder -> {
                holder.mainText.text = item.title
                holder.valueText.text = item.value.ifEmpty { "-" }
                holder.secondaryIcon.visibility = View.VISIBLE
                holder.infoImage.setOnClickListener { onInfoClick(position, it) }
                holder.itemView.setOnClickListener { onRowClick(position, it) }
            }

            is EditHopperSwitchViewHolder -> {
                holder.mainText.text = item.title
                // Clearing the listener before setting isChecked stops a recycled holder from
                // reporting the restored state as a change to the previous item.
                holder.toggle.setOnCheckedChangeListener(null)
                holder.toggle.isChecked = item.value == "1"
                holder.toggle.setOnCheckedChangeListener { view, isChecked ->
                    onSwitchChanged(item, view, isChecked)
                }
            }

            is TotalViewHolder -> {
                // The whole list is passed, but updateTotal only uses it to find quote titles.
                holder.updateTotal(items)
            }

            is QuoteViewHolder -> {
                holder.bind(item)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_TITLE -> EditHopperCellViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.positions_edit_hopper_title_cell_single_row, parent, false)
            )

            TYPE_SWITCH -> EditHopperSwitchViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.positions_edit_hopper_switch_cell_single_row, parent, false)
            )

            // Quote and total holders inflate from the parent's context, while the other rows use
            // the adapter's context.
            TYPE_QUOTE -> QuoteViewHolder(parent)

            TYPE_TOTAL -> TotalViewHolder(parent)

            else -> EditHopperViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.positions_edit_hopper_regular_cell_single_row, parent, false)
            )
        }
    }

    override fun getItemCount(): Int = items.size

    fun setItems(newItems: ArrayList<TitleValueItem>) {
        // The list reference is replaced, not copied, and notifyDataSetChanged rebinds every row,
        // including the total.
        items = newItems
        notifyDataSetChanged()
    }
}
