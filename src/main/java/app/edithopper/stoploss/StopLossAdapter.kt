/*
 * Shows the stop-loss settings as a RecyclerView list and sends the user's edits back to the
 * hosting activity. onCreateViewHolder picks one of four row layouts from each item's viewType.
 * onBindViewHolder then fills the text by holder type and adds behaviour by position: row 0 is the
 * on/off switch, row 1 is the percentage and row 2 is the timeout count and unit. Every edit goes
 * to PositionsEditHopperStopLossActivity.updateSetting under a fixed key, so context must be that
 * activity. Rows 1 and 2 are greyed out and disabled unless items[0].value is "1", read each time
 * they are bound.
 */
package app.edithopper.stoploss

import alert.AlertDialogManager
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import dialog.DialogType
import app.onboarding.model.TitleValueItem
import holders.EditHopperCellViewHolder
import holders.EditHopperDropDownViewHolder
import holders.EditHopperSwitchViewHolder
import holders.EditHopperViewHolder
import com.mellavel.BaseApplication
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.stop_loss.PositionsEditHopperStopLossActivity

/**
 * items is held by reference, so rows 1 and 2 only change their enabled look once items[0].value
 * changes and those rows are bound again.
 */
class StopLossAdapter(val context: Context,val items:ArrayList<TitleValueItem>):RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These are the values expected in TitleValueItem.viewType.
     */
    companion object{
        const val viewTypeTitle = 1
        const val viewTypeRegular = 2
        const val viewTypeSwitch = 3
        const val viewTypeDropdown = 4
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
       // Each item's viewType must hold one of the viewType
       // constants above.
       return items[position].viewType
    }

    /**
     * Binds in two passes. The first pass, by holder class, sets the text. The second, by
     * position, adds listeners and the enabled state. The second pass casts without checking, so
     * positions 0, 1 and 2 must carry the switch, regular and dropdown view types, or a
     * ClassCastException is thrown.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model =  items[position]
        if (holder is EditHopperCellViewHolder) {
            val viewHolder = holder as EditHopperCellViewHolder
            viewHolder.titleText.text = model.title
        } else if (holder is EditHopperViewHolder) {
            val viewHolder = holder as EditHopperViewHolder
            viewHolder.mainText.text = model.title
            // An empty value is shown as "-"; for example, value "" shows "-" and "5" shows "5".
            if(model.value==""){
                viewHolder.valueText.text = "-"
            }else{
                viewHolder.valueText.text = model.value
            }
            // Holders are recycled, so a holder greyed out earlier at position 1 is reset to white
            // and enabled before the position pass may grey it again.
            viewHolder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(),R.color.white))
            viewHolder.itemView.isEnabled = true
        } else if (holder is EditHopperSwitchViewHolder) {
            val viewHolder = holder as EditHopperSwitchViewHolder
            viewHolder.mainText.text = model.title
            // Only the exact string "1" counts as on; "0", "" or "true" all show the switch off.
            viewHolder.toggle.isChecked = model.value=="1"
        }else if (holder is EditHopperDropDownViewHolder) {
                val viewHolder = holder as EditHopperDropDownViewHolder

            val timeUnitMap = mapOf(
                "minutes" to "Minute(s)",
                "hours" to "Hour(s)",
                "days" to "Day(s)"
            )
            // Turns the stored unit key into its label, so "hours" shows "Hour(s)"; any other
            // title is shown unchanged.
            val mappedTitle = timeUnitMap[model.title] ?: model.title
            viewHolder.mainText.text = mappedTitle
            viewHolder.valueText.text = model.value
            viewHolder.icon.setOnClickListener {
                // The icon is not disabled along with row 2, so this check keeps the unit menu
                // closed while the switch is off.
                if(items[0].value=="1") showUnitMenu(holder,position)
            }
            viewHolder.mainText.setOnClickListener {
                showUnitMenu(holder,position)
            }
            // Saves the timeout count once the field loses focus
            viewHolder.valueText.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    val count = viewHolder.valueText.text.toString()
                    // Nothing is sent when the field is empty.
                    if (count.isNotEmpty()) {
                        val activity = (context as PositionsEditHopperStopLossActivity)
                        activity.updateSetting("stop_loss_timeout_count",count)
                    }
                }
            }
        }

        when (position) {
            0 -> {
                val switchHolder = holder as EditHopperSwitchViewHolder
                switchHolder.toggle.isChecked = model.value=="1"
                // Sends "1" or "0" under "stop_loss" each time the toggle changes.
                switchHolder.toggle.setOnCheckedChangeListener { _, isChecked ->
                    val activity = (context as PositionsEditHopperStopLossActivity)
                    activity.updateSetting("stop_loss",if(switchHolder.toggle.isChecked) "1" else "0")
                }
                switchHolder.infoImage.setOnClickListener {
                    // Both button labels are the same ok string, and the callback does nothing, so
                    // the dialog only shows the text.
                    AlertDialogManager.getInstance().show(DialogType.INFO, context,context.getString(R.string.stop_loss_enable_info),context.getString(R.string.ok),context.getString(R.string.ok)) {
                    }
                }
            }
            1 -> {
                val viewHolder = holder as EditHopperViewHolder
                // Replaces the text set in the first pass, so for this row an empty value shows as
                // empty, not "-".
                viewHolder.valueText.text = model.value
                if(items[0].value=="1"){
                    viewHolder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(),R.color.white))
                    // A disabled itemView ignores taps, so the percentage dialog opens only while
                    // the switch is on. infoImage is a separate view whose enabled state isn't
                    // changed, so its info dialog works either way.
                    viewHolder.itemView.isEnabled = true
                }else{
                    viewHolder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(),R.color.light_gray))
                    viewHolder.itemView.isEnabled = false
                }
                // Set a click listener on the item view that shows a dialog
                viewHolder.itemView.setOnClickListener {
                    showStopLossPercentageDialog(position)
                }
                viewHolder.infoImage.setOnClickListener{
                    AlertDialogManager.getInstance().show(DialogType.INFO, context,context.getString(R.string.stop_loss_perc_info),context.getString(R.string.ok),context.getString(R.string.ok)) {
                    }
                }
            }
            2 -> {
                val viewHolder = holder as EditHopperDropDownViewHolder
                viewHolder.infoImage.setOnClickListener {
                    showStopLossTimeoutInfo(position)
                }
                // Row 2 disables the row, its value field and its title, which stops both focus
                // edits and the title's menu tap. The icon is left enabled, which is why its own
                // listener checks the switch.
                if(items[0].value=="1"){
                    viewHolder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(),R.color.white))
                    viewHolder.valueText.setTextColor(ContextCompat.getColor(viewHolder.itemView.context,R.color.white))
                    viewHolder.itemView.isEnabled = true
                    viewHolder.valueText.isEnabled = true
                    viewHolder.mainText.isEnabled = true
                }else{
                    viewHolder.mainText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(),R.color.light_gray))
                    viewHolder.valueText.setTextColor(ContextCompat.getColor(viewHolder.itemView.context,R.color.light_gray))
                    viewHolder.itemView.isEnabled = false
                    viewHolder.valueText.isEnabled = false
                    viewHolder.mainText.isEnabled = false
                }

            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Each view type gets its own layout and matching holder class, which is what the
        // holder-class checks in onBindViewHolder rely on.
        return when (viewType) {
            viewTypeTitle -> {
                val v = LayoutInflater.from(context)
                    .inflate(R.layout.positions_edit_hopper_title_cell_single_row, parent, false)
                EditHopperCellViewHolder(v)
            }
            viewTypeRegular -> {
                val v = LayoutInflater.from(context)
                    .inflate(R.layout.positions_edit_hopper_regular_cell_single_row, parent, false)
                EditHopperViewHolder(v)
            }
            viewTypeSwitch -> {
                val v = LayoutInflater.from(context)
                    .inflate(R.layout.positions_edit_hopper_switch_cell_single_row, parent, false)
                EditHopperSwitchViewHolder(v)
            }
            viewTypeDropdown -> {
                val v = LayoutInflater.from(context)
                    .inflate(R.layout.edit_hopper_dropdown_cell_single_row, parent, false)
                EditHopperDropDownViewHolder(v)
            }
            else -> {
                val v = LayoutInflater.from(context)
                    .inflate(R.layout.positions_edit_hopper_regular_cell_single_row, parent, false)
                EditHopperViewHolder(v)
            }
        }
    }

    /**
     * Shows a popup menu anchored on the dropdown icon with three unit labels. The chosen label is
     * written straight into mainText, and its stored key is sent as "stop_loss_timeout_unit"; for
     * example, "Hour(s)" sends "hours". The items list isn't updated here, so a later rebind shows
     * whatever model.title holds then.
     */
    fun showUnitMenu(holder: EditHopperDropDownViewHolder,position:Int){
        val popupMenu = PopupMenu(context, holder.icon)
        val items = listOf("Minute(s)", "Hour(s)", "Day(s)")
        val timeUnitMapping = mapOf(
            "Minute(s)" to "minutes",
            "Hour(s)" to "hours",
            "Day(s)" to "days"
        )
        for (item in items) {
            popupMenu.menu.add(item)
        }
        popupMenu.setOnMenuItemClickListener { item ->
            val selectedTitle = item.title.toString()
            holder.mainText.text = selectedTitle
            // Every label in the menu has a mapping, so the "days" fallback only applies if the
            // titles and the map stop matching.
            val transformedValue = timeUnitMapping[selectedTitle] ?: "days"
            val activity = (context as PositionsEditHopperStopLossActivity)
            activity.updateSetting("stop_loss_timeout_unit",transformedValue)

            true
        }
        popupMenu.show()
    }

    private fun showStopLossTimeoutInfo(position: Int){
        // Shows the timeout info text in an info dialog whose two buttons are both labelled ok.
        AlertDialogManager.getInstance().show(DialogType.INFO, context,context.getString(R.string.stop_loss_timeout_info),context.getString(R.string.ok),context.getString(R.string.ok)) {
        }
    }

    /**
     * Opens a number-entry dialog for the stop-loss percentage. Apply sends the raw text as
     * "stop_loss_percentage" without parsing it, and sends nothing when the field is empty. Both
     * buttons close the dialog.
     */
    private fun showStopLossPercentageDialog(position: Int){
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.alert_dialog_number_only)
        dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).setText(context.getString(R.string.stop_loss_perc))
        dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).setText("")
        dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint = " "+context.getString(R.string.perc_placeholder)
        dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton).setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton).setOnClickListener {
            if(dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString()!=""){
                val activity = (context as PositionsEditHopperStopLossActivity)
                activity.updateSetting("stop_loss_percentage",dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString())
            }
            dialog.dismiss()
        }
        val layoutParams = WindowManager.LayoutParams()
        // Starts from the window's current attributes so that only the width changes.
        layoutParams.copyFrom(dialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Integer division comes first, so a 1080 px wide screen gives 1080 / 5 * 4 = 864 px, and
        // 1081 px also gives 864 px.
        val width = displayMetrics.widthPixels / 5 * 4
        layoutParams.width = width
        dialog.show()
        // The changed attributes are written back after show(), so the dialog appears at four
        // fifths of the screen width.
        dialog.window?.attributes = layoutParams
    }
}
