/*
 * Lets the user edit the take-profit, trailing stop, auto-close and auto-remove settings of the
 * current short position inside a bottom sheet, then sends the changes to the server. A
 * PositionSettings copy loaded from the position in HopperStateHolder is the working state.
 * Switches, text watchers and the two time pickers write into it, and the refresh methods paint it
 * back onto the views. After every change, updateSaveButton rebuilds settings from the stored
 * position and shows the save button only while the two differ. saveSettings confirms with a
 * dialog and posts a field map on an IO coroutine; on success it closes the sheet and broadcasts a
 * positions-changed event.
 */
package app.shortdialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.NumberPicker
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mellavel.BaseApplication
import com.mellavel.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.shortdetail.ShortDetailDialogFragment
import app.model2.HopperStateHolder
import app.numbers.PositionSettings
import app.analytics.AppConfig
import app.analytics.HopperSession
import app.analytics.TickerStore
import alert.AlertDialogManager
import dialog.DialogResult
import dialog.DialogType
import app.format.NumberFormatter
import app.format.RelativeTime
import app.auth.LoaderManager
import unnamed.PelmelixHopper
import unnamed.HopperShortPosition

// Short Detail Settings Panel Fragment
// Displays controls for configuring various settings for a short trading position
//
// Features:
// 1. Auto-Complete Position Settings:
//    - Toggle switch with time picker dialog
//    - Predefined time intervals (5 minutes to 5 months)
//
// 2. Take Profit Configuration:
//    - Toggle switch with percentage input field
//    - Shows target price and current price comparison
//
// 3. Stop Loss Configuration:
//    - Toggle switch with time picker dialog for the auto-remove time
//
// 4. Trailing Stop Loss Controls:
//    - Toggle switch with two separate percentage inputs
//
// The save button is only shown while the settings differ from the stored position.

class ShortDetailSettingsFragment(fragment: ShortDetailDialogFragment? = null) : Fragment() {

    /**
     * Inflated in onCreateView. Every lateinit view below is looked up from it in bindViews, so
     * reading any of them before onCreateView has run throws UninitializedPropertyAccessException.
     */
    lateinit var rootView: View

    /**
     * Take-profit card: the switch, the percentage field, and the target/current price pair that
     * refreshTakeProfit fills in.
     */
    lateinit var takeProfitAtView: ConstraintLayout
    lateinit var takeProfitAtSwitch: Switch
    lateinit var takeProfitAtTitle: TextView
    lateinit var takeProfitAtTextLayout: TextInputLayout
    lateinit var takeProfitText: TextInputEditText
    lateinit var takeProfitAtTargetRate: TextView
    lateinit var takeProfitAtCurrentRate: TextView
    lateinit var takeProfitAtTargetValue: TextView
    lateinit var takeProfitAtCurrentValue: TextView
    lateinit var takeProfitAtLine: View

    /**
     * Trailing stop card: one percentage input feeds trailingPercentage and the "arm" input feeds
     * trailingArmPercentage. The rate pair shows the position's current stop-loss value.
     */
    lateinit var trailingStopLossView: ConstraintLayout
    lateinit var trailingStopLossSwitch: Switch
    lateinit var trailingStopLossTitleText: TextView
    lateinit var trailingStopLossPercentage: TextInputLayout
    lateinit var trailingStopLossPercentageText: TextInputEditText
    lateinit var armtrailingStopLossPercentage: TextInputLayout
    lateinit var armtrailingStopLossPercentageText: TextInputEditText
    lateinit var trailingStopLossRateText: TextView
    lateinit var trailingStopLossRateValue: TextView
    lateinit var trailingStopLossBottomLine: View

    /**
     * Despite the stop-loss naming, this card's switch drives settings.autoRemoveEnabled and its
     * text field opens the auto-remove time picker.
     */
    lateinit var stopLossView: ConstraintLayout
    lateinit var stopLossSwitch: Switch
    lateinit var stopLossTitleText: TextView
    lateinit var stopLossPercentageTextInputLayout: TextInputLayout
    lateinit var stopLossPercentageText: TextInputEditText

    /**
     * Auto-close card: its switch drives settings.autoCloseEnabled and its text field opens the
     * auto-close time picker.
     */
    lateinit var autoCompletePositionView: ConstraintLayout
    lateinit var autoCompletePositionSwitch: Switch
    lateinit var autoCompleteTextInputLayout: TextInputLayout
    lateinit var autoCompleteText: TextInputEditText
    lateinit var autoCompleteTitleText: TextView

    /**
     * Shown or hidden by updateSaveButton; tapping it runs saveSettings.
     */
    lateinit var saveButton: ConstraintLayout

    /**
     * Made visible by refreshTakeProfit when the hopper config has stop_loss_trailing_only set to
     * "1".
     */
    lateinit var notAvailableTakeProfit: FrameLayout

