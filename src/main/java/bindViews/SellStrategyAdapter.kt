/*
 * Builds the sell-strategy settings list, a RecyclerView whose rows are titles, value rows or
 * switches, chosen by each TitleValueItem's viewType. Binding runs in two passes: first every row
 * gets its text according to its holder class, then a second pass keyed on the fixed position
 * wires the behaviour of rows 0 to 3. That second pass writes changes back through
 * updateConfigValue on the hosting PositionsEditHopperSellStrategy, so the context passed in must
 * be that activity. The list has a fixed shape, with switches at positions 0, 1 and 3 and a value
 * row at 2, and row 2 reads row 1's value to decide whether it is enabled.
 */
package bindViews

import alert.AlertDialogManager
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.onboarding.model.TitleValueItem
import dialog.DialogType
import com.mellavel.BaseApplication
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.sellStrategy.PositionsEditHopperSellStrategy
import holders.EditHopperCellViewHolder
import holders.EditHopperSwitchViewHolder
import holders.EditHopperViewHolder

class SellStrategyAdapter(val context: Context, val items: ArrayList<TitleValueItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        const val TYPE_TITLE = 1
        const val TYPE_REGULAR = 2
        const val TYPE_SWITCH = 3
    }

    override fun getItemCount(): Int { return items.size }
    override fun getItemViewType(position: Int): Int {
        // The item's viewType must hold one of the TYPE_
        // constants.
        return items[position].viewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when(holder) {
            is EditHopperCellViewHolder -> {
                holder.titleText.text = item.title
            }
            is EditHopperViewHolder -> {
                holder.mainText.text = item.title
                // An empty value is shown as a dash; row 2's value text is overwritten again in
                // the position pass below.
                holder.valueText.text = if(item.value == "") "-"
                else item.value
            }
            is EditHopperSwitchViewHolder -> {
                holder.mainText.text = item.title
                // Switch values are stored as strings, and only exactly "1" counts as on; "0", ""
                // or any other text leaves the switch off.
                holder.toggle.isChecked = item.value == "1"
            }
        }

        // Positions are hard-wired to rows: the casts below throw ClassCastException if the list
        // puts another row kind at positions 0 to 3, and rows past 3 get no listeners.
        when(position) {
            0 -> {
                holder as EditHopperSwitchViewHolder
                holder.toggle.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (buttonView.isPressed) {
                        // A switch is saved as "1" when on and "0" when off, the same form that
                        // binding reads back.
                        val checked = if(isChecked) "1"
                        else "0"
                        (context as PositionsEditHopperSellStrategy).updateConfigValue("sell_with_strategy", checked)
                    }
                }

                holder.infoImage.setOnClickListener {
                    // Each info icon opens an informational alert with a single text; the same ok
                    // string fills both button labels, and the callback does nothing.
                    AlertDialogManager.getInstance().show(DialogType.INFO,
                        context,
                        context.getString(R.string.sell_strategy_sell_based_on_strategy_info),
                        context.getString(R.string.ok),
                        context.getString(R.string.ok)) {}
                }
            }
            1 -> {
                holder as EditHopperSwitchViewHolder
                holder.toggle.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (buttonView.isPressed) {
                        val checked = if(isChecked) "1"
                        else "0"
                        (context as PositionsEditHopperSellStrategy).updateConfigValue("strategy_sell_in_profit", checked)
                    }
                }

                holder.infoImage.setOnClickListener {
                    AlertDialogManager.getInstance().show(DialogType.INFO,
                        context,
                        context.getString(R.string.sell_strategy_in_profit_info),
                        context.getString(R.string.ok),
                        context.getString(R.string.ok)) {}
                }
            }
            2 -> {
                holder as EditHopperViewHolder
                // Row 2 is usable only while the row-1 switch (strategy_sell_in_profit) is stored
                // as "1"; otherwise the row is grayed, its value is hidden and the row is
                // disabled.
                if(items[1].value == "1") {
                    holder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.white))
                    // When the row is enabled the raw value is shown, so an empty value appears
                    // blank here rather than as the dash set earlier.
                    holder.valueText.text = item.value
                    holder.itemView.isEnabled = true
                }
                else {
                    holder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.light_gray))
                    holder.valueText.text = ""
                    holder.itemView.isEnabled = false
                }

                // A click opens a number-only dialog whose input, if not empty, is saved as
                // strategy_sell_in_profit_percentage.
                holder.itemView.setOnClickListener {
                    val dialog = Dialog(context)
                    dialog.setContentView(R.layout.alert_dialog_number_only)
                    dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text = context.getString(R.string.minimum_profit_sell_strategy)
                    dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text = context.getString(R.string.perc_placeholder)
                    dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint = " " +  context.getString(R.string.example) + " : 6"


                    dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton).setOnClickListener {
                        dialog.dismiss() }
                    dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton).setOnClickListener {
                        // Empty input is ignored, so the stored percentage is kept; the dialog
                        // closes either way.
                        if(dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString() != "") {
                            (context as PositionsEditHopperSellStrategy).updateConfigValue("strategy_sell_in_profit_percentage", dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString())
                        }
                        dialog.dismiss()
                    }

                    val lp = WindowManager.LayoutParams()
                    lp.copyFrom(dialog.window?.attributes)
                    val displayMetrics = DisplayMetrics()
                    (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
                    val width = displayMetrics.widthPixels
                    // The dialog is sized to four fifths of the screen width, and dividing first
                    // truncates: for example, 1083 / 5 = 216, times 4 = 864 pixels.
                    val cardViewWidth = width / 5 * 4
                    lp.width = cardViewWidth

                    dialog.show()
                    // The layout parameters are applied after show(), so the computed width is set
                    // on the window of the shown dialog.
                    dialog.window?.attributes = lp
                }

                holder.infoImage.setOnClickListener {
                    AlertDialogManager.getInstance().show(DialogType.INFO,
                        context,
                        context.getString(R.string.sell_settings_take_profit_at_info),
                        context.getString(R.string.ok),
                        context.getString(R.string.ok)) {}
                }
            }
            3 -> {
                holder as EditHopperSwitchViewHolder
                holder.toggle.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (buttonView.isPressed) {
                        val checked = if(isChecked) "1"
                        else "0"
                        (context as PositionsEditHopperSellStrategy).updateConfigValue("hold_assets", checked)
                    }
                }

                holder.infoImage.setOnClickListener {
                    AlertDialogManager.getInstance().show(DialogType.INFO,
                        context,
                        context.getString(R.string.sell_strategy_hold_assets_info),
                        context.getString(R.string.ok),
                        context.getString(R.string.ok)) {}
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            TYPE_TITLE -> {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.positions_edit_hopper_title_cell_single_row,
                    parent, false)
                EditHopperCellViewHolder(view)
            }
            TYPE_REGULAR -> {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.positions_edit_hopper_regular_cell_single_row,
                    parent, false)
                EditHopperViewHolder(view)
            }
            TYPE_SWITCH -> {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.positions_edit_hopper_switch_cell_single_row,
                    parent, false)
                EditHopperSwitchViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.positions_edit_hopper_regular_cell_single_row,
                    parent, false)
                EditHopperViewHolder(view)
            }
        }
    }
}
