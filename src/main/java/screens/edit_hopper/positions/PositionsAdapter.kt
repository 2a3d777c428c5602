/*
 * Binds a fixed list of hopper settings rows on the coins-and-amounts edit screen and routes each
 * row's taps back to the hosting activity. Each TitleValueItem's viewType picks one of three
 * holder layouts, and onBindViewHolder first fills text by holder type, then wires listeners by
 * fixed position 0 to 6. Taps open the base currency or allowed coins screens, show an info dialog
 * through AlertDialogManager, or open a number-entry Dialog whose Apply button sends the typed
 * text to the activity's updateField. Applying a buy percentage also runs
 * calculateEstimatedBuyAmount, which reads HopperSession config and balance, and sends the result
 * as a second field.
 */
package screens.edit_hopper.positions

import alert.AlertDialogManager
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
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.analytics.HopperSession
import app.format.NumberFormatter
import app.onboarding.model.TitleValueItem
import dialog.DialogType
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.coins_and_amounts.PositionsEditHopperCoinsAndAmountsActivity
import holders.EditHopperCellViewHolder
import holders.EditHopperSwitchViewHolder
import holders.EditHopperViewHolder
import config.HopperConfigStore
import java.util.ArrayList

/**
 * The adapter's context must be a PositionsEditHopperCoinsAndAmountsActivity, because the click
 * handlers cast it to that type and to Activity. The order of items must match the positions
 * handled in onBindViewHolder.
 */