    /**
     * The value text shows the stored auto-close time of the position as time left, via
     * formatTimestamp. It does not show the unsaved pick.
     */
    lateinit var autoCloseTitleText: TextView
    lateinit var autoCloseValueText: TextView

    /**
     * Same as the auto-close pair, for the stored auto-remove time.
     */
    lateinit var autoRemoveTitleText: TextView
    lateinit var autoRemoveValueText: TextView

    /**
     * Keys are the time codes stored in settings and understood by computeExpiryTime; values are
     * the labels the pickers display. mutableMapOf keeps insertion order, so picker index i
     * selects keys.elementAt(i) and displays values[i]. For example, index 4 is "-1 hour", shown
     * as "After 1 hour". Reordering or inserting entries changes which code an index selects.
     */
    var timeOptions = mutableMapOf(
        "-5 minutes" to "After 5 minutes",
        "-15 minutes" to "After 15 minutes",
        "-30 minutes" to "After 30 minutes",
        "-45 minutes" to "After 45 minutes",
        "-1 hour" to "After 1 hour",
        "-2 hours" to "After 2 hours",
        "-3 hours" to "After 3 hours",
        "-4 hours" to "After 4 hours",
        "-5 hours" to "After 5 hours",
        "-6 hours" to "After 6 hours",
        "-8 hours" to "After 8 hours",
        "-10 hours" to "After 10 hours",
        "-12 hours" to "After 12 hours",
        "-15 hours" to "After 15 hours",
        "-18 hours" to "After 18 hours",
        "-20 hours" to "After 20 hours",
        "-1 day" to "After 1 day",
        "-36 hours" to "After 36 hours",
        "-2 days" to "After 2 days",
        "-3 days" to "After 3 days",
        "-4 days" to "After 4 days",
        "-5 days" to "After 5 days",
        "-6 days" to "After 6 days",
        "-7 days" to "After 7 days",
        "-8 days" to "After 8 days",
        "-9 days" to "After 9 days",
        "-10 days" to "After 10 days",
        "-11 days" to "After 11 days",
        "-12 days" to "After 12 days",
        "-13 days" to "After 13 days",
        "-14 days" to "After 14 days",
        "-21 days" to "After 21 days",
        "-28 days" to "After 28 days",
        "-1 month" to "After 1 month",
        "-2 months" to "After 2 months",
        "-3 months" to "After 3 months",
        "-4 months" to "After 4 months",
        "-5 months" to "After 5 months"
    )

    /**
     * Uses the sheet passed to the constructor when there is one, otherwise the parent fragment if
     * it is a ShortDetailDialogFragment. It is null when neither applies, and saveSettings
     * dereferences it with !! after a successful save.
     */
    var bottomSheet: ShortDetailDialogFragment? = fragment
        get() = field ?: parentFragment as? ShortDetailDialogFragment

    /**
     * Working copy edited by the UI; compared against a fresh copy built from position to decide
     * whether anything is unsaved.
     */
    var settings = PositionSettings()

    /**
     * Read once from the shared state holder when the fragment is constructed. The !! uses in
     * onCreate, updateSaveButton and refreshAll throw if it was null at that moment.
     */
    var position: HopperShortPosition? = HopperStateHolder.instance.shortPosition

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Seeds the working copy before any view exists; bindViews later re-applies the position
        // through refreshAll.
        settings.applyPosition(position!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_short_dialog_detail_settings, container, false)

        // Order matters. bindViews ends in refreshAll, which sets switch states and field texts
        // while no change listener or text watcher is attached yet. That initial painting
        // therefore neither runs the toggle handlers nor writes back into settings through the
        // watchers.
        bindViews()
        bindSwitchListeners()
        setupClickListeners()
        addTextWatchers()

