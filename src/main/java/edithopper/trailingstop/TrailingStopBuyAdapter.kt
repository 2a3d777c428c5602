/*
 * Builds the trailing stop buy settings list from title, switch and regular cells, with the first
 * two positions wired to a switch that turns trailing buy on or off and to a percentage cell it
 * governs. Changes are not written into the items but passed to the hosting
 * PositionsEditHopperTrailingStopBuyActivity through updateValue, so the adapter's context must be
 * that activity. The percentage is typed into a number-only dialog sized from the screen width.
 * Binding first fills views by holder type, then adds position-specific wiring for positions 0 and
 * 1.
 */
package edithopper.trailingstop

import alert.AlertDialogManager
import dialog.DialogType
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
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.onboarding.model.TitleValueItem
import com.mellavel.BaseApplication
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.trailing_stop_buy.PositionsEditHopperTrailingStopBuyActivity
import holders.EditHopperCellViewHolder
import holders.EditHopperSwitchViewHolder
import holders.EditHopperViewHolder

/**
 * Adapter for the trailing stop buy list. Each row's view type comes from its item's viewType, so
 * items must carry TYPE_TITLE, TYPE_REGULAR or TYPE_SWITCH there.
 */
class TrailingStopBuyAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes matched in onCreateViewHolder; any other code falls back to a regular cell.
     */
    companion object {
        const val TYPE_TITLE = 1
        const val TYPE_REGULAR = 2
        const val TYPE_SWITCH = 3

        /**
         * Reads the state from the switch itself, which matches isChecked inside the listener, and
         * sends "1" or "0" under the key "trailing_buy".
         */
        private fun onTrailingBuyToggled(adapter: TrailingStopBuyAdapter, h: EditHopperSwitchViewHolder, b: CompoundButton, isChecked: Boolean) {
            val enabledValue: String = if (h.toggle.isChecked)  "1" else "0"
            (adapter.context as PositionsEditHopperTrailingStopBuyActivity).updateValue("trailing_buy", enabledValue)
        }

        private fun onTrailingBuyInfoClick(adapter: TrailingStopBuyAdapter, v: View) {
            AlertDialogManager.getInstance().show(DialogType.INFO, adapter.context, adapter.context.getString(R.string.traling_stop_buy_info),
                adapter.context.getString(R.string.ok), adapter.context.getString(R.string.ok)) {
            }
        }

        /**
         * Builds a number-only input dialog with the title, an empty description and a percentage
         * hint; Cancel only dismisses it and Apply goes through applyTrailingBuyPercentage. The
         * context is cast to Activity to read the display metrics.
         */
        private fun onTrailingBuyPercClick(adapter: TrailingStopBuyAdapter, v: View) {
            val dialog = Dialog(adapter.context)

            dialog.setContentView(R.layout.alert_dialog_number_only)

            (dialog.findViewById(R.id.alertDialogNumberOnlyTopTitleText) as TextView).text = adapter.context.getString(R.string.trailing_stop_buy_perc)

            (dialog.findViewById(R.id.alertDialogNumberOnlyTopDescriptionText) as TextView).text = ""

            (dialog.findViewById(R.id.alertDialogNumberOnlyTextEdit) as EditText).hint = adapter.context.getString(R.string.perc_placeholder)
            (dialog.findViewById(R.id.alertDialogNumberOnlyCancelButton) as TextView).setOnClickListener() { view -> dismissDialog(dialog, view) }
            (dialog.findViewById(R.id.alertDialogNumberOnlyApplyButton) as TextView).setOnClickListener() { view -> applyTrailingBuyPercentage(dialog, adapter, view) }
            val lParams: WindowManager.LayoutParams = WindowManager.LayoutParams()
            lParams.copyFrom(dialog.window?.attributes)
            // The width below divides before multiplying, so a 1080-pixel-wide screen gives 1080 /
            // 5 * 4 = 864 pixels, and with 1082 pixels the remainder is dropped and the result is
            // again 864.
            val screenSize = DisplayMetrics()
            (adapter.context as Activity).windowManager.defaultDisplay.getMetrics(screenSize)

            // The dialog takes four fifths of the screen width
            lParams.width = screenSize.widthPixels / 5 * 4
            dialog.show()
            dialog.window?.attributes = lParams
        }

        private fun dismissDialog(dialog: Dialog, v: View) {
            dialog.dismiss()
        }

        /**
         * An empty entry sends no update; any other text, including spaces, is sent as typed under
         * "trailing_buy_percentage", and the dialog closes in both cases.
         */
        private fun applyTrailingBuyPercentage(dialog: Dialog, adapter: TrailingStopBuyAdapter, v: View) {
            val newPercentage: String = (dialog.findViewById(R.id.alertDialogNumberOnlyTextEdit) as EditText).text.toString()

            if (newPercentage != "") {
                (adapter.context as PositionsEditHopperTrailingStopBuyActivity).updateValue("trailing_buy_percentage",
                    (dialog.findViewById(R.id.alertDialogNumberOnlyTextEdit) as EditText).text.toString())
            }
            dialog.dismiss()
        }

        private fun onTrailingBuyPercInfoClick(adapter: TrailingStopBuyAdapter, v: View) {
            AlertDialogManager.getInstance().show(DialogType.INFO, adapter.context, adapter.context.getString(R.string.trailing_stop_buy_perc_info),
                adapter.context.getString(R.string.ok), adapter.context.getString(R.string.ok)) {
            }
        }
    }

    val context: Context
    val items: ArrayList<TitleValueItem>

    constructor(context: Context, items: ArrayList<TitleValueItem>) {
        this.context = context

        this.items = items
    }

    override fun getItemCount(): Int  {
        return items.size
    }

    /**
     * Returns the item's own viewType, so the list contents decide which layout each row gets.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    /**
     * The holder type follows from onCreateViewHolder, so each branch fills only the views that
     * holder has; the regular branch shows "-" for an empty value and resets the white, enabled
     * look a reused holder may still carry.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item: TitleValueItem = items[position]

        if (holder is EditHopperCellViewHolder) {
            (holder as EditHopperCellViewHolder).titleText.text = item.title
        } else if (holder is EditHopperViewHolder) {
            (holder as EditHopperViewHolder).mainText.text = item.title
            (holder as EditHopperViewHolder).valueText.text = if (item.value == "") "-" else item.value
            (holder as EditHopperViewHolder).mainText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.white))

            (holder as EditHopperViewHolder).itemView.isEnabled = true
        } else if (holder is EditHopperSwitchViewHolder) {
            (holder as EditHopperSwitchViewHolder).mainText.text = item.title
            (holder as EditHopperSwitchViewHolder).toggle.isChecked = (item.value == "1")
        }

        // Position 0 is the trailing buy switch, position 1 the percentage cell that is enabled by it
        when(position) {
            0 -> {
                // Row 0 must be a TYPE_SWITCH item or this cast throws; the checked state is set
                // before this bind's listener is attached.
                val h: EditHopperSwitchViewHolder = (holder as EditHopperSwitchViewHolder)

                h.toggle.isChecked = (item.value == "1")

                h.toggle.setOnCheckedChangeListener { b, isChecked -> onTrailingBuyToggled(this, h, b, isChecked) }

                h.infoImage.setOnClickListener { v -> onTrailingBuyInfoClick(this, v) }

            }
            // Row 1 must be a regular cell; its value text is reset to the raw value, replacing
            // the "-" placeholder from the generic pass.
            1 -> {

                (holder as EditHopperViewHolder).valueText.text = item.value

                // The enabled state follows items[0].value as of this bind, so "0" greys and
                // disables the row; it changes only when row 1 is bound again, since the toggle
                // writes to the activity rather than to items.
                if (items[0].value == "1") {
                    holder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.white))

                    holder.itemView.isEnabled = true
                } else {
                    holder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.light_gray))

                    holder.itemView.isEnabled = false
                }

                // Android does not deliver taps to a disabled view's click listener, so the
                // percentage dialog opens from a tap only while the row is enabled.
                holder.itemView.setOnClickListener { v -> onTrailingBuyPercClick(this, v) }
                (holder as EditHopperViewHolder).infoImage.setOnClickListener { v -> onTrailingBuyPercInfoClick(this, v) }
            }
        }
    }

    /**
     * Inflates one of three row layouts with attachToRoot false, since RecyclerView attaches the
     * view itself; an unknown type gets the regular cell.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var vh : RecyclerView.ViewHolder
        var v: View

        when (viewType) {
            TYPE_TITLE -> {

                v = LayoutInflater.from(context)
                    .inflate(R.layout.positions_edit_hopper_title_cell_single_row, parent, false)

                vh = EditHopperCellViewHolder(v)
            }
            TYPE_REGULAR -> {

                v = LayoutInflater.from(context)
                    .inflate(R.layout.positions_edit_hopper_regular_cell_single_row, parent, false)

                vh = EditHopperViewHolder(v)
            }
            TYPE_SWITCH -> {
                v = LayoutInflater.from(context)
                    .inflate(R.layout.positions_edit_hopper_switch_cell_single_row, parent, false)

                vh = EditHopperSwitchViewHolder(v)
            }
            else -> {

                v = LayoutInflater.from(context)
                    .inflate(R.layout.positions_edit_hopper_regular_cell_single_row, parent, false)

                vh = EditHopperViewHolder(v)
            }
        }

        return vh
    }
}