class PositionsAdapter(val context: Context, val items: ArrayList<TitleValueItem>):
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These values are compared with each TitleValueItem's viewType in onCreateViewHolder to pick
     * the layout and holder class.
     */
    companion object {
        const val VIEW_TYPE_TITLE = 1
        const val VIEW_TYPE_REGULAR = 2
        const val VIEW_TYPE_SWITCH = 3
    }

    /**
     * Holds the last text built by calculateEstimatedBuyAmount: a formatted number, a space, and
     * the upper-cased collect currency. It starts empty and keeps its previous value when the
     * session has no config.
     */
    var estimatedBuyAmount: String = ""

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * getItemViewType returns the item's viewType. Values other than the VIEW_TYPE_* constants fall back to
     * the regular cell in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Binding runs in two passes: this first pass sets text from the holder type, and the
        // position pass below overrides values and attaches listeners.
        var item = items[position]

        when (holder) {
            is EditHopperCellViewHolder -> {
                holder.titleText.text = item.title
            }
            is EditHopperViewHolder -> {
                holder.mainText.text = item.title
                // An empty value shows "-", but positions 0 to 4 overwrite valueText again in the
                // position pass. The dash therefore only stays on regular rows that pass does not
                // reset, such as position 6.
                holder.valueText.text = if (item.value == "") "-" else item.value
            }
            is EditHopperSwitchViewHolder -> {
                holder.mainText.text = item.title
                // The toggle is on only for the exact string "1"; any other value, including an
                // empty one, leaves it off.
                holder.toggle.isChecked = item.value == "1"
            }
        }

        // Each position stands for one setting. A position whose holder is not of the cast type
        // throws ClassCastException, so viewTypes in items must agree with this mapping.
        when (position) {
            0 -> {
                val regularViewHolder = holder as EditHopperViewHolder
                regularViewHolder.valueText.text = item.value
                regularViewHolder.secondaryIcon.visibility = View.VISIBLE

                // Listeners are set again on every bind because RecyclerView reuses holders. Each
                // lambda passes this adapter so the handler can reach its context.
                regularViewHolder.itemView.setOnClickListener { onBaseCurrencyClick(this, it) }

                regularViewHolder.infoImage.setOnClickListener { onBaseCurrencyInfoClick(this, it) }
            }
            1 -> {
                val regularViewHolder = holder as EditHopperViewHolder
                // A value of "3" is shown as "3" followed by a space and the localized
                // R.string.allowed text.
                regularViewHolder.valueText.text = "${item.value} ${context.getString(R.string.allowed)}"
                regularViewHolder.secondaryIcon.visibility = View.VISIBLE

                regularViewHolder.itemView.setOnClickListener { onAllowedCoinsClick(this, it) }

                regularViewHolder.infoImage.setOnClickListener { onAllowedCoinsInfoClick(this, it) }
            }
            2 -> {
                val regularViewHolder = holder as EditHopperViewHolder
                regularViewHolder.valueText.text = item.value
                regularViewHolder.secondaryIcon.visibility = View.VISIBLE

                regularViewHolder.itemView.setOnClickListener { onPercentBuyAmountClick(this, it) }

                regularViewHolder.infoImage.setOnClickListener { onBuyPercentInfoClick(this, it) }
            }
            3 -> {
                val regularViewHolder = holder as EditHopperViewHolder
                regularViewHolder.valueText.text = item.value
                regularViewHolder.secondaryIcon.visibility = View.VISIBLE

                regularViewHolder.itemView.setOnClickListener { onMinAmountPerOrderClick(this, it) }

                regularViewHolder.infoImage.setOnClickListener { onMinAmountInfoClick(this, it) }
            }
            4 -> {
                val regularViewHolder = holder as EditHopperViewHolder
                regularViewHolder.valueText.text = item.value
                // Any row click handler from a previous bind is cleared here. Only the info icon responds.
                regularViewHolder.itemView.setOnClickListener(null)
                // This row has no tap action, so its secondary icon is hidden; the other regular
                // positions make it visible again when a holder is reused.
                regularViewHolder.secondaryIcon.visibility = View.GONE

                regularViewHolder.infoImage.setOnClickListener { onMinPercentBuyAmountInfoClick(this, it) }
            }
            5 -> {
                val switchViewHolder = holder as EditHopperSwitchViewHolder
                switchViewHolder.toggle.isChecked = item.value == "1"

                // The listener is attached after the checked state is set. Each later user toggle
                // sends min_buy_amount_force as "1" or "0".
                switchViewHolder.toggle.setOnCheckedChangeListener { compoundButton, isChecked ->  onForceMinBuyAmountChanged(this, switchViewHolder, compoundButton, isChecked) }

                switchViewHolder.infoImage.setOnClickListener { onForceMinBuyAmountInfoClick(this, it) }
            }
            6 -> {
                val regularViewHolder = holder as EditHopperViewHolder
                // Position 6 sets no value text of its own, so it keeps the title and value, or
                // "-", from the first pass.
                regularViewHolder.secondaryIcon.visibility = View.VISIBLE

                regularViewHolder.itemView.setOnClickListener { onMaxAmountAllocatedClick(this, it) }

                regularViewHolder.infoImage.setOnClickListener { onMaxAmountInfoClick(this, it) }
            }
        }
    }

    /**
     * Views are inflated with attachToRoot false because RecyclerView attaches the holder's view
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_TITLE -> {
                val itemView = LayoutInflater.from(context).inflate(R.layout.positions_edit_hopper_title_cell_single_row, parent, false)
                EditHopperCellViewHolder(itemView)
            }
            VIEW_TYPE_REGULAR -> {
                val itemView = LayoutInflater.from(context).inflate(R.layout.positions_edit_hopper_regular_cell_single_row, parent, false)
                EditHopperViewHolder(itemView)
            }
            VIEW_TYPE_SWITCH -> {
                val itemView = LayoutInflater.from(context).inflate(R.layout.positions_edit_hopper_switch_cell_single_row, parent, false)
                EditHopperSwitchViewHolder(itemView)
            }
            else -> {
                val itemView = LayoutInflater.from(context).inflate(R.layout.positions_edit_hopper_regular_cell_single_row, parent, false)
                EditHopperViewHolder(itemView)
            }
        }
    }

    /**
     * Delegates navigation to the host activity; the cast fails if the adapter was built with any
     * other Context.
     */
    private fun onBaseCurrencyClick(adapter: PositionsAdapter, view: View) {
        (adapter.context as PositionsEditHopperCoinsAndAmountsActivity).openBaseCurrency()
    }

    private fun onBaseCurrencyInfoClick(adapter: PositionsAdapter, view: View) {
        // Info dialogs pass the OK label for both buttons and an empty callback, so closing them
        // changes nothing.
        AlertDialogManager.getInstance().show(
            DialogType.INFO,
            adapter.context,
            adapter.context.getString(R.string.base_currency_info),
            adapter.context.getString(R.string.ok),
            adapter.context.getString(R.string.ok),
            { _ -> }
        )
    }

    private fun onAllowedCoinsClick(adapter: PositionsAdapter, view: View) {
        (adapter.context as PositionsEditHopperCoinsAndAmountsActivity).openAllowedCoins()
    }

    private fun onAllowedCoinsInfoClick(adapter: PositionsAdapter, view: View) {
        AlertDialogManager.getInstance().show(
            DialogType.INFO,
            adapter.context,
            adapter.context.getString(R.string.allowed_coins_info),
            adapter.context.getString(R.string.ok),
            adapter.context.getString(R.string.ok),
            { _ -> }
        )
    }

    /**
     * Blank input only closes the dialog. Other input is sent unchanged as min_buy_amount, with no
     * numeric check here.
     */
    private fun onMinAmountDialogApply(dialog: Dialog, adapter: PositionsAdapter, view: View) {
        if (dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString() != "") {
            (adapter.context as PositionsEditHopperCoinsAndAmountsActivity).updateField(
                "min_buy_amount", dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString()
            )
        }
        dialog.dismiss()
    }

    private fun onMinAmountDialogCancel(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    /**
     * The percentage is saved first. The same text is then turned into an estimate, which is sent
     * as est_buy_amount.
     */
    private fun onPercentBuyAmountDialogApply(dialog: Dialog, adapter: PositionsAdapter, view: View) {
        if (dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString() != "") {
            (adapter.context as PositionsEditHopperCoinsAndAmountsActivity).updateField(
                "perc_buy_amount", dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString()
            )
            // If the session has no config, estimatedBuyAmount keeps its previous value, and that
            // older text is what gets sent next.
            adapter.calculateEstimatedBuyAmount(dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString())
            (adapter.context as PositionsEditHopperCoinsAndAmountsActivity).updateField(
                "est_buy_amount", adapter.estimatedBuyAmount
            )
        }
        dialog.dismiss()
    }

    private fun onPercentBuyAmountDialogCancel(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    /**
     * As with the other apply handlers, blank input is ignored and the dialog is always dismissed.
     */
    private fun onMaxAmountDialogApply(dialog: Dialog, adapter: PositionsAdapter, view: View) {
        if (dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString() != "") {
            (adapter.context as PositionsEditHopperCoinsAndAmountsActivity).updateField(
                "max_amount_allocated", dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString())
        }
        dialog.dismiss()
    }

    private fun onMaxAmountDialogCancel(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    private fun onMinAmountPerOrderClick(adapter: PositionsAdapter, view: View) {
        // A new Dialog is built on every tap; the Apply and Cancel lambdas capture this instance
        // so they dismiss the right one.
        val alertDialog = Dialog(adapter.context)
        alertDialog.setContentView(R.layout.alert_dialog_number_only)

        alertDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text = adapter.context.getString(R.string.min_amount_per_order)
        alertDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text = adapter.context.getString(R.string.min_base_cur_per_order)
        alertDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint = adapter.context.getString(R.string.amount_here)

        alertDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton).setOnClickListener{ onMinAmountDialogCancel(alertDialog, it) }
        alertDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton).setOnClickListener{ onMinAmountDialogApply(alertDialog, adapter, it) }

        val lp = WindowManager.LayoutParams()
        // The current window attributes are copied so that only the width changes when they are
        // applied again after show().
        lp.copyFrom(alertDialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (adapter.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Integer division runs first: a 1083 px wide screen gives 1083 / 5 = 216, then 216 * 4 =
        // 864 px, about four fifths of the width.
        lp.width = (displayMetrics.widthPixels / 5 * 4)

        alertDialog.show()
        alertDialog.window?.attributes = lp
    }

    private fun onMinAmountInfoClick(adapter: PositionsAdapter, view: View) {
        AlertDialogManager.getInstance().show(
            DialogType.INFO,
            adapter.context,
            adapter.context.getString(R.string.min_amount_per_order_info),
            adapter.context.getString(R.string.ok),
            adapter.context.getString(R.string.ok),
            { _ -> }
        )
    }

    private fun onPercentBuyAmountClick(adapter: PositionsAdapter, view: View) {
        val alertDialog = Dialog(adapter.context)
        alertDialog.setContentView(R.layout.alert_dialog_number_only)

        alertDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text = adapter.context.getString(R.string.perc_buy_amount)
        alertDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text = adapter.context.getString(R.string.perc_placeholder)
        // The hint is given a leading space, unlike the minimum amount dialog's hint.
        alertDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint = " ${adapter.context.getString(R.string.buy_perc_placeholder)}"

        alertDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton).setOnClickListener{ onPercentBuyAmountDialogCancel(alertDialog, it) }
        alertDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton).setOnClickListener{ onPercentBuyAmountDialogApply(alertDialog, adapter, it) }

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(alertDialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (adapter.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)

        lp.width = (displayMetrics.widthPixels / 5 * 4)

        alertDialog.show()
        alertDialog.window?.attributes = lp
    }

    private fun onBuyPercentInfoClick(adapter: PositionsAdapter, view: View) {
        AlertDialogManager.getInstance().show(
            DialogType.INFO,
            adapter.context,
            adapter.context.getString(R.string.percentage_buy_amount_info),
            adapter.context.getString(R.string.ok),
            adapter.context.getString(R.string.ok),
            { _ -> }
        )
    }

    private fun onMinPercentBuyAmountInfoClick(adapter: PositionsAdapter, view: View) {
        AlertDialogManager.getInstance().show(
            DialogType.INFO,
            adapter.context,
            adapter.context.getString(R.string.percentage_buy_amount_info),
            adapter.context.getString(R.string.ok),
            adapter.context.getString(R.string.ok),
            { _ -> }
        )
    }

    /**
     * The value comes from the holder's toggle rather than the isChecked argument. Both refer to
     * the same button, so they agree.
     */
    private fun onForceMinBuyAmountChanged(adapter: PositionsAdapter, viewHolder: EditHopperSwitchViewHolder, compoundButton: CompoundButton, isChecked: Boolean) {
        (adapter.context as PositionsEditHopperCoinsAndAmountsActivity).updateField("min_buy_amount_force",
            if (viewHolder.toggle.isChecked) "1" else "0")
    }

    private fun onForceMinBuyAmountInfoClick(adapter: PositionsAdapter, view: View) {
        AlertDialogManager.getInstance().show(
            DialogType.INFO,
            adapter.context,
            adapter.context.getString(R.string.force_minimum_buy_amount_info),
            adapter.context.getString(R.string.ok),
            adapter.context.getString(R.string.ok),
            { _ -> }
        )
    }

    private fun onMaxAmountAllocatedClick(adapter: PositionsAdapter, view: View) {
        // Uses the same number-only layout and four-fifths-width sizing as the other two entry
        // dialogs, with its Apply result sent as max_amount_allocated.
        val alertDialog = Dialog(adapter.context)
        alertDialog.setContentView(R.layout.alert_dialog_number_only)

        alertDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text = adapter.context.getString(R.string.max_amount_allocated)
        alertDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text = adapter.context.getString(R.string.max_base_cur_allocated)
        alertDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint = " ${adapter.context.getString(R.string.amount_here)}"

        alertDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton).setOnClickListener{ onMaxAmountDialogApply(alertDialog, adapter, it) }
        alertDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton).setOnClickListener{ onMaxAmountDialogCancel(alertDialog, it) }

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(alertDialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (adapter.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)

        lp.width = (displayMetrics.widthPixels / 5 * 4)

        alertDialog.show()
        alertDialog.window?.attributes = lp
    }

    private fun onMaxAmountInfoClick(adapter: PositionsAdapter, view: View) {
        AlertDialogManager.getInstance().show(
            DialogType.INFO,
            adapter.context,
            adapter.context.getString(R.string.percentage_buy_amount_info),
            adapter.context.getString(R.string.ok),
            adapter.context.getString(R.string.ok),
            { _ -> }
        )
    }

    /**
     * Estimates the buy amount for the given percentage, stores it with the collect currency
     * in [estimatedBuyAmount] and returns it. Non-numeric values count as 0.0.
     */
    fun calculateEstimatedBuyAmount(buyAmount: String): String {
        val userValue: Double
        var balance: Double
        val maxAmount: Double
        val minAmount: Double
        var estimatedAmount = 0.0
        // Without a session config nothing is computed, and the method returns whatever
        // estimatedBuyAmount already held.
        if (HopperSession.getInstance().getConfig() != null) {
            try {
                // The pattern takes an optional minus, digits, an optional dot and at least one
                // final digit. "12", "-0.5" and ".5" parse; "12.", "1e3" and "" become 0.0.
                userValue = buyAmount.takeIf { Regex("^-?\\d*\\.?\\d+\$").matches(it) }?.toDoubleOrNull() ?: 0.0
                maxAmount = HopperSession.getInstance().getConfig()?.max_amount_allocated
                    ?.takeIf { Regex("^-?\\d*\\.?\\d+\$").matches(it) }?.toDoubleOrNull() ?: 0.0
                minAmount = HopperSession.getInstance().getConfig()?.min_buy_amount
                    ?.takeIf { Regex("^-?\\d*\\.?\\d+\$").matches(it) }?.toDoubleOrNull() ?: 0.0
                // The balance comes from the session's hopper rather than its config; a missing
                // hopper or an unparseable total counts as 0.0.
                balance = HopperSession.getInstance().getHopper()?.totalCurrency
                    ?.takeIf { Regex("^-?\\d*\\.?\\d+\$").matches(it) }?.toDoubleOrNull() ?: 0.0

                // When the balance is below the cap, the percentage applies to the balance. With
                // balance 200, cap 500 and 10, the estimate is 20. If the force flag is "1" and
                // the minimum is 25, it rises to 25.
                if (balance < maxAmount) {
                    estimatedAmount = balance * (userValue / 100)
                    if (HopperSession.getInstance().getConfig()?.min_buy_amount_force == "1") {
                        if (estimatedAmount < minAmount) {
                            estimatedAmount = minAmount
                        }
                    }
                } else {
                    // When the balance reaches a non-zero cap, the percentage applies to the cap.
                    // With balance 1000, cap 500 and 10, the estimate is 50.
                    if (maxAmount != 0.0) {
                        estimatedAmount = maxAmount * (userValue / 100)
                        // In this branch an estimate below the minimum is replaced by
                        // HopperConfigStore's min_buy_amount whenever that value matches the
                        // pattern, without checking the force flag.
                        if (estimatedAmount < minAmount) {
                            val localMinBuyAmount = HopperConfigStore.getInstance().values["min_buy_amount"]?.toString()
                            if (localMinBuyAmount != null && Regex("^-?\\d*\\.?\\d+\$").matches(localMinBuyAmount)) {
                                estimatedAmount = HopperConfigStore.getInstance().values["min_buy_amount"]?.toString()?.toDoubleOrNull() ?: 0.0
                            }
                        }
                    } else {
                        // A cap of 0.0, whether missing or unparseable, falls back to a percentage
                        // of the balance, with the same force rule as the first branch.
                        estimatedAmount = balance * (userValue / 100)
                        if (HopperSession.getInstance().getConfig()?.min_buy_amount_force == "1") {
                            if (estimatedAmount < minAmount) {
                                estimatedAmount = minAmount
                            }
                        }
                    }
                }

                // A missing collect currency is shown as "-"; otherwise the currency code is
                // upper-cased after the formatted number.
                estimatedBuyAmount = "${NumberFormatter.formatDecimal(estimatedAmount)} ${(HopperSession.getInstance()
                    .getConfig()?.collect_currency ?: "-").uppercase()}"
            } catch (error: Exception) {
                estimatedBuyAmount = "${0.0} ${(HopperSession.getInstance().getConfig()?.collect_currency ?: "-").uppercase()}"
            }
        }

        // Returns the stored field, so callers and the est_buy_amount update both see the same
        // text.
        return estimatedBuyAmount
    }
}
