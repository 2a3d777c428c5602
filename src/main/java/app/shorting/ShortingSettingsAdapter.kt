/*
 * Renders the shorting settings screen as a RecyclerView list of TitleValueItem rows and turns
 * taps on those rows into configuration writes. onCreateViewHolder picks a title, regular or
 * switch row from each item's viewType. onBindViewHolder fills in the text and then, by fixed list
 * position, attaches the toggle, dialog and info handlers for one setting. Switches write "1" or
 * "0", number dialogs write the typed text, and the two time pickers write a timeOptions key, each
 * through updateConfig on the host activity under a named config key. The context must be that
 * activity, and items must keep the position order the when block expects.
 */
package app.shorting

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

import app.onboarding.model.TitleValueItem

import dialog.DialogResult
import dialog.DialogType

import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.shorting_settings.PositionsEditHopperShortingSettingsActivity

import holders.EditHopperCellViewHolder
import holders.EditHopperSwitchViewHolder
import holders.EditHopperViewHolder

/**
 * Keeps no state beyond items and timeOptions. Every edit goes straight to the activity through
 * updateConfig, and no method here writes back into items.
 */
class ShortingSettingsAdapter(val context: Context, val items: ArrayList<TitleValueItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Maps each stored time value (the key, such as "-2 hours") to its label (such as "After 2
     * hours"). mutableMapOf keeps insertion order, and the pickers rely on it: a key's position in
     * keys is its picker value, as the trailing index notes show. So "-1 day" is 16 and "-5
     * months" is 37, for 38 entries. Reordering, inserting or removing an entry shifts every later
     * index, which changes where a picker opens and which key Apply stores.
     */
    val timeOptions: MutableMap<String, String> = mutableMapOf("-5 minutes" to "After 5 minutes", //0
            "-15 minutes" to "After 15 minutes", //1
            "-30 minutes" to "After 30 minutes", //2
            "-45 minutes" to "After 45 minutes", //3
            "-1 hour" to "After 1 hour", //4
            "-2 hours" to "After 2 hours", //5
            "-3 hours" to "After 3 hours", //6
            "-4 hours" to "After 4 hours", //7
            "-5 hours" to "After 5 hours", //8
            "-6 hours" to "After 6 hours", //9
            "-8 hours" to "After 8 hours", //10
            "-10 hours" to "After 10 hours", //11
            "-12 hours" to "After 12 hours", //12
            "-15 hours" to "After 15 hours", //13
            "-18 hours" to "After 18 hours", //14
            "-20 hours" to "After 20 hours", //15
            "-1 day" to "After 1 day", //16
            "-36 hours" to "After 36 hours", //17
            "-2 days" to "After 2 days", //18
            "-3 days" to "After 3 days", //19
            "-4 days" to "After 4 days", //20
            "-5 days" to "After 5 days", //21
            "-6 days" to "After 6 days", //22
            "-7 days" to "After 7 days", //23
            "-8 days" to "After 8 days", //24
            "-9 days" to "After 9 days", //25
            "-10 days" to "After 10 days", //26
            "-11 days" to "After 11 days", //27
            "-12 days" to "After 12 days", //28
            "-13 days" to "After 13 days", //29
            "-14 days" to "After 14 days", //30
            "-21 days" to "After 21 days", //31
            "-28 days" to "After 28 days", //32
            "-1 month" to "After 1 month", //33
            "-2 months" to "After 2 months", //34
            "-3 months" to "After 3 months", //35
            "-4 months" to "After 4 months", //36
            "-5 months" to "After 5 months")
    
    /**
     * Explains the arm trailing stop row at position 18.
     */
    private fun showArmTrailingStopShortInfo(view: View) {
        // R.string.ok fills both text arguments after the message. ArmTrailingStopShortInfoAction
        // has an empty invoke, so the dialog result is ignored.
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.shorting_settings_arm_trailing_stop_short_info), context.getString(R.string.ok), context.getString(R.string.ok), ArmTrailingStopShortInfoAction)
    }
    
    /**
     * Writes short_stop_loss_trailing_only for the switch at position 19. The cast throws
     * ClassCastException unless the adapter was built with the settings activity as its context,
     * and the same holds for every updateConfig call here.
     */
    private fun onShortStopLossTrailingOnlyToggled(viewHolder: EditHopperSwitchViewHolder, buttonView: CompoundButton?, isChecked: Boolean) {
        // Reads the toggle instead of the isChecked argument; inside the checked-change callback
        // both report the same state. The "1"/"0" encoding matches the item.value == "1" test in
        // onBindViewHolder.
        val state = if (viewHolder.toggle.isChecked) "1" else "0"
        (context as PositionsEditHopperShortingSettingsActivity).updateConfig("short_stop_loss_trailing_only", state)
    }
    
    /**
     * Explains the trailing-only switch at position 19.
     */
    private fun showTrailingStopShortOnlyInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.shorting_settings_trailing_stop_short_only_info), context.getString(R.string.ok), context.getString(R.string.ok), TrailingStopShortOnlyInfoAction)
    }
    
    /**
     * Writes short_auto_close_positions for the switch at position 21; the time it uses is edited
     * by the picker at position 22.
     */
    private fun onShortAutoClosePositionsToggled(viewHolder: EditHopperSwitchViewHolder, buttonView: CompoundButton?, isChecked: Boolean) {
        val state = if (viewHolder.toggle.isChecked) "1" else "0"
        (context as PositionsEditHopperShortingSettingsActivity).updateConfig("short_auto_close_positions", state)
    }
    
    /**
     * Explains the auto close switch at position 21.
     */
    private fun showAutoCloseShortsInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.shorting_settings_auto_close_shorts_info), context.getString(R.string.ok), context.getString(R.string.ok), AutoCloseShortsInfoAction)
    }
    
    /**
     * Picker dialog for short_auto_close_positions_time. It opens at the stored key's index, or at
     * index 0, "After 5 minutes", when the stored value is not a key.
     */
    private fun showAutoClosePositionsTimeDialog(view: View) {
        //Create the Dialog here
        val closePositionsDialog = Dialog(context)
        // Each call builds a fresh Dialog from number_picker_dialog, so nothing carries over from
        // an earlier picker; the only input is the value stored in items[22].
        closePositionsDialog.setContentView(R.layout.number_picker_dialog) //Designing the dialog

        //Initialize the Picker for the dialog
        val numberPickerTime = closePositionsDialog.findViewById<View>(R.id.alertNumberPicker) as NumberPicker

        // Set Min Value for NumberPicker
        numberPickerTime.setMinValue(0)

        // Set Max Value for NumberPicker
        numberPickerTime.setMaxValue(timeOptions.size - 1)

        // Set Value from Timeframe for NumberPicker
        var arrayOfValues = timeOptions.values.toTypedArray()
        // The label array has exactly timeOptions.size entries, matching the 0..size-1 range set
        // just above, so picker value i shows the label of the i-th key.
        numberPickerTime.displayedValues = arrayOfValues;
        // indexOf compares the stored string against each key in order. For example, "-2 hours"
        // gives 5 and "-36 hours" gives 17, while a value that is not a key gives -1.
        val storedIndex = timeOptions.keys.indexOf(items[22].value)
        // -1 is outside the 0..37 range, so the picker is moved only for a found key.
        if (storedIndex >= 0) numberPickerTime.value = storedIndex

        //Disable keyboard input
        numberPickerTime.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

        //Show Layout for NumberPicker
        var params: WindowManager.LayoutParams = WindowManager.LayoutParams()
        // Starts from the dialog window's current attributes so that only the width changes.
        params.copyFrom(closePositionsDialog.window?.attributes)
        // The metrics come from the activity's default display; the cast to Activity needs the
        // context to be an activity.
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics);
        // The division runs first, in integers, so the width is a multiple of four: 1080 px gives
        // 216 * 4 = 864, and 1082 px also gives 864.
        params.width = displayMetrics.widthPixels / 5 * 4
        // Here the attributes are applied before show(); the number entry dialogs below apply them
        // after show().
        closePositionsDialog.window?.attributes = params

        //All actions for buttons in Dialog
        closePositionsDialog.findViewById<TextView>(R.id.numberPickerApplyButton).setOnClickListener {
            // The handler gets the picker and the dialog, so it reads the value current at tap
            // time and closes the dialog itself.
            onAutoClosePositionsTimeSelected(numberPickerTime, closePositionsDialog, it)
        }
        closePositionsDialog.findViewById<TextView>(R.id.numberPickerCancelButton).setOnClickListener {
            // Cancel only closes the dialog; no config key is written.
            dismissAutoClosePicker(closePositionsDialog, it)
        }

        //Show Dialog
        closePositionsDialog.show()
    }
    
    /**
     * Turns the picker position back into a stored key. Value 5 gives keys.elementAt(5), "-2
     * hours", which is written to short_auto_close_positions_time before the dialog closes. Only
     * the key is stored, never the label.
     */
    private fun onAutoClosePositionsTimeSelected(numberPicker: NumberPicker, dialog: Dialog, view: View) {
        val value = timeOptions.keys.elementAt(numberPicker.value) ?: ""
        (context as PositionsEditHopperShortingSettingsActivity).updateConfig("short_auto_close_positions_time", value)
        //Dismiss the Dialog on Click of OK Button
        dialog.dismiss()
    }
    
    /**
     * Closes the close-time picker without writing anything.
     */
    private fun dismissAutoClosePicker(dialog: Dialog, view: View) {
        dialog.dismiss()
    }
    
    /**
     * Explains the close-after-time row at position 22.
     */
    private fun showCloseShortsAfterTimeInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.shorting_settings_close_shorts_after_time_info), context.getString(R.string.ok), context.getString(R.string.ok), CloseShortsAfterTimeInfoAction)
    }
    
    /**
     * Writes automatic_shorting for the switch at position 5.
     */
    private fun onAutomaticShortingToggled(viewHolder: EditHopperSwitchViewHolder, buttonView: CompoundButton?, isChecked: Boolean) {
        val state = if (viewHolder.toggle.isChecked) "1" else "0"
        (context as PositionsEditHopperShortingSettingsActivity).updateConfig("automatic_shorting", state)
    }
    
    /**
     * Writes short_auto_remove_positions for the switch at position 24; its time is edited by the
     * picker at position 25.
     */
    private fun onShortAutoRemovePositionsToggled(viewHolder: EditHopperSwitchViewHolder, buttonView: CompoundButton?, isChecked: Boolean) {
        val state = if (viewHolder.toggle.isChecked) "1" else "0"
        (context as PositionsEditHopperShortingSettingsActivity).updateConfig("short_auto_remove_positions", state)
    }
    
    /**
     * Explains the auto remove switch at position 24.
     */
    private fun showAutoRemoveShortsInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.shorting_settings_auto_remove_shorts_info), context.getString(R.string.ok), context.getString(R.string.ok), AutoRemoveShortsInfoAction)
    }
    
    /**
     * Follows the same flow as showAutoClosePositionsTimeDialog, but opens at the value stored in
     * items[25], and Apply writes short_auto_remove_positions_time. A stored value that is not a
     * timeOptions key leaves the picker at index 0, "After 5 minutes".
     */
    private fun showAutoRemovePositionsTimeDialog(view: View) {
        //Create the Dialog here
        val removePositionsDialog = Dialog(context)
        removePositionsDialog.setContentView(R.layout.number_picker_dialog) //Designing the dialog

        //Initialize the Picker for the dialog
        val numberPickerTime = removePositionsDialog.findViewById<View>(R.id.alertNumberPicker) as NumberPicker

        // Set Min Value for NumberPicker
        numberPickerTime.setMinValue(0)

        // Set Max Value for NumberPicker
        numberPickerTime.setMaxValue(timeOptions.size - 1)

        // Set Value from Timeframe for NumberPicker
        var arrayOfValues = timeOptions.values.toTypedArray()
        numberPickerTime.displayedValues = arrayOfValues;
        // For example, a stored "-1 month" gives 33, and the picker opens on "After 1 month".
        val storedIndex = timeOptions.keys.indexOf(items[25].value)
        if (storedIndex >= 0) numberPickerTime.value = storedIndex

        //Disable keyboard input
        numberPickerTime.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

        //Show Layout for NumberPicker
        var params: WindowManager.LayoutParams = WindowManager.LayoutParams()
        params.copyFrom(removePositionsDialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics);
        // Same four-fifths rule as the other dialogs: 720 px gives 144 * 4 = 576.
        params.width = displayMetrics.widthPixels / 5 * 4
        removePositionsDialog.window?.attributes = params

        //All actions for buttons in Dialog
        removePositionsDialog.findViewById<TextView>(R.id.numberPickerApplyButton).setOnClickListener {
            // Apply maps the picker value back to a key in onAutoRemovePositionsTimeSelected.
            onAutoRemovePositionsTimeSelected(numberPickerTime, removePositionsDialog, it)
        }
        removePositionsDialog.findViewById<TextView>(R.id.numberPickerCancelButton).setOnClickListener {
            dismissAutoRemovePicker(removePositionsDialog, it)
        }

        //Show Dialog
        removePositionsDialog.show()
    }
    
    /**
     * Value 37 gives "-5 months", written to short_auto_remove_positions_time. Both pickers share
     * timeOptions, so both time settings store keys from the same set.
     */
    private fun onAutoRemovePositionsTimeSelected(numberPicker: NumberPicker, dialog: Dialog, view: View) {
        val value = timeOptions.keys.elementAt(numberPicker.value) ?: ""
        (context as PositionsEditHopperShortingSettingsActivity).updateConfig("short_auto_remove_positions_time", value)
        //Dismiss the Dialog on Click of OK Button
        dialog.dismiss()
    }
    
    /**
     * Closes the remove-time picker without writing anything.
     */
    private fun dismissAutoRemovePicker(dialog: Dialog, view: View) {
        dialog.dismiss()
    }
    
    /**
     * Explains the remove-after-time row at position 25.
     */
    private fun showRemoveShortsAfterTimeInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.shorting_settings_remove_shorts_after_time_info), context.getString(R.string.ok), context.getString(R.string.ok), RemoveShortsAfterTimeInfoAction)
    }
    
    /**
     * Writes short_remove_on_loss for the switch at position 27.
     */
    private fun onShortRemoveOnLossToggled(viewHolder: EditHopperSwitchViewHolder, buttonView: CompoundButton?, isChecked: Boolean) {
        val state = if (viewHolder.toggle.isChecked) "1" else "0"
        (context as PositionsEditHopperShortingSettingsActivity).updateConfig("short_remove_on_loss", state)
    }
    
    /**
     * Explains the switch at position 27.
     */
    private fun showDoNotBuyBackLossInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.shorting_settings_do_not_buy_back_loss_info), context.getString(R.string.ok), context.getString(R.string.ok), DoNotBuyBackLossInfoAction)
    }
    
    /**
     * Writes short_ignore_max_pos for the switch at position 28.
     */
    private fun onShortIgnoreMaxPosToggled(viewHolder: EditHopperSwitchViewHolder, buttonView: CompoundButton?, isChecked: Boolean) {
        val state = if (viewHolder.toggle.isChecked) "1" else "0"
        (context as PositionsEditHopperShortingSettingsActivity).updateConfig("short_ignore_max_pos", state)
    }
    
    /**
     * Explains the switch at position 28.
     */
    private fun showIgnoreMaxOpenPositionsInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.shorting_settings_ignore_max_open_positions_info), context.getString(R.string.ok), context.getString(R.string.ok), IgnoreMaxOpenPositionsInfoAction)
    }

    /**
     * Explains the automatic shorting switch at position 5.
     */
    private fun showAutomaticShortingInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.shorting_settings_automatic_shorting_info), context.getString(R.string.ok), context.getString(R.string.ok), AutomaticShortingInfoAction)
    }

    /**
     * Builds a one-field number entry dialog for max_open_short_positions, opened by tapping the
     * row at position 6. The title comes from R.string.max_open_short and the description is
     * cleared. The field starts empty with only a hint, so the current value is not prefilled.
     */
    private fun showMaxOpenShortDialog(view: View) {
        val maxOpenShortDialog = Dialog(context)
        maxOpenShortDialog.setContentView(R.layout.alert_dialog_number_only)
        maxOpenShortDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text = context.getString(R.string.max_open_short)
        maxOpenShortDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text = ""
        maxOpenShortDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint = " " + context.getString(R.string.amount_here)

        // Cancel closes the dialog without writing.
        maxOpenShortDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton).setOnClickListener {
            dismissMaxOpenShortDialog(maxOpenShortDialog, it)
        }
        // Apply passes the dialog itself, so onMaxOpenShortApplied reads the field through
        // findViewById on that dialog.
        maxOpenShortDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton).setOnClickListener {
            onMaxOpenShortApplied(maxOpenShortDialog, it)
        }

        // Copies the current window attributes so that only the width changes; the width follows
        // the four-fifths rule, e.g. 1080 px gives 864.
        var params: WindowManager.LayoutParams = WindowManager.LayoutParams()
        params.copyFrom(maxOpenShortDialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics);
        params.width = displayMetrics.widthPixels / 5 * 4
        // In this dialog show() runs before the new attributes are applied.
        maxOpenShortDialog.show()
        maxOpenShortDialog.window?.attributes = params
    }

    /**
     * Closes the max open short dialog without writing.
     */
    private fun dismissMaxOpenShortDialog(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    /**
     * Writes only a non-empty field. An empty field leaves max_open_short_positions unchanged and
     * just closes the dialog, while "3" goes to updateConfig as the string "3". No parsing or
     * range check happens here, so updateConfig receives the field text as typed.
     */
    fun onMaxOpenShortApplied(dialog: Dialog, view: View) {
        if (dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString() != "") {
            (context as PositionsEditHopperShortingSettingsActivity).updateConfig("max_open_short_positions", dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString())
        }
        //Dismiss the Dialog on Click of OK Button
        dialog.dismiss()
    }

    /**
     * Explains the max open short row at position 6.
     */
    private fun showMaxOpenShortPositionsInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.shorting_settings_max_open_short_positions_info), context.getString(R.string.ok), context.getString(R.string.ok), MaxOpenShortPositionsInfoAction)
    }

    /**
     * Writes short_reset_position for the switch at position 1.
     */
    private fun onShortResetPositionToggled(viewHolder: EditHopperSwitchViewHolder, buttonView: CompoundButton?, isChecked: Boolean) {
        val state = if (viewHolder.toggle.isChecked) "1" else "0"
        (context as PositionsEditHopperShortingSettingsActivity).updateConfig("short_reset_position", state)
    }

    /**
     * Explains the reset position switch at position 1.
     */
    private fun showResetPositionAfterInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.shorting_settings_reset_position_after_info), context.getString(R.string.ok), context.getString(R.string.ok), ResetPositionAfterInfoAction)
    }

    /**
     * Writes short_sell_with_strategy for the switch at position 8, the row whose info is the
     * open-based-on-strategy text.
     */
    private fun onShortSellWithStrategyToggled(viewHolder: EditHopperSwitchViewHolder, buttonView: CompoundButton?, isChecked: Boolean) {
        val state = if (viewHolder.toggle.isChecked) "1" else "0"
        (context as PositionsEditHopperShortingSettingsActivity).updateConfig("short_sell_with_strategy", state)
    }

    /**
     * Explains the switch at position 8.
     */
    private fun showOpenBasedOnStrategyInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.shorting_settings_open_based_on_strategy_info), context.getString(R.string.ok), context.getString(R.string.ok), OpenBasedOnStrategyInfoAction)
    }

    /**
     * Writes short_buy_with_strategy for the switch at position 9, the row whose info is the
     * close-based-on-strategy text.
     */
    private fun onShortBuyWithStrategyToggled(viewHolder: EditHopperSwitchViewHolder, buttonView: CompoundButton?, isChecked: Boolean) {
        val state = if (viewHolder.toggle.isChecked) "1" else "0"
        (context as PositionsEditHopperShortingSettingsActivity).updateConfig("short_buy_with_strategy", state)
    }

    /**
     * Explains the switch at position 9.
     */
    private fun showCloseBasedOnStrategyInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.shorting_settings_close_based_on_strategy_info), context.getString(R.string.ok), context.getString(R.string.ok), CloseBasedOnStrategyInfoAction)
    }

    /**
     * Writes short_always for the switch at position 11.
     */
    private fun onShortAlwaysToggled(viewHolder: EditHopperSwitchViewHolder, buttonView: CompoundButton?, isChecked: Boolean) {
        val state = if (viewHolder.toggle.isChecked) "1" else "0"
        (context as PositionsEditHopperShortingSettingsActivity).updateConfig("short_always", state)
    }

    /**
     * Explains the switch at position 11.
     */
    private fun showAllowShortInsteadOfSellInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.shorting_settings_allow_short_instead_of_sell_info), context.getString(R.string.ok), context.getString(R.string.ok), AllowShortInsteadOfSellInfoAction)
    }

    /**
     * Writes short_use_actual_profit for the switch at position 13.
     */
    private fun onShortUseActualProfitToggled(viewHolder: EditHopperSwitchViewHolder, buttonView: CompoundButton?, isChecked: Boolean) {
        val state = if (viewHolder.toggle.isChecked) "1" else "0"
        (context as PositionsEditHopperShortingSettingsActivity).updateConfig("short_use_actual_profit", state)
    }

    /**
     * Explains the switch at position 13.
     */
    private fun showUseActualProfitInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.shorting_settings_use_actual_profit_info), context.getString(R.string.ok), context.getString(R.string.ok), UseActualProfitInfoAction)
    }

    /**
     * Writes short_restore_position for the switch at position 3.
     */
    private fun onShortRestorePositionToggled(viewHolder: EditHopperSwitchViewHolder, buttonView: CompoundButton?, isChecked: Boolean) {
        val state = if (viewHolder.toggle.isChecked) "1" else "0"
        (context as PositionsEditHopperShortingSettingsActivity).updateConfig("short_restore_position", state)
    }

    /**
     * Uses the same number entry pattern as showMaxOpenShortDialog, titled with
     * R.string.short_perc_profit and a percentage hint. It feeds short_percentage_profit and opens
     * from the row at position 14.
     */
    private fun showShortPercentageProfitDialog(view: View) {
        val percentageProfitDialog = Dialog(context)
        percentageProfitDialog.setContentView(R.layout.alert_dialog_number_only)
        percentageProfitDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text = context.getString(R.string.short_perc_profit)
        percentageProfitDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text = ""
        percentageProfitDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint = " " + context.getString(R.string.percentage)

        percentageProfitDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton).setOnClickListener {
            dismissShortPercentageDialog(percentageProfitDialog, it)
        }
        // Apply passes the dialog to onShortPercentageProfitApplied, which reads the field from
        // it.
        percentageProfitDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton).setOnClickListener {
            onShortPercentageProfitApplied(percentageProfitDialog, it)
        }

        var params: WindowManager.LayoutParams = WindowManager.LayoutParams()
        params.copyFrom(percentageProfitDialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics);
        // Four fifths of the screen width, rounded down to a multiple of four.
        params.width = displayMetrics.widthPixels / 5 * 4
        percentageProfitDialog.show()
        percentageProfitDialog.window?.attributes = params
    }

    /**
     * Closes the percentage profit dialog without writing.
     */
    private fun dismissShortPercentageDialog(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    /**
     * Writes short_percentage_profit only when the field is non-empty. "2.5" reaches updateConfig
     * unchanged as "2.5", and an empty field just closes the dialog.
     */
    fun onShortPercentageProfitApplied(dialog: Dialog, view: View) {
        if (dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString() != "") {
            (context as PositionsEditHopperShortingSettingsActivity).updateConfig("short_percentage_profit", dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString())
        }
        //Dismiss the Dialog on Click of OK Button
        dialog.dismiss()
    }

    /**
     * Explains the percentage profit row at position 14.
     */
    private fun showShortPercentageProfitInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.shorting_settings_short_percentage_profit_info), context.getString(R.string.ok), context.getString(R.string.ok), ShortPercentageProfitInfoAction)
    }

    /**
     * Writes short_stop_loss_trailing for the switch at position 16.
     */
    private fun onShortStopLossTrailingToggled(viewHolder: EditHopperSwitchViewHolder, buttonView: CompoundButton?, isChecked: Boolean) {
        val state = if (viewHolder.toggle.isChecked) "1" else "0"
        (context as PositionsEditHopperShortingSettingsActivity).updateConfig("short_stop_loss_trailing", state)
    }

    /**
     * Explains the trailing stop switch at position 16.
     */
    private fun showTrailingStopShortInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.shorting_settings_trailing_stop_short_info), context.getString(R.string.ok), context.getString(R.string.ok), TrailingStopShortInfoAction)
    }

    /**
     * Builds the number entry dialog for short_stop_loss_trailing_percentage, opened from the row
     * at position 17 and titled with R.string.trailing_stop_short_perc.
     */
    private fun showTrailingStopShortPercentageDialog(view: View) {
        val trailingStopPercentageDialog = Dialog(context)
        trailingStopPercentageDialog.setContentView(R.layout.alert_dialog_number_only)
        trailingStopPercentageDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text = context.getString(R.string.trailing_stop_short_perc)
        trailingStopPercentageDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text = ""
        trailingStopPercentageDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint = context.getString(R.string.percentage)

        trailingStopPercentageDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton).setOnClickListener {
            dismissTrailingStopPercentageDialog(trailingStopPercentageDialog, it)
        }
        // Apply hands the dialog to onTrailingStopPercentageApplied.
        trailingStopPercentageDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton).setOnClickListener {
            onTrailingStopPercentageApplied(trailingStopPercentageDialog, it)
        }

        var params: WindowManager.LayoutParams = WindowManager.LayoutParams()
        params.copyFrom(trailingStopPercentageDialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics);
        params.width = displayMetrics.widthPixels / 5 * 4
        trailingStopPercentageDialog.show()
        trailingStopPercentageDialog.window?.attributes = params
    }

    /**
     * Closes the trailing stop percentage dialog without writing.
     */
    private fun dismissTrailingStopPercentageDialog(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    /**
     * Writes the typed text to short_stop_loss_trailing_percentage when non-empty; an empty field
     * changes nothing and the dialog still closes.
     */
    fun onTrailingStopPercentageApplied(dialog: Dialog, view: View) {
        if (dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString() != "") {
            (context as PositionsEditHopperShortingSettingsActivity).updateConfig("short_stop_loss_trailing_percentage", dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString())
        }
        //Dismiss the Dialog on Click of OK Button
        dialog.dismiss()
    }

    /**
     * Explains the trailing stop percentage row at position 17.
     */
    private fun showTrailingStopShortPercentageInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.shorting_settings_trailing_stop_short_percentage_info), context.getString(R.string.ok), context.getString(R.string.ok), TrailingStopShortPercentageInfoAction)
    }

    /**
     * Explains the restore position switch at position 3.
     */
    private fun showRestorePositionAfterInfo(view: View) {
        AlertDialogManager.getInstance().show(DialogType.INFO, context, context.getString(R.string.shorting_settings_restore_position_after_info), context.getString(R.string.ok), context.getString(R.string.ok), RestorePositionAfterInfoAction)
    }

    /**
     * Builds the number entry dialog for short_stop_loss_trailing_arm, opened from the row at
     * position 18 and titled with R.string.arm_trailing_stop_short.
     */
    private fun showArmTrailingStopShortDialog(view: View) {
        val armTrailingStopDialog = Dialog(context)
        armTrailingStopDialog.setContentView(R.layout.alert_dialog_number_only)
        armTrailingStopDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text = context.getString(R.string.arm_trailing_stop_short)
        armTrailingStopDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text = ""
        armTrailingStopDialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).hint = " " + context.getString(R.string.percentage)

        armTrailingStopDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton).setOnClickListener {
            dismissArmTrailingStopDialog(armTrailingStopDialog, it)
        }
        armTrailingStopDialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton).setOnClickListener {
            // Apply hands the dialog to onArmTrailingStopApplied.
            onArmTrailingStopApplied(armTrailingStopDialog, it)
        }

        var params: WindowManager.LayoutParams = WindowManager.LayoutParams()
        params.copyFrom(armTrailingStopDialog.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics);
        params.width = displayMetrics.widthPixels / 5 * 4
        armTrailingStopDialog.show()
        armTrailingStopDialog.window?.attributes = params
    }

    /**
     * Closes the arm trailing stop dialog without writing.
     */
    private fun dismissArmTrailingStopDialog(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    /**
     * Same empty-check rule as the other number dialogs, writing short_stop_loss_trailing_arm;
     * "1.5" is stored as the string "1.5".
     */
    fun onArmTrailingStopApplied(dialog: Dialog, view: View) {
        if (dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString() != "") {
            (context as PositionsEditHopperShortingSettingsActivity).updateConfig("short_stop_loss_trailing_arm", dialog.findViewById<EditText>(R.id.alertDialogNumberOnlyTextEdit).text.toString())
        }
        //Dismiss the Dialog on Click of OK Button
        dialog.dismiss()
    }

    /**
     * Counts every item, including title rows and rows with no handlers.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Holds the view type values and the callbacks passed to the info dialogs.
     */
    companion object {
        /**
         * Matched against TitleValueItem.viewType in onCreateViewHolder: 1 gives a title row, 2 a
         * row with a value text, 3 a switch row.
         */
        const val TYPE_TITLE = 1
        const val TYPE_REGULAR = 2
        const val TYPE_SWITCH = 3


        /**
         * Each info callback is a stateless singleton with an empty invoke, passed as the last
         * argument to AlertDialogManager.show, so closing an info dialog has no effect in this
         * adapter.
         */
        object OpenBasedOnStrategyInfoAction : (DialogResult) -> Unit {
            override fun invoke(result: DialogResult) {}
        }


        object CloseBasedOnStrategyInfoAction : (DialogResult) -> Unit {
            override fun invoke(result: DialogResult) {}
        }


        object AllowShortInsteadOfSellInfoAction : (DialogResult) -> Unit {
            override fun invoke(result: DialogResult) {}
        }


        object UseActualProfitInfoAction : (DialogResult) -> Unit {
            override fun invoke(result: DialogResult) {}
        }


        object ShortPercentageProfitInfoAction : (DialogResult) -> Unit {
            override fun invoke(result: DialogResult) {}
        }


        object ResetPositionAfterInfoAction : (DialogResult) -> Unit {
            override fun invoke(result: DialogResult) {}
        }


        object TrailingStopShortInfoAction : (DialogResult) -> Unit {
            override fun invoke(result: DialogResult) {}
        }


        object TrailingStopShortPercentageInfoAction : (DialogResult) -> Unit {
            override fun invoke(result: DialogResult) {}
        }


        object ArmTrailingStopShortInfoAction : (DialogResult) -> Unit {
            override fun invoke(result: DialogResult) {}
        }


        object TrailingStopShortOnlyInfoAction : (DialogResult) -> Unit {
            override fun invoke(result: DialogResult) {}
        }


        object AutoCloseShortsInfoAction : (DialogResult) -> Unit {
            override fun invoke(result: DialogResult) {}
        }


        object CloseShortsAfterTimeInfoAction : (DialogResult) -> Unit {
            override fun invoke(result: DialogResult) {}
        }


        object AutoRemoveShortsInfoAction : (DialogResult) -> Unit {
            override fun invoke(result: DialogResult) {}
        }


        object RemoveShortsAfterTimeInfoAction : (DialogResult) -> Unit {
            override fun invoke(result: DialogResult) {}
        }


        object DoNotBuyBackLossInfoAction : (DialogResult) -> Unit {
            override fun invoke(result: DialogResult) {}
        }


        object IgnoreMaxOpenPositionsInfoAction : (DialogResult) -> Unit {
            override fun invoke(result: DialogResult) {}
        }

        object RestorePositionAfterInfoAction : (DialogResult) -> Unit {
            override fun invoke(result: DialogResult) {}
        }


        object AutomaticShortingInfoAction : (DialogResult) -> Unit {
            override fun invoke(result: DialogResult) {}
        }

        object MaxOpenShortPositionsInfoAction : (DialogResult) -> Unit {
            override fun invoke(result: DialogResult) {}
        }
    }


    /**
     * The item's viewType must be one of the TYPE_ constants;
     * any other value falls through to the regular layout in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        // The value goes to onCreateViewHolder unchecked.
        return items[position].viewType
    }


    /**
     * Binds in two stages. First, by holder class, it fills the title and value so that any row
     * displays. Then, by position, it sets the value again and attaches the handlers for each
     * settings row. Positions not listed in the when, such as 0, 2, 4 and 7, get only the first
     * stage.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // Each holder is one of the three classes onCreateViewHolder creates, so one branch always
        // matches.
        if (holder is EditHopperCellViewHolder) {
            holder.titleText.text = item.title
        } else if (holder is EditHopperViewHolder) {
            holder.mainText.text = item.title
            // An empty value shows "-": "" gives "-", and "5" gives "5".
            holder.valueText.text = if (item.value == "") "-" else item.value
        } else if (holder is EditHopperSwitchViewHolder) {
            holder.mainText.text = item.title
            // Only the exact string "1" counts as on; "0", "" or "true" show as off. Listeners are
            // cleared in onViewRecycled, so this assignment does not call a previous row's
            // handler.
            holder.toggle.isChecked = item.value == "1"
        }

        // Each settings row is wired by its fixed adapter position
        when (position) {
            // Each branch casts the holder to the class that setting needs, so the item at that
            // position must carry the matching viewType or the cast throws ClassCastException.
            // Each switch branch sets isChecked again before installing its listener, so the new
            // listener never sees the bind-time change.
            1 -> {
                val resetPositionHolder = holder as EditHopperSwitchViewHolder
                resetPositionHolder.toggle.isChecked = item.value == "1"

                // setOnCheckedChangeListener replaces any earlier listener, so a reused holder
                // calls only this row's handler.
                resetPositionHolder.toggle.setOnCheckedChangeListener { buttonView, isChecked ->
                    onShortResetPositionToggled(resetPositionHolder, buttonView, isChecked)
                }

                resetPositionHolder.infoImage.setOnClickListener { view ->
                    showResetPositionAfterInfo(view)
                }
            }
            // Restore position switch: short_restore_position.
            3 -> {
                val restorePositionHolder = holder as EditHopperSwitchViewHolder
                restorePositionHolder.toggle.isChecked = item.value == "1"

                restorePositionHolder.toggle.setOnCheckedChangeListener { buttonView, isChecked ->
                    onShortRestorePositionToggled(restorePositionHolder, buttonView, isChecked)
                }

                restorePositionHolder.infoImage.setOnClickListener { view ->
                    showRestorePositionAfterInfo(view)
                }
            }
            // Automatic shorting switch: automatic_shorting.
            5 -> {
                val buyShortHolder = holder as EditHopperSwitchViewHolder
                buyShortHolder.toggle.isChecked = item.value == "1"

                buyShortHolder.toggle.setOnCheckedChangeListener { buttonView, isChecked ->
                    onAutomaticShortingToggled(buyShortHolder, buttonView, isChecked)
                }

                buyShortHolder.infoImage.setOnClickListener { view ->
                    showAutomaticShortingInfo(view)
                }
            }
            // Value row for max_open_short_positions, edited through a number dialog.
            6 -> {
                val maxOpenShortHolder = holder as EditHopperViewHolder
                // Replaces the "-" placeholder from the first stage with the raw value, so an
                // empty value shows as empty text here.
                maxOpenShortHolder.valueText.text = item.value

                // A tap anywhere on the row opens the edit dialog, while the info icon has its own
                // listener.
                maxOpenShortHolder.itemView.setOnClickListener { view ->
                    showMaxOpenShortDialog(view)
                }

                maxOpenShortHolder.infoImage.setOnClickListener { view ->
                    showMaxOpenShortPositionsInfo(view)
                }
            }
            // Switch writing short_sell_with_strategy.
            8 -> {
                val openBasedOnStrategyHolder = holder as EditHopperSwitchViewHolder
                openBasedOnStrategyHolder.toggle.isChecked = item.value == "1"

                openBasedOnStrategyHolder.toggle.setOnCheckedChangeListener { buttonView, isChecked ->
                    onShortSellWithStrategyToggled(openBasedOnStrategyHolder, buttonView, isChecked)
                }

                openBasedOnStrategyHolder.infoImage.setOnClickListener { view ->
                    showOpenBasedOnStrategyInfo(view)
                }
            }
            // Switch writing short_buy_with_strategy.
            9 -> {
                val closeBasedOnStrategyHolder = holder as EditHopperSwitchViewHolder
                closeBasedOnStrategyHolder.toggle.isChecked = item.value == "1"

                closeBasedOnStrategyHolder.toggle.setOnCheckedChangeListener { buttonView, isChecked ->
                    onShortBuyWithStrategyToggled(closeBasedOnStrategyHolder, buttonView, isChecked)
                }

                closeBasedOnStrategyHolder.infoImage.setOnClickListener { view ->
                    showCloseBasedOnStrategyInfo(view)
                }
            }
            // Switch writing short_always.
            11 -> {
                val shortAlwaysHolder = holder as EditHopperSwitchViewHolder
                shortAlwaysHolder.toggle.isChecked = item.value == "1"

                shortAlwaysHolder.toggle.setOnCheckedChangeListener { buttonView, isChecked ->
                    onShortAlwaysToggled(shortAlwaysHolder, buttonView, isChecked)
                }

                shortAlwaysHolder.infoImage.setOnClickListener { view ->
                    showAllowShortInsteadOfSellInfo(view)
                }
            }
            // Switch writing short_use_actual_profit.
            13 -> {
                val useActualProfitHolder = holder as EditHopperSwitchViewHolder
                useActualProfitHolder.toggle.isChecked = item.value == "1"

                useActualProfitHolder.toggle.setOnCheckedChangeListener { buttonView, isChecked ->
                    onShortUseActualProfitToggled(useActualProfitHolder, buttonView, isChecked)
                }

                useActualProfitHolder.infoImage.setOnClickListener { view ->
                    showUseActualProfitInfo(view)
                }
            }
            // Value row for short_percentage_profit; the raw value replaces the placeholder as at
            // position 6.
            14 -> {
                val percentageProfitHolder = holder as EditHopperViewHolder
                percentageProfitHolder.valueText.text = item.value

                percentageProfitHolder.itemView.setOnClickListener { view ->
                    showShortPercentageProfitDialog(view)
                }

                percentageProfitHolder.infoImage.setOnClickListener { view ->
                    showShortPercentageProfitInfo(view)
                }
            }
            // Switch writing short_stop_loss_trailing.
            16 -> {
                val stopLossTrailingHolder = holder as EditHopperSwitchViewHolder
                stopLossTrailingHolder.toggle.isChecked = item.value == "1"

                stopLossTrailingHolder.toggle.setOnCheckedChangeListener { buttonView, isChecked ->
                    onShortStopLossTrailingToggled(stopLossTrailingHolder, buttonView, isChecked)
                }

                stopLossTrailingHolder.infoImage.setOnClickListener { view ->
                    showTrailingStopShortInfo(view)
                }
            }
            // Value row for short_stop_loss_trailing_percentage.
            17 -> {
                val trailingStopPercentageHolder = holder as EditHopperViewHolder
                trailingStopPercentageHolder.valueText.text = item.value

                trailingStopPercentageHolder.itemView.setOnClickListener { view ->
                    showTrailingStopShortPercentageDialog(view)
                }

                trailingStopPercentageHolder.infoImage.setOnClickListener { view ->
                    showTrailingStopShortPercentageInfo(view)
                }
            }
            // Value row for short_stop_loss_trailing_arm.
            18 -> {
                val armTrailingStopHolder = holder as EditHopperViewHolder
                armTrailingStopHolder.valueText.text = item.value

                armTrailingStopHolder.itemView.setOnClickListener { view ->
                    showArmTrailingStopShortDialog(view)
                }

                armTrailingStopHolder.infoImage.setOnClickListener { view ->
                    showArmTrailingStopShortInfo(view)
                }
            }
            // Switch writing short_stop_loss_trailing_only.
            19 -> {
                val trailingShortOnlyHolder = holder as EditHopperSwitchViewHolder
                trailingShortOnlyHolder.toggle.isChecked = item.value == "1"

                trailingShortOnlyHolder.toggle.setOnCheckedChangeListener { buttonView, isChecked ->
                    onShortStopLossTrailingOnlyToggled(trailingShortOnlyHolder, buttonView, isChecked)
                }

                trailingShortOnlyHolder.infoImage.setOnClickListener { view ->
                    showTrailingStopShortOnlyInfo(view)
                }
            }
            // Switch writing short_auto_close_positions.
            21 -> {
                val autoCloseShortsHolder = holder as EditHopperSwitchViewHolder
                autoCloseShortsHolder.toggle.isChecked = item.value == "1"

                autoCloseShortsHolder.toggle.setOnCheckedChangeListener { buttonView, isChecked ->
                    onShortAutoClosePositionsToggled(autoCloseShortsHolder, buttonView, isChecked)
                }

                autoCloseShortsHolder.infoImage.setOnClickListener { view ->
                    showAutoCloseShortsInfo(view)
                }
            }
            // Time row whose stored value is a timeOptions key, edited with the number picker.
            22 -> {
                val closeShortsAfterTimeHolder = holder as EditHopperViewHolder
                // Shows the label for the stored key, so "-36 hours" displays as "After 36 hours".
                // A value that is not a key gives null from get, which TextView shows as empty
                // text.
                closeShortsAfterTimeHolder.valueText.text = timeOptions.get(item.value)

                closeShortsAfterTimeHolder.itemView.setOnClickListener { view ->
                    showAutoClosePositionsTimeDialog(view)
                }

                closeShortsAfterTimeHolder.infoImage.setOnClickListener { view ->
                    showCloseShortsAfterTimeInfo(view)
                }
            }
            // Switch writing short_auto_remove_positions.
            24 -> {
                val autoRemoveShortsHolder = holder as EditHopperSwitchViewHolder
                autoRemoveShortsHolder.toggle.isChecked = item.value == "1"

                autoRemoveShortsHolder.toggle.setOnCheckedChangeListener { buttonView, isChecked ->
                    onShortAutoRemovePositionsToggled(autoRemoveShortsHolder, buttonView, isChecked)
                }

                autoRemoveShortsHolder.infoImage.setOnClickListener { view ->
                    showAutoRemoveShortsInfo(view)
                }
            }
            // Time row for short_auto_remove_positions_time, using the same key-to-label lookup as
            // position 22.
            25 -> {
                val removeShortsAfterTimeHolder = holder as EditHopperViewHolder
                removeShortsAfterTimeHolder.valueText.text = timeOptions.get(item.value)

                removeShortsAfterTimeHolder.itemView.setOnClickListener { view ->
                    showAutoRemovePositionsTimeDialog(view)
                }

                removeShortsAfterTimeHolder.infoImage.setOnClickListener { view ->
                    showRemoveShortsAfterTimeInfo(view)
                }
            }
            // Switch writing short_remove_on_loss.
            27 -> {
                val doNotBuyBackLossHolder = holder as EditHopperSwitchViewHolder
                doNotBuyBackLossHolder.toggle.isChecked = item.value == "1"

                doNotBuyBackLossHolder.toggle.setOnCheckedChangeListener { buttonView, isChecked ->
                    onShortRemoveOnLossToggled(doNotBuyBackLossHolder, buttonView, isChecked)
                }

                doNotBuyBackLossHolder.infoImage.setOnClickListener { view ->
                    showDoNotBuyBackLossInfo(view)
                }
            }
            // Switch writing short_ignore_max_pos.
            28 -> {
                val ignoreMaxPositionsHolder = holder as EditHopperSwitchViewHolder
                ignoreMaxPositionsHolder.toggle.isChecked = item.value == "1"

                ignoreMaxPositionsHolder.toggle.setOnCheckedChangeListener { buttonView, isChecked ->
                    onShortIgnoreMaxPosToggled(ignoreMaxPositionsHolder, buttonView, isChecked)
                }

                ignoreMaxPositionsHolder.infoImage.setOnClickListener { view ->
                    showIgnoreMaxOpenPositionsInfo(view)
                }
            }
        }
    }


    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself; parent still
     * supplies the layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_TITLE -> {
                var view = LayoutInflater.from(context).inflate(R.layout.positions_edit_hopper_title_cell_single_row, parent, false)
                EditHopperCellViewHolder(view)
            }
            TYPE_REGULAR -> {
                var view = LayoutInflater.from(context).inflate(R.layout.positions_edit_hopper_regular_cell_single_row, parent, false)
                EditHopperViewHolder(view)
            }
            TYPE_SWITCH -> {
                var view = LayoutInflater.from(context).inflate(R.layout.positions_edit_hopper_switch_cell_single_row, parent, false)
                EditHopperSwitchViewHolder(view)
            }
            else -> {
                var view = LayoutInflater.from(context).inflate(R.layout.positions_edit_hopper_regular_cell_single_row, parent, false)
                EditHopperViewHolder(view)
            }
        }
    }


    /**
     * Clears the switch row's listeners when a holder returns to the pool. Otherwise the next
     * onBindViewHolder would set toggle.isChecked while the old listener is still attached, which
     * would call the previous position's handler and write that config key with the new row's
     * state. Regular rows get new click listeners on each bind at their wired positions.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)

        if (holder is EditHopperSwitchViewHolder) {
            holder.toggle.setOnCheckedChangeListener(null)
            holder.infoImage.setOnClickListener(null)
        }
    }
}