        return rootView
    }



    //=========================================================
    //                     SWITCH HANDLERS
    //=========================================================

    fun onAutoCompleteToggled(button: CompoundButton, checked: Boolean) {
        // Each toggle handler records its flag in settings, resizes its card to match, then
        // re-checks whether the save button should show.
        settings.autoCloseEnabled = checked
        if (checked) expandAutoCompletePosition() else collapseAutoCompletePosition()
        updateSaveButton()
    }

    fun onTakeProfitToggled(button: CompoundButton, checked: Boolean) {
        settings.inProfit = checked
        if (checked) expandTakeProfit() else collapseTakeProfit()
        updateSaveButton()
    }

    fun onTrailingStopLossToggled(button: CompoundButton, checked: Boolean) {
        settings.trailingStopLossEnabled = checked
        if (checked) expandTrailingStop() else collapseTrailingStop()
        updateSaveButton()
    }

    /**
     * The stop-loss switch writes autoRemoveEnabled, not a stop-loss value.
     */
    fun onStopLossToggled(button: CompoundButton, checked: Boolean) {
        settings.autoRemoveEnabled = checked
        if (checked) expandStopLoss() else collapseStopLoss()
        updateSaveButton()
    }



    //=========================================================
    //                     TIME PICKERS
    //=========================================================

    fun showAutoCloseTimePicker(view: View) {
        // A fresh dialog is built on each tap, and the picker always starts at index 0 rather than
        // at the currently chosen time.
        val picker = Dialog(requireActivity())
        picker.setContentView(R.layout.number_picker_dialog)
        val pick = picker.findViewById<NumberPicker>(R.id.alertNumberPicker)

        pick.minValue = 0
        pick.maxValue = timeOptions.size - 1
        pick.displayedValues = timeOptions.values.toTypedArray()
        // Blocks focus on the picker's inner edit field, so the value can only be scrolled, not
        // typed.
        pick.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

        val layoutParams = WindowManager.LayoutParams().apply {
            copyFrom(picker.window?.attributes)
            // The dialog width is four fifths of the screen width in pixels, with integer division
            // done first: 1080 px gives 1080 / 5 * 4 = 864.
            width = DisplayMetrics().also {
                (context as Activity).windowManager.defaultDisplay.getMetrics(it)
            }.widthPixels / 5 * 4
        }
        picker.window?.attributes = layoutParams

        picker.findViewById<TextView>(R.id.numberPickerApplyButton).setOnClickListener {
            applyAutoCloseTime(pick, picker, it)
        }

        picker.findViewById<TextView>(R.id.numberPickerCancelButton).setOnClickListener {
            cancelAutoCloseSelection(picker, it)
        }

        picker.show()
    }

    fun applyAutoCloseTime(pick: NumberPicker, picker: Dialog, view: View) {
        // The picker index selects the key at the same position in timeOptions. Only the key code
        // is stored; saveSettings computes the expiry timestamp later.
        settings.autoCloseTime = timeOptions.keys.elementAt(pick.value)
        picker.dismiss()
        // refreshAutoClose shows the picked label, then updateSaveButton reflects the new
        // difference from the stored position.
        refreshAutoClose()
        updateSaveButton()
    }

    private fun cancelAutoCloseSelection(picker: Dialog, view: View) {
        picker.dismiss()
    }

    fun showAutoRemoveTimePicker(view: View) {
        // Built the same way as showAutoCloseTimePicker, but Apply writes autoRemoveTime instead.
        val picker = Dialog(requireActivity())
        picker.setContentView(R.layout.number_picker_dialog)
        val pick = picker.findViewById<NumberPicker>(R.id.alertNumberPicker)

        pick.minValue = 0
        pick.maxValue = timeOptions.size - 1
        pick.displayedValues = timeOptions.values.toTypedArray()
        pick.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

        val layoutParams = WindowManager.LayoutParams().apply {
            copyFrom(picker.window?.attributes)
            width = DisplayMetrics().also {
                (context as Activity).windowManager.defaultDisplay.getMetrics(it)
            }.widthPixels / 5 * 4
        }
        picker.window?.attributes = layoutParams

        picker.findViewById<TextView>(R.id.numberPickerApplyButton).setOnClickListener {
            applyAutoRemoveTime(pick, picker, it)
        }

        picker.findViewById<TextView>(R.id.numberPickerCancelButton).setOnClickListener {
            cancelAutoRemoveSelection(picker, it)
        }

        picker.show()
    }

    fun applyAutoRemoveTime(pick: NumberPicker, picker: Dialog, view: View) {
        // Stores the key code for auto-remove; saveSettings turns it into an expiry timestamp.
        settings.autoRemoveTime = timeOptions.keys.elementAt(pick.value)
        picker.dismiss()
        refreshAutoRemove()
        updateSaveButton()
    }

    fun cancelAutoRemoveSelection(picker: Dialog, view: View) {
        picker.dismiss()
    }



    //=========================================================
    //                    BIND VIEWS
    //=========================================================

    fun bindViews() {
        takeProfitAtView = rootView.findViewById(R.id.teldeMexTakeProfitAtView)
        takeProfitAtSwitch = rootView.findViewById(R.id.teldeMexSettingsTakeProftAtSwitch)
        takeProfitAtTitle = rootView.findViewById(R.id.shortSettingstakeProfitTitleText)
        takeProfitAtTextLayout = rootView.findViewById(R.id.teldeMexTaTakeProfitAtTextInputLayout)
        takeProfitText = rootView.findViewById(R.id.teldeMexTaTakeProfitAtText)
        takeProfitAtTargetRate = rootView.findViewById(R.id.teldeMexTATakeProfitTargetRateText)
        takeProfitAtCurrentRate = rootView.findViewById(R.id.teldeMexTATakeProfitCurrentRateText)
        takeProfitAtTargetValue = rootView.findViewById(R.id.teldeMexTATakeProfitTargetRateValue)
        takeProfitAtCurrentValue = rootView.findViewById(R.id.teldeMexTATakeProfitCurrentRateValue)
        takeProfitAtLine = rootView.findViewById(R.id.teldeMexTaTakeProfitAtBottomLine)

        trailingStopLossView = rootView.findViewById(R.id.teldeMexSettingsTrailingStopLossView)
        trailingStopLossSwitch = rootView.findViewById(R.id.teldeMexTATrailingStopShortSwitch)
        trailingStopLossTitleText = rootView.findViewById(R.id.teldeMexTATrailingStopShortTitleText)
        trailingStopLossPercentage = rootView.findViewById(R.id.teldeMexTATrailingStopShortInputLayout)
        trailingStopLossPercentageText = rootView.findViewById(R.id.teldeMexTATrailingStopShortInputLayoutText)
        armtrailingStopLossPercentage = rootView.findViewById(R.id.teldeMexTATrailingStopLossAtTextInputLayout)
        armtrailingStopLossPercentageText = rootView.findViewById(R.id.teldeMexTATrailingStopLossAtText)
        trailingStopLossRateText = rootView.findViewById(R.id.teldeMexTATrailingStopLossRateText)
        trailingStopLossRateValue = rootView.findViewById(R.id.teldeMexTATrailingStopLossRateTextValue)
        trailingStopLossBottomLine = rootView.findViewById(R.id.teldeMexTATrailingStopShortBottomLine)

        stopLossView = rootView.findViewById(R.id.teldeMexSettingsStopLossView)
        stopLossSwitch = rootView.findViewById(R.id.teldeMexTAStopLossSwitch)
        stopLossTitleText = rootView.findViewById(R.id.teldeMexTAStopLossTitleText)
        stopLossPercentageTextInputLayout = rootView.findViewById(R.id.teldeMexTAStopLossPercentageTextInputLayout)
        stopLossPercentageText = rootView.findViewById(R.id.teldeMexTAStopLossPercentageText)

        autoCompletePositionView = rootView.findViewById(R.id.teldeMexSettingsAutoCompleteView)
        autoCompletePositionSwitch = rootView.findViewById(R.id.teldeMexTAAutoCompleteSwitch)
        autoCompleteTextInputLayout = rootView.findViewById(R.id.teldeMexTAAutoCompleteTextInputLayout)
        autoCompleteText = rootView.findViewById(R.id.teldeMexTAAutoCompleteText)
        autoCompleteTitleText = rootView.findViewById(R.id.teldeMexTAAutoCompleteTitleText)

        saveButton = rootView.findViewById(R.id.shortPositionSettingsSaveButton)

        notAvailableTakeProfit = rootView.findViewById(R.id.teldeMexNotAvailableTakeProfit)

        autoCloseTitleText = rootView.findViewById(R.id.teldeMexAutoCloseLossText)
        autoCloseValueText = rootView.findViewById(R.id.teldeMexAutoCloseValue)

        autoRemoveTitleText = rootView.findViewById(R.id.teldeMexAutoRemoveLossText)
        autoRemoveValueText = rootView.findViewById(R.id.teldeMexAutoRemoveValue)

        refreshAll()
    }



    //=========================================================
    //                 EXPAND / COLLAPSE OPTIONS
    //=========================================================

    fun expandAutoCompletePosition() {
        autoCompleteTextInputLayout.visibility = View.VISIBLE
        autoCloseTitleText.visibility = View.VISIBLE
        autoCloseValueText.visibility = View.VISIBLE
        // Heights are given in dp and converted to pixels, so with density 2.0 the 300 dp expanded
        // card becomes 600 px. Each expand and collapse pair changes both child visibility and
        // card height, and the two must stay in step.
        val density = requireContext().resources.displayMetrics.density
        autoCompletePositionView.layoutParams.height = (300 * density).toInt()
    }

    fun expandTakeProfit() {
        takeProfitAtTextLayout.visibility = View.VISIBLE
        takeProfitAtTargetRate.visibility = View.VISIBLE
        takeProfitAtCurrentRate.visibility = View.VISIBLE
        takeProfitAtTargetValue.visibility = View.VISIBLE
        takeProfitAtCurrentValue.visibility = View.VISIBLE
        takeProfitAtLine.visibility = View.VISIBLE
        val density = requireContext().resources.displayMetrics.density
        takeProfitAtView.layoutParams.height = (200 * density).toInt()
    }

    fun expandStopLoss() {
        stopLossPercentageTextInputLayout.visibility = View.VISIBLE
        autoRemoveTitleText.visibility = View.VISIBLE
        autoRemoveValueText.visibility = View.VISIBLE
        val density = requireContext().resources.displayMetrics.density
        stopLossView.layoutParams.height = (180 * density).toInt()
    }

    fun expandTrailingStop() {
        trailingStopLossPercentage.visibility = View.VISIBLE
        armtrailingStopLossPercentage.visibility = View.VISIBLE
        trailingStopLossRateText.visibility = View.VISIBLE
        trailingStopLossRateValue.visibility = View.VISIBLE
        val density = requireContext().resources.displayMetrics.density
        trailingStopLossView.layoutParams.height = (250 * density).toInt()
    }

    fun collapseAutoCompletePosition() {
        autoCompleteTextInputLayout.visibility = View.GONE
        autoCloseTitleText.visibility = View.GONE
        autoCloseValueText.visibility = View.GONE
        val density = requireContext().resources.displayMetrics.density
        // Every collapsed card uses the same 50 dp height.
        autoCompletePositionView.layoutParams.height = (50 * density).toInt()
    }

    fun collapseTakeProfit() {
        takeProfitAtTextLayout.visibility = View.GONE
        takeProfitAtTargetRate.visibility = View.GONE
        takeProfitAtCurrentRate.visibility = View.GONE
        takeProfitAtTargetValue.visibility = View.GONE
        takeProfitAtCurrentValue.visibility = View.GONE
        takeProfitAtLine.visibility = View.VISIBLE
        val density = requireContext().resources.displayMetrics.density
        takeProfitAtView.layoutParams.height = (50 * density).toInt()
    }

    fun collapseStopLoss() {
        stopLossPercentageTextInputLayout.visibility = View.GONE
        autoRemoveTitleText.visibility = View.GONE
        autoRemoveValueText.visibility = View.GONE
        val density = requireContext().resources.displayMetrics.density
        stopLossView.layoutParams.height = (50 * density).toInt()
    }

    fun collapseTrailingStop() {
        trailingStopLossPercentage.visibility = View.GONE
        armtrailingStopLossPercentage.visibility = View.GONE
        trailingStopLossRateText.visibility = View.GONE
        trailingStopLossRateValue.visibility = View.GONE
        val density = requireContext().resources.displayMetrics.density
        trailingStopLossView.layoutParams.height = (50 * density).toInt()
    }



    //=========================================================
    //                    UTILITY FUNCTIONS
    //=========================================================

    fun formatTimestamp(autoCloseTime: String): String {
        // An empty time string gives "-", as does a null result from RelativeTime.formatTimeLeft.
        var finalValue = "-"
        if (autoCloseTime != "") {
            val date = java.util.Date()
            // The string is parsed as a Long and taken as milliseconds since the epoch.
            date.time = autoCloseTime.toLong()
            // The instant is converted to a UTC local date-time and straight back at UTC, so the
            // Date handed on holds the same instant.
            val finalDateString = RelativeTime.formatTimeLeft(java.util.Date.from(java.time.Instant.ofEpochMilli(date.time)
                .atZone(java.time.ZoneId.of("UTC"))
                .toLocalDateTime()
                .atZone(java.time.ZoneId.of("UTC"))
                .toInstant()))
            if (finalDateString != null) {
                finalValue = finalDateString
            }
        }
        return finalValue
    }

    // Expiry time for a picker key, 0 for unknown keys; the longest offsets are Long products
    // so they do not wrap around
    fun computeExpiryTime(time: String): Long {
        // Unknown codes, including an empty string, match no branch and leave 0, which
        // saveSettings reads as "not a picker code". For "-1 hour", 60 * 60000 = 3,600,000 ms is
        // added to the current time.
        var timeStamp: Long = 0
        when (time) {
            "-5 minutes"  -> timeStamp = System.currentTimeMillis() + 5 * 60000
            "-15 minutes" -> timeStamp = System.currentTimeMillis() + 15 * 60000
            "-30 minutes" -> timeStamp = System.currentTimeMillis() + 30 * 60000
            "-45 minutes" -> timeStamp = System.currentTimeMillis() + 45 * 60000
            "-1 hour"     -> timeStamp = System.currentTimeMillis() + 60 * 60000
            "-2 hours"    -> timeStamp = System.currentTimeMillis() + 120 * 60000
            "-3 hours"    -> timeStamp = System.currentTimeMillis() + 180 * 60000
            "-4 hours"    -> timeStamp = System.currentTimeMillis() + 240 * 60000
            "-5 hours"    -> timeStamp = System.currentTimeMillis() + 300 * 60000
            "-6 hours"    -> timeStamp = System.currentTimeMillis() + 360 * 60000
            "-8 hours"    -> timeStamp = System.currentTimeMillis() + 480 * 60000
            "-10 hours"   -> timeStamp = System.currentTimeMillis() + 600 * 60000
            "-12 hours"   -> timeStamp = System.currentTimeMillis() + 720 * 60000
            "-15 hours"   -> timeStamp = System.currentTimeMillis() + 900 * 60000
            "-18 hours"   -> timeStamp = System.currentTimeMillis() + 1080 * 60000
            "-20 hours"   -> timeStamp = System.currentTimeMillis() + 1200 * 60000
            "-1 day"      -> timeStamp = System.currentTimeMillis() + 1440 * 60000
            "-36 hours"   -> timeStamp = System.currentTimeMillis() + 2160 * 60000
            "-2 days"     -> timeStamp = System.currentTimeMillis() + 2880 * 60000
            "-3 days"     -> timeStamp = System.currentTimeMillis() + 4320 * 60000
            "-4 days"     -> timeStamp = System.currentTimeMillis() + 5760 * 60000
            "-5 days"     -> timeStamp = System.currentTimeMillis() + 7200 * 60000
            "-6 days"     -> timeStamp = System.currentTimeMillis() + 8640 * 60000
            "-7 days"     -> timeStamp = System.currentTimeMillis() + 10080 * 60000
            "-8 days"     -> timeStamp = System.currentTimeMillis() + 11520 * 60000
            "-9 days"     -> timeStamp = System.currentTimeMillis() + 12960 * 60000
            "-10 days"    -> timeStamp = System.currentTimeMillis() + 14400 * 60000
            "-11 days"    -> timeStamp = System.currentTimeMillis() + 15840 * 60000
            "-12 days"    -> timeStamp = System.currentTimeMillis() + 17280 * 60000
            "-13 days"    -> timeStamp = System.currentTimeMillis() + 18720 * 60000
            "-14 days"    -> timeStamp = System.currentTimeMillis() + 20160 * 60000
            "-21 days"    -> timeStamp = System.currentTimeMillis() + 30240 * 60000
            "-28 days"    -> timeStamp = System.currentTimeMillis() + 40320 * 60000L
            "-1 month"    -> timeStamp = System.currentTimeMillis() + 43200 * 60000L
            "-2 months"   -> timeStamp = System.currentTimeMillis() + 86400 * 60000L
            "-3 months"   -> timeStamp = System.currentTimeMillis() + 129600 * 60000L
            "-4 months"   -> timeStamp = System.currentTimeMillis() + 172800 * 60000L
            "-5 months"   -> timeStamp = System.currentTimeMillis() + 216000 * 60000L
            "-6 months"   -> timeStamp = System.currentTimeMillis() + 259200 * 60000L
        }

        return timeStamp
    }

    // =========================================================
    //                    TEXT WATCHERS
    // =========================================================

    fun addTextWatchers() {
        // Each watcher parses its field into settings on every keystroke, then re-evaluates the
        // save button.
        takeProfitText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                try {

                    // A leading '.' is padded into a parseable number, so ".5" becomes "0.5" and
                    // is stored as 0.5.
                    var finalText = s.toString()
                    if (finalText.first() == '.' || finalText.first() == ',')
                        finalText = "0" + finalText

                    settings.profitPercentage = finalText.toDouble()
                } catch (_: Exception) {
                }
                updateSaveButton()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        trailingStopLossPercentageText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                try {
                    var finalText = s.toString()
                    if (finalText.first() == '.' || finalText.first() == ',')
                        finalText = "0" + finalText

                    // Writes trailingPercentage, with the same empty-field and parse rules as the
                    // take-profit watcher.
                    settings.trailingPercentage = finalText.toDouble()
                } catch (_: Exception) {
                }
                updateSaveButton()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        armtrailingStopLossPercentageText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                try {

                    var finalText = s.toString()
                    if (finalText.first() == '.' || finalText.first() == ',')
                        finalText = "0" + finalText

                    // The arm field writes trailingArmPercentage, with the same rules.
                    settings.trailingArmPercentage = finalText.toDouble()
                } catch (_: Exception) {
                }
                updateSaveButton()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    fun updateSaveButton() {

        // Builds a reference copy from the stored position on each call, so the comparison is
        // always against saved values and never against the state at screen open.
        var tempSettings = PositionSettings()
        tempSettings.applyPosition(position!!)

        // Relies on PositionSettings.equals. INVISIBLE keeps the button's layout space, so the
        // surrounding layout does not move when it appears.
        if (settings.equals(tempSettings)) {
            saveButton.visibility = View.INVISIBLE
        } else {
            saveButton.visibility = View.VISIBLE
        }
    }

    // =========================================================
    //                  SAVE SETTINGS
    // =========================================================

    fun saveSettings() {
        // The values collected here become the field map passed to updateShortPosition.
        val map: MutableMap<String, Any> = mutableMapOf()

        // These normalisations mutate settings before the confirmation dialog, so cancelling still
        // leaves disabled features zeroed in the working copy.
        if (!settings.trailingStopLossEnabled) {
            // A disabled trailing stop is sent as flag 0 with both percentages 0.0; an enabled one
            // sends flag 1 with the entered values.
            settings.trailingStopLossFlag = 0
            settings.trailingArmPercentage = 0.0
            settings.trailingPercentage = 0.0
        } else {
            settings.trailingStopLossFlag = 1
        }

        if (!settings.inProfit) {
            // A disabled take profit is sent as 0.0 whatever was typed.
            settings.profitPercentage = 0.0
        }
        map["take_profit"] = settings.profitPercentage
        map["trailing_enabled"] = settings.trailingStopLossFlag
        map["trailing_percentage"] = settings.trailingPercentage
        map["trailing_arm_percentage"] = settings.trailingArmPercentage

        if (!settings.autoCloseEnabled) {
            settings.autoCloseFlag = 0
            settings.autoCloseTime = ""
            // A disabled timer is sent as 0, and its code in settings is cleared.
            map["auto_close_time"] = 0
        } else {
            // A picked option is sent as epoch seconds; a time loaded from the position as it is.
            map["auto_close_time"] = computeExpiryTime(settings.autoCloseTime).takeIf { it > 0 }?.div(1000) ?: settings.autoCloseTime
            settings.autoCloseFlag = 1
        }

        if (!settings.autoRemoveEnabled) {
            settings.autoRemoveFlag = 0
            settings.autoRemoveTime = ""
            map["auto_remove_time"] = 0
        } else {
            // A picked option is sent as epoch seconds; a time loaded from the position as it is.
            map["auto_remove_time"] = computeExpiryTime(settings.autoRemoveTime).takeIf { it > 0 }?.div(1000) ?: settings.autoRemoveTime
            settings.autoRemoveFlag = 1
        }

        // Nothing is sent unless the warning dialog returns ACTION_TAPPED. Each context ?:
        // requireContext() chain falls back to requireContext, which throws if the fragment is
        // detached.
        AlertDialogManager.getInstance().show(
            DialogType.WARNING,
            activity,
            context?.getString(R.string.do_you_save_settings) ?: requireContext().getString(R.string.do_you_save_settings),
            context?.getString(R.string.save) ?: requireContext().getString(R.string.save),
            context?.getString(R.string.cancel) ?: requireContext().getString(R.string.cancel),
        ) { result ->
            if (result == DialogResult.ACTION_TAPPED) {
                // The loader stays up until the server callback runs.
                LoaderManager.instance.showLoader(activity)
                CoroutineScope(Dispatchers.IO).launch {
                    // The request runs on an IO coroutine. The hopper id falls back to "" and the
                    // position id held in settings falls back to "0", which parses to 0.
                    PelmelixHopper.updateShortPosition(
                        HopperSession.accessor.instance.hopper?.id ?: "",
                        (settings.position.id ?: "0").toInt(),
                        map
                    ) { data, e ->
                        CoroutineScope(Dispatchers.Main).launch {
                            // The callback switches back to Main before touching dialogs. On
                            // error, the loader is closed and nothing else is shown.
                            if (e != null) {
                                LoaderManager.instance.dismissLoader()
                                return@launch
                            }
                            // The loader closes right after this dialog is shown. The sheet is
                            // dismissed and the broadcast sent only once the user taps the success
                            // dialog.
                            AlertDialogManager.getInstance().show(
                                DialogType.SUCCESS,
                                activity,
                                context?.getString(R.string.settings_save_success) ?: requireContext().getString(R.string.settings_save_success),
                                context?.getString(R.string.ok) ?: requireContext().getString(R.string.ok),
                                context?.getString(R.string.ok) ?: requireContext().getString(R.string.ok),
                            ) { _ ->
                                bottomSheet!!.dismiss()
                                // Sent as an in-process local broadcast to receivers registered
                                // for AppConfig.positionsChangedEvent.
                                LocalBroadcastManager.getInstance(BaseApplication.instance)
                                    .sendBroadcast(Intent(AppConfig.positionsChangedEvent))
                            }
                            LoaderManager.instance.dismissLoader()
                        }
                    }
                }
            }
        }
    }

    // =========================================================
    //                  LISTENERS
    // =========================================================

    fun setupClickListeners() {
        // The soft keyboard is suppressed on both time fields, so a tap opens the picker instead
        // of starting typing.
        autoCompleteText.setShowSoftInputOnFocus(false)
        autoCompleteText.setOnClickListener { showAutoCloseTimePicker(it) }
        stopLossPercentageText.setShowSoftInputOnFocus(false)
        stopLossPercentageText.setOnClickListener { showAutoRemoveTimePicker(it) }
        saveButton.setOnClickListener { saveSettings() }
    }

    fun refreshAutoClose() {
        // The value label shows the stored position's time, while the text field shows the label
        // of the code in settings. A code not found in timeOptions yields null, which setText
        // shows as empty.
        var stringValue = position?.autoCloseTime ?: ""
        autoCloseValueText.text = formatTimestamp(stringValue)
        // Setting isChecked to the state it already has fires no listener. A real change runs
        // onAutoCompleteToggled, which also expands or collapses the card.
        autoCompletePositionSwitch.isChecked = settings.autoCloseEnabled
        autoCompleteText.setText(timeOptions[settings.autoCloseTime])
        if (autoCompletePositionSwitch.isChecked) {
            expandAutoCompletePosition()
        } else {
            collapseAutoCompletePosition()
        }
        updateSaveButton()
    }

    fun refreshAutoRemove() {
        // Mirrors refreshAutoClose for the auto-remove pair.
        var stringValue = position?.autoRemoveTime ?: ""
        autoRemoveValueText.text = formatTimestamp(stringValue)
        stopLossSwitch.isChecked = settings.autoRemoveEnabled
        stopLossPercentageText.setText(timeOptions[settings.autoRemoveTime])
        if (stopLossSwitch.isChecked) {
            expandStopLoss()
        } else {
            collapseStopLoss()
        }
        updateSaveButton()
    }

    fun refreshAll() {
        // Resets the working copy to the stored position, discarding unsaved edits, before
        // painting every section.
        settings.applyPosition(position!!)

        refreshTakeProfit()
        // refreshStopLoss paints the trailing stop card, not the auto-remove one.
        refreshStopLoss()
        refreshAutoRemove()
        refreshAutoClose()

        updateSaveButton()
    }

    fun refreshTakeProfit() {
        takeProfitAtSwitch.isChecked = settings.inProfit
        takeProfitText.setText(settings.profitPercentage.toString())
        // Target price = rate * (1 + percentage / 100), so rate "200" with 5.0 gives 200 + 200 *
        // 0.05 = 210.0. A missing rate counts as 0.0, making the target 0.0. It is recomputed only
        // here, not while the percentage is being typed.
        takeProfitAtTargetValue.setText(((position?.rate ?: "0.0").toDouble() + (position?.rate ?: "0.0").toDouble() * (settings.profitPercentage/100)).toString())
        // The current price is the ticker's "buy" price for the position's pair, with "" used when
        // the pair is missing.
        takeProfitAtCurrentValue.setText(NumberFormatter.formatPlainDecimal(TickerStore.getInstance().getPrice("buy", position?.pair ?: "")))

        if (takeProfitAtSwitch.isChecked) {
            expandTakeProfit()
        } else {
            collapseTakeProfit()
        }

        val hopperConfig = HopperSession.accessor.instance.config

        if(hopperConfig?.stop_loss_trailing_only == "1") {
            notAvailableTakeProfit.visibility = View.VISIBLE
        } else {
            notAvailableTakeProfit.visibility = View.INVISIBLE
        }

        updateSaveButton()
    }

    fun refreshStopLoss() {
        trailingStopLossSwitch.isChecked = settings.trailingStopLossEnabled
        trailingStopLossPercentageText.setText(settings.trailingPercentage.toString())
        armtrailingStopLossPercentageText.setText(settings.trailingArmPercentage.toString())

        // A missing stop-loss counts as "0.0". Only a positive value is shown as a number;
        // otherwise a fixed message appears.
        if ( (position?.stopLoss ?: "0.0").toDouble() > 0.0) {
            trailingStopLossRateValue.text = (position?.stopLoss ?: "0.0").toDouble().toString()
        } else {
            trailingStopLossRateValue.text = "Trailing stop loss not configured"
        }

        if (trailingStopLossSwitch.isChecked) {
            expandTrailingStop()
        } else {
            collapseTrailingStop()
        }

        updateSaveButton()
    }



    // =========================================================
    //                     SWITCHES
    // =========================================================

    fun bindSwitchListeners() {
        // Each switch is wired to exactly one handler. These listeners exist only after
        // onCreateView's first refresh, so later refreshes that change a checked state do run the
        // handlers.
        takeProfitAtSwitch.setOnCheckedChangeListener { b, checked ->
            onTakeProfitToggled(b, checked)
        }

        trailingStopLossSwitch.setOnCheckedChangeListener { b, checked ->
            onTrailingStopLossToggled(b, checked)
        }

        stopLossSwitch.setOnCheckedChangeListener { b, checked ->
            onStopLossToggled(b, checked)
        }

        autoCompletePositionSwitch.setOnCheckedChangeListener { b, checked ->
            onAutoCompleteToggled(b, checked)
        }
    }
}
