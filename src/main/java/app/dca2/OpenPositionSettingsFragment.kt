/*
 * Shows and edits the exit settings of one open position: take profit, trailing stop loss with its
 * arm level, stop loss, and a timed auto close. onCreateView inflates the layout, and bindViews
 * finds the views and then loads the position from HopperStateHolder into two OpenPositionSettings
 * copies: currentSettings, which the switches, text watchers and picker change, and
 * originalSettings, which stays as the baseline. Each edit calls updateSaveButtonVisibility. On
 * save, only the fields that differ from the baseline go into changedValues. After the user
 * confirms, they are sent with PelmelixHopper.updatePosition on an IO coroutine, and the outcome
 * is reported on the main thread.
 */
package app.dca2

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.NumberPicker
import android.widget.Switch
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.analytics.AppConfig
import app.analytics.HopperSession
import app.analytics.TickerStore
import app.auth.LoaderManager
import app.crypto2.FragmentHelper
import dialog.DialogResult
import dialog.DialogType
import app.format.NumberFormatter
import app.format.RelativeTime
import app.model2.HopperStateHolder
import app.position.settings.OpenPositionSettings

import alert.AlertDialogManager

import com.mellavel.BaseApplication
import com.mellavel.R

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.PelmelixHopper
import unnamed.HopperPosition

/**
 * Every view field is lateinit and is assigned only in bindViews, so any load, show, hide or
 * visibility method that runs before onCreateView reaches bindViews throws
 * UninitializedPropertyAccessException.
 */
class OpenPositionSettingsFragment : Fragment() {
    lateinit var rootView: View

    lateinit var takeProfitAtCardView: CardView
    lateinit var takeProfitAtExpandableView: ConstraintLayout
    lateinit var takeProfitAtSwitch: Switch
    lateinit var takeProfitAtText: EditText
    lateinit var takeProfitAtTargetValue: TextView
    lateinit var takeProfitAtCurrentValue: TextView
    lateinit var trailingStopLossCardView: CardView
    lateinit var trailingStopLossExpandableLayout: ConstraintLayout
    lateinit var trailingStopLossSwitch: Switch
    lateinit var trailingStopLossPercentageText: EditText
    lateinit var armtrailingStopLossPercentageText: EditText
    lateinit var stopLossRateTitleText: TextView
    lateinit var stopLossRateValueText: TextView
    lateinit var notAvailableTakeProfit: FrameLayout
    lateinit var stopLossCardView: CardView
    lateinit var stopLossExpandableLayout: ConstraintLayout
    lateinit var stopLossSwitch: Switch
    lateinit var stopLossPercentageText: EditText
    lateinit var stopLossTargetRateValueText: TextView
    lateinit var autoCloseCardView: CardView
    lateinit var autoCloseExpandableLayout: ConstraintLayout
    lateinit var autoCloseSwitch: Switch
    lateinit var autoCloseText: TextView
    lateinit var autoCloseTimeText: TextView
    lateinit var saveButton: CardView

    /**
     * Set only by loadAutoClose, from the stored seconds value multiplied by 1000.
     */
    var autoCloseDate: Date = Date()
    /**
     * Label shown in autoCloseText after a pick. It is built from the option key, so "-2 hours"
     * becomes "After 2 hours", the same text as the picker entry.
     */
    var autoCloseOption = "After 5 minutes"

    /**
     * Working copy that every switch, text watcher and the auto-close picker write into.
     * saveSettings compares it field by field against originalSettings.
     */
    var currentSettings: OpenPositionSettings = OpenPositionSettings()
    /**
     * Loaded once in loadAllSettings and never changed afterwards, so saveSettings diffs against
     * the values the screen opened with.
     */
    val originalSettings = OpenPositionSettings()
    /**
     * Read once when the fragment is constructed. When it is null, both settings objects keep
     * their defaults, the computed rates fall back to 0.0, and updateSaveButtonVisibility never
     * changes the save button beyond hiding it for empty fields.
     */
    var position: HopperPosition? = HopperStateHolder.instance.position

    /**
     * Rebuilt from scratch on every save. Keys are the field names sent to updatePosition, and
     * values are Double percentages or Int flags and times.
     */
    var changedValues: MutableMap<String, Any> = mutableMapOf()

    /**
     * mutableMapOf keeps insertion order, and the NumberPicker index is the position in this map.
     * So index 0 is "-5 minutes" and index 38 is "-6 months" across the 39 entries. "-36 hours"
     * sits after "-1 day" so the list runs by duration. Keys are the codes
     * computeAutoCloseTimestamp switches on.
     */
    var autoCloseOptions = mutableMapOf(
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
        "-5 months" to "After 5 months",
        "-6 months" to "After 6 months",
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Order matters here. bindViews assigns the views and pushes the stored values into them
     * before any listener exists, so the initial setText and isChecked calls do not reach the
     * watchers or toggle handlers and leave currentSettings untouched.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView =
            inflater.inflate(R.layout.fragment_open_position_detail_settings, container, false)
        bindViews()
        setupSwitchListeners()
        setupInputs()
        setupSaveButton()
        setupFocusListeners()
        // One last check once every field and listener is in place, since the load methods ran
        // their checks before all fields were filled.
        updateSaveButtonVisibility()
        return rootView
    }

    /**
     * Both copies load from the same position, so they start equal. Each section then writes its
     * values into its views and calls updateSaveButtonVisibility, which reads all four percentage
     * fields; those are already bound because bindViews finishes its lookups first.
     */
    fun loadAllSettings() {
        position?.let {
            currentSettings.loadPosition(it)
            originalSettings.loadPosition(it)
        }
        loadTakeProfitSettings()
        loadTrailingSettings()
        loadStopLossSettings()
        loadAutoClose()
    }

    fun bindViews() {
        takeProfitAtCardView = rootView.findViewById(R.id.openDetailScreenTakeProfitAtCardView)
        takeProfitAtExpandableView = rootView.findViewById(R.id.openDetailScreenTakeProfitAtExpandableConstraintLayout)
        takeProfitAtSwitch = rootView.findViewById(R.id.openDetailTakeProfitAtSwitch)
        takeProfitAtText = rootView.findViewById(R.id.openDetailScreenTakeProfitAtTextEdit)
        takeProfitAtTargetValue = rootView.findViewById(R.id.openDetailScreenTakeProfitAtTargetRateValueText)
        takeProfitAtCurrentValue = rootView.findViewById(R.id.openDetailScreenTakeProfitAtCurrentRateValueText)
        notAvailableTakeProfit = rootView.findViewById(R.id.shortDetailScreenNotAvailableTakeProfit)
        trailingStopLossCardView = rootView.findViewById(R.id.openDetailScreenTrailingStopLossCardView)
        trailingStopLossExpandableLayout = rootView.findViewById(R.id.openDetailScreenTrailingStopLossExpandableConstraintLayout)
        trailingStopLossSwitch = rootView.findViewById(R.id.openDetailScreenTrailingStopLossSwitch)
        trailingStopLossPercentageText = rootView.findViewById(R.id.openDetailTrailingStopLossTextEdit)
        armtrailingStopLossPercentageText = rootView.findViewById(R.id.openDetailArmTrailingStopLossAtTextEdit)
        stopLossRateValueText = rootView.findViewById(R.id.openDetailScreenStopLossRateValueText)
        stopLossCardView = rootView.findViewById(R.id.openDetailStopLossCardView)
        stopLossExpandableLayout = rootView.findViewById(R.id.openDetailStopLossExpandableConstraintLayout)
        stopLossSwitch = rootView.findViewById(R.id.openDetailStopLossSwitch)
        stopLossPercentageText = rootView.findViewById(R.id.openDetailStopLossTextEdit)
        stopLossTargetRateValueText = rootView.findViewById(R.id.openDetailStopLossAtTargetRateValueText)
        autoCloseCardView = rootView.findViewById(R.id.openDetailScreenAutoCloseCardView)
        autoCloseExpandableLayout = rootView.findViewById(R.id.openDetailScreenAutoCloseExpandableConstraintLayout)
        autoCloseSwitch = rootView.findViewById(R.id.openDetailScreenAutoCloseSwitch)
        autoCloseText = rootView.findViewById(R.id.openDetailScreenAutoCloseTextEdit)
        autoCloseTimeText = rootView.findViewById(R.id.openDetailScreenAutoCloseTimeValueText)
        saveButton = rootView.findViewById(R.id.openDetailScreenSaveButton)

        // Must stay after every findViewById above, because the load methods touch nearly all of
        // these views.
        loadAllSettings()
    }

    /**
     * Each handler stores the new switch state in currentSettings, expands or collapses its card,
     * and rechecks the save button.
     */
    fun setupSwitchListeners() {
        takeProfitAtSwitch.setOnCheckedChangeListener(this::onTakeProfitToggled)
        trailingStopLossSwitch.setOnCheckedChangeListener(this::onTrailingStopLossToggled)
        stopLossSwitch.setOnCheckedChangeListener(this::onStopLossToggled)
        autoCloseSwitch.setOnCheckedChangeListener(this::onAutoCloseToggled)
    }

    fun setupSaveButton() { 
        saveButton.setOnClickListener(this::onSaveClicked)
    }

    /**
     * Each percentage field clears itself on focus and restores or completes its "%" text when
     * focus leaves.
     */
    fun setupFocusListeners() {
        takeProfitAtText.setOnFocusChangeListener(this::onTakeProfitFocusChanged)
        trailingStopLossPercentageText.setOnFocusChangeListener(this::onTrailingStopLossFocusChanged)
        armtrailingStopLossPercentageText.setOnFocusChangeListener(this::onArmTrailingStopLossFocusChanged)
        stopLossPercentageText.setOnFocusChangeListener(this::onStopLossFocusChanged)
    }

    /**
     * Attaches the four text watchers and turns the auto-close field into a picker trigger.
     */
    fun setupInputs() {
        addTakeProfitTextWatcher()
        addTrailingStopLossTextWatchers()
        addStopLossTextWatcher()
        setupAutoCloseField()
    }

    private fun onTakeProfitFocusChanged(view: View, b: Boolean) {
        // Clearing on focus lets the user type a fresh number. The resulting empty text reaches
        // the watcher, whose parse fails, so profitPercentage keeps its old value and the save
        // button hides until a number is entered.
        if (view.isFocused) {
            takeProfitAtText.text.clear()
        } else {
            // A field left as ".", "," or empty gets the last parsed value back. For example,
            // profitPercentage 2.5 shows "2.5%".
            if (takeProfitAtText.text.toString() == "." || takeProfitAtText.text.toString() == "," || takeProfitAtText.text.toString() == "") {
                takeProfitAtText.setText("${currentSettings.profitPercentage}%")
                FragmentHelper.hideKeyboard(this)
            } else {
                // Typed digits only get the suffix, so "3" becomes "3%". The watcher strips "%"
                // again, so the stored value stays 3.0.
                if (!takeProfitAtText.text.toString().contains("%")) {
                    takeProfitAtText.setText("${takeProfitAtText.text}%")
                }
                FragmentHelper.hideKeyboard(this)
            }
        }
    }

    /**
     * Same focus cycle as take profit: clear on focus, and on blur restore trailingPercentage or
     * append "%".
     */
    private fun onTrailingStopLossFocusChanged(view: View, b: Boolean) {
        if (view.isFocused) {
            trailingStopLossPercentageText.text.clear()
        } else {
            if (trailingStopLossPercentageText.text.toString() == "." || trailingStopLossPercentageText.text.toString() == "," || trailingStopLossPercentageText.text.toString() == "") {
                trailingStopLossPercentageText.setText("${currentSettings.trailingPercentage}%")
                FragmentHelper.hideKeyboard(this)
            } else {
                if (!trailingStopLossPercentageText.text.toString().contains("%")) {
                    trailingStopLossPercentageText.setText("${trailingStopLossPercentageText.text}%")
                }
                FragmentHelper.hideKeyboard(this)
            }
        }
    }

    /**
     * Same focus cycle for the arm field, restoring trailingArmPercentage when the input is left
     * empty or as a lone separator.
     */
    private fun onArmTrailingStopLossFocusChanged(view: View, b: Boolean) {
        if (view.isFocused) {
            armtrailingStopLossPercentageText.text.clear()
        } else {
            if (armtrailingStopLossPercentageText.text.toString() == "." || armtrailingStopLossPercentageText.text.toString() == "," || armtrailingStopLossPercentageText.text.toString() == "") {
                armtrailingStopLossPercentageText.setText("${currentSettings.trailingArmPercentage}%")
                FragmentHelper.hideKeyboard(this)
            } else {
                if (!armtrailingStopLossPercentageText.text.toString().contains("%")) {
                    armtrailingStopLossPercentageText.setText("${armtrailingStopLossPercentageText.text}%")
                }
                FragmentHelper.hideKeyboard(this)
            }
        }
    }

    /**
     * Same focus cycle for the stop-loss field, restoring stopLossPercentage on blur when the text
     * cannot be a number.
     */
    private fun onStopLossFocusChanged(view: View, b: Boolean) {
        if (view.isFocused) {
            stopLossPercentageText.text.clear()
        } else {
            if (stopLossPercentageText.text.toString() == "." || stopLossPercentageText.text.toString() == "," || stopLossPercentageText.text.toString() == "") {
                stopLossPercentageText.setText("${currentSettings.stopLossPercentage}%")
                FragmentHelper.hideKeyboard(this)
            } else {
                if (!stopLossPercentageText.text.toString().contains("%")) {
                    stopLossPercentageText.setText("${stopLossPercentageText.text}%")
                }
                FragmentHelper.hideKeyboard(this)
            }
        }
    }

    fun showAutoClose() {
        // beginDelayedTransition must run before the visibility change so that AutoTransition
        // animates the card growing.
        TransitionManager.beginDelayedTransition(autoCloseCardView, AutoTransition())
        autoCloseExpandableLayout.visibility = View.VISIBLE
    }

    fun showTakeProfit() {
        TransitionManager.beginDelayedTransition(takeProfitAtCardView, AutoTransition())
        takeProfitAtExpandableView.visibility = View.VISIBLE
    }

    fun showStopLoss() {
        TransitionManager.beginDelayedTransition(stopLossCardView, AutoTransition())
        stopLossExpandableLayout.visibility = View.VISIBLE
    }

    fun showTrailingStopLoss() {
        TransitionManager.beginDelayedTransition(trailingStopLossCardView, AutoTransition())
        trailingStopLossExpandableLayout.visibility = View.VISIBLE
    }

    fun hideAutoClose() {
        // GONE, not INVISIBLE, so the collapsed section gives its space back and the card shrinks.
        TransitionManager.beginDelayedTransition(autoCloseCardView, AutoTransition())
        autoCloseExpandableLayout.visibility = View.GONE
    }

    fun hideTakeProfit() {
        TransitionManager.beginDelayedTransition(takeProfitAtCardView, AutoTransition())
        takeProfitAtExpandableView.visibility = View.GONE
    }

    fun hideStopLoss() {
        TransitionManager.beginDelayedTransition(stopLossCardView, AutoTransition())
        stopLossExpandableLayout.visibility = View.GONE
    }

    fun hideTrailingStopLoss() {
        TransitionManager.beginDelayedTransition(trailingStopLossCardView, AutoTransition())
        trailingStopLossExpandableLayout.visibility = View.GONE
    }

    /**
     * Parses the take-profit text on every change and stores it in
     * currentSettings.profitPercentage.
     */
    fun addTakeProfitTextWatcher() {
        takeProfitAtText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                try {
                    // Strips the "%" added on blur, then turns a comma into a dot so either
                    // decimal separator parses. For example, "2,5%" becomes "2,5", then "2.5",
                    // then 2.5.
                    var value = s.toString()
                    value = value.replace("%", "")
                    if (s?.first() != ('.')) {
                        var text = s.toString()
                        if (text.first() == '0') {
                            
                        }
                    }
                    currentSettings.profitPercentage = value.replace(',', '.').toDouble()
                } catch (exception: Exception) {
                }
                // Outside the try, so every keystroke rechecks the save button, even one that
                // failed to parse.
                updateSaveButtonVisibility()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    /**
     * Two watchers with the same parsing as take profit: the trailing distance and the arm
     * percentage.
     */
    fun addTrailingStopLossTextWatchers() {
        trailingStopLossPercentageText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                try {
                    var value = s.toString()
                    value = value.replace("%", "")
                    if (s?.first() != ('.')) {
                        var text = s.toString()
                        if (text.first() == '0') {
                           
                        }
                    }
                    // For example, "1,5%" stores trailingPercentage 1.5. Unparseable text keeps
                    // the old value.
                    currentSettings.trailingPercentage = value.replace(',', '.').toDouble()
                } catch (exception: Exception) {

                }
                updateSaveButtonVisibility()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // Writes trailingArmPercentage. It shares the stripping, comma conversion and swallowed
        // parse failures of the watcher above.
        armtrailingStopLossPercentageText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                try {
                    var value = s.toString()
                    value = value.replace("%", "")
                    if (s?.first() != ('.')) {
                        var text = s.toString()
                        if (text.first() == '0') {

                        }
                    }
                    currentSettings.trailingArmPercentage = value.replace(',', '.').toDouble()
                } catch (exception: Exception) {

                }
                updateSaveButtonVisibility()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    /**
     * Writes stopLossPercentage with the same parsing. For example, "7%" stores 7.0.
     */
    fun addStopLossTextWatcher() {
        stopLossPercentageText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                try {
                    var value = s.toString()
                    value = value.replace("%", "")
                    if (s?.first() != ('.')) {
                        var text = s.toString()
                        if (text.first() == '0') {

                        }
                    }
                    currentSettings.stopLossPercentage = value.replace(',', '.').toDouble()
                } catch (exception: Exception) {

                }
                updateSaveButtonVisibility()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

    }

    /**
     * isInProfit only changes the flag here. saveSettings turns switching it off into a
     * take_profit of 0.0.
     */
    private fun onTakeProfitToggled(compoundButton: CompoundButton, b: Boolean) {
        currentSettings.isInProfit = b
        if (b) {
            showTakeProfit()
        } else {
            hideTakeProfit()
        }
        updateSaveButtonVisibility()
    }

    /**
     * The flag is sent as trailing_enabled 1 or 0, and only when it differs from the opening
     * value.
     */
    private fun onTrailingStopLossToggled(compoundButton: CompoundButton, b: Boolean) {
        currentSettings.isTrailingStopEnabled = b
        if (b) {
            showTrailingStopLoss()
        } else {
            hideTrailingStopLoss()
        }
        updateSaveButtonVisibility()
    }

    /**
     * Sent as stop_loss_enabled 1 or 0, and only when it differs from the opening value.
     */
    private fun onStopLossToggled(compoundButton: CompoundButton, b: Boolean) {
        currentSettings.isStopLossEnabled = b
        if (b) {
            showStopLoss()
        } else {
            hideStopLoss()
        }
        updateSaveButtonVisibility()
    }

    /**
     * Switching on adds nothing to the request by itself. Only a changed time is sent, while
     * switching off sends auto_close_time 0.
     */
    private fun onAutoCloseToggled(compoundButton: CompoundButton, b: Boolean) {
        currentSettings.isAutoCloseEnabled = b
        if (b) {
            showAutoClose()
        } else {
            hideAutoClose()
        }
        updateSaveButtonVisibility()
    }

    /**
     * The field never raises the keyboard; a tap opens the duration picker instead.
     */
    fun setupAutoCloseField() {
        autoCloseText.setShowSoftInputOnFocus(false)
        autoCloseText.setOnClickListener(this::showAutoClosePicker)
    }

    /**
     * Builds a dialog whose NumberPicker ranges over the indices of autoCloseOptions and shows its
     * labels in place of the numbers.
     */
    private fun showAutoClosePicker(view: View) {
        val pick = Dialog(requireActivity())
        pick.setContentView(R.layout.number_picker_dialog)
        val picker = pick.findViewById<NumberPicker>(R.id.alertNumberPicker)

        picker.setMinValue(0)
        picker.setMaxValue(autoCloseOptions.count() - 1)
        picker.displayedValues = autoCloseOptions.values.toTypedArray()
        // Blocks focus on the picker's inner text field, so values can only be scrolled, not
        // typed.
        picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(pick.window?.attributes)
        val dm = DisplayMetrics()
        (this.context as android.app.Activity).windowManager.defaultDisplay.getMetrics(dm)
        // Integer division runs first, so a 1080 px screen gives 216 × 4 = 864 px.
        layoutParams.width = (dm.widthPixels / 5) * 4

        pick.window?.attributes = layoutParams

        // The lambda parameter shadows the outer view. The handlers receive the picker and dialog
        // captured here.
        pick.findViewById<TextView>(R.id.numberPickerApplyButton)
            .setOnClickListener { view -> onAutoClosePickerApply(picker, pick, view) }
        pick.findViewById<TextView>(R.id.numberPickerCancelButton)
            .setOnClickListener { view -> onPickerCancelClicked(pick, view) }

        pick.show()
    }

    private fun onAutoClosePickerApply(pick: NumberPicker, picker: Dialog, view: View) {
        // Stores the option key, such as "-2 hours", in autoCloseTime for now.
        // refreshAutoCloseViews then replaces it with epoch seconds, so the key must be in place
        // before that call.
        currentSettings.autoCloseTime = autoCloseOptions.keys.elementAt(pick.value)
        autoCloseOption = autoCloseOptions.keys.elementAt(pick.value)
        autoCloseOption = autoCloseOption.replace("-", "After ")
        updateSaveButtonVisibility()
        // The dialog closes before the views refresh, so the new label appears on the screen
        // underneath.
        picker.dismiss()
        refreshAutoCloseViews()
    }

    /**
     * Expects autoCloseTime to hold an option key, as onAutoClosePickerApply leaves it. Any value
     * computeAutoCloseTimestamp does not match gives "0".
     */
    fun refreshAutoCloseViews() {
        if (isAdded) {
            if (currentSettings.autoCloseTime == "0" || currentSettings.autoCloseTime == "") {
                autoCloseTimeText.text = ""
                autoCloseText.text = ""
            } else {
                // For example, with key "-1 hour" and now at 1,000,000,000 ms, the timestamp is
                // 1,003,600,000 ms.
                val timestamp = computeAutoCloseTimestamp().toLong()
                val date = Date(timestamp)
                // Stored as whole seconds, so the example becomes "1003600". This is the form
                // saveSettings converts with toInt and loadAutoClose multiplies back by 1000.
                currentSettings.autoCloseTime = (timestamp / 1000).toString()
                autoCloseTimeText.text = RelativeTime.formatTimeLeftLong(date)
                // Setting isChecked here can fire onAutoCloseToggled, because the switch listener
                // is attached by now.
                autoCloseSwitch.isChecked = currentSettings.isAutoCloseEnabled
                autoCloseText.text = autoCloseOption
            }
        }
        // Outside the isAdded check, so the section's visibility always follows the switch.
        if (autoCloseSwitch.isChecked) {
            showAutoClose()
        } else {
            hideAutoClose()
        }
        updateSaveButtonVisibility()
    }

    /**
     * Closes the dialog without touching currentSettings.
     */
    private fun onPickerCancelClicked(picker: Dialog, view: View) {
        picker.dismiss()
    }


    /**
     * Delegates to saveSettings, which asks for confirmation before sending anything.
     */
    private fun onSaveClicked(view: View) {
        saveSettings()
    }

    // The save button appears only when every field holds a value and the settings differ from the position's.
    fun updateSaveButtonVisibility() {
        if (takeProfitAtText.text.toString() == "." || takeProfitAtText.text.toString() == "," || takeProfitAtText.text.toString() == ""
            || trailingStopLossPercentageText.text.toString() == "." || trailingStopLossPercentageText.text.toString() == "," || trailingStopLossPercentageText.text.toString() == ""
            || armtrailingStopLossPercentageText.text.toString() == "." || armtrailingStopLossPercentageText.text.toString() == "," || armtrailingStopLossPercentageText.text.toString() == ""
            || stopLossPercentageText.text.toString() == "." || stopLossPercentageText.text.toString() == "," || stopLossPercentageText.text.toString() == ""
        ) {
            saveButton.visibility = View.GONE
        } else {
            // Compares against a freshly loaded copy of the position, not originalSettings. The
            // comparison goes through OpenPositionSettings equals, so it holds only as far as that
            // equality covers the edited fields.
            val oldSettings = OpenPositionSettings()
            if (position != null) {
                oldSettings.loadPosition(position!!)
                if (currentSettings == oldSettings) {
                    saveButton.visibility = View.GONE
                } else {
                    saveButton.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Take-profit input is locked only when both config flags equal "1". A missing config compares
     * as null, which takes the else branch and enables the field. The switch itself stays usable.
     */
    fun updateTakeProfitVisibility() {
        if (HopperSession.hopperPage.config?.getStop_loss_trailing() == "1" &&
            HopperSession.hopperPage.config?.getStop_loss_trailing_only() == "1"
        ) {
            notAvailableTakeProfit.visibility = View.VISIBLE
            takeProfitAtText.isEnabled = false
        } else {
            notAvailableTakeProfit.visibility = View.GONE
            takeProfitAtText.isEnabled = true
        }
    }

    fun loadStopLossSettings() {
        stopLossSwitch.isChecked = currentSettings.isStopLossEnabled
        stopLossPercentageText.setText("${currentSettings.stopLossPercentage}%")
        // Target = rate − rate × pct / 100. For example, rate "200" with 5% gives 200 − 10 = 190.
        // A null position shows 0.0, and the rate string must parse as a number.
        stopLossTargetRateValueText.text = NumberFormatter.formatPlainDecimal(position?.rate?.toDouble()
            ?.minus((position?.rate ?: "0.0").toDouble() * (currentSettings.stopLossPercentage / 100)) ?: 0.0)

        if (stopLossSwitch.isChecked) {
            showStopLoss()
        } else {
            hideStopLoss()
        }
        updateSaveButtonVisibility()
    }

    fun loadTakeProfitSettings() {
        takeProfitAtSwitch.isChecked = currentSettings.isInProfit
        takeProfitAtText.setText("${currentSettings.profitPercentage}%")
        // Target = rate + rate × pct / 100. For example, rate "200" with 10% gives 220.
        takeProfitAtTargetValue.text = NumberFormatter.formatPlainDecimal(position?.rate?.toDouble()
            ?.plus((position?.rate ?: "0.0").toDouble() * (currentSettings.profitPercentage / 100)) ?: 0.0)
        // The current value is the ticker's "sell" price for the position's pair. With no
        // position, the pair is empty.
        takeProfitAtCurrentValue.text = NumberFormatter.formatPlainDecimal(
            TickerStore.instance.getPrice("sell", position?.getPair().orEmpty())
        )
        if (takeProfitAtSwitch.isChecked) {
            showTakeProfit()
        } else {
            hideTakeProfit()
        }
        // Runs after the text is set, so a locked configuration disables a field that already
        // shows its value.
        updateTakeProfitVisibility()
        updateSaveButtonVisibility()
    }

    fun loadTrailingSettings() {
        trailingStopLossSwitch.isChecked = currentSettings.isTrailingStopEnabled
        trailingStopLossPercentageText.setText("${currentSettings.trailingPercentage}%")
        armtrailingStopLossPercentageText.setText("${currentSettings.trailingArmPercentage}%")

        // Only a positive stored stop-loss level is shown. Zero or a missing value, which falls
        // back to "0.0", shows the fixed message instead.
        if ((position?.getStopLoss() ?: "0.0").toDouble() > 0) {
            stopLossRateValueText.text = NumberFormatter.formatPlainDecimal(
                (position?.getStopLoss() ?: "0.0").toDouble()
            )
        } else {
            stopLossRateValueText.text = "Trailing stop loss not configured"
        }
        if (trailingStopLossSwitch.isChecked) {
            showTrailingStopLoss()
        } else {
            hideTrailingStopLoss()
        }
        updateSaveButtonVisibility()
    }

    /**
     * Here autoCloseTime holds epoch seconds from the position. "0" or empty means no auto close,
     * and in that case the switch is left unset.
     */
    fun loadAutoClose() {
        if (isAdded){
            if (currentSettings.autoCloseTime == "0" || currentSettings.autoCloseTime == "") {
                autoCloseTimeText.text = ""
                autoCloseText.text = "After 5 minutes"
            } else {
                // For example, "1003600" becomes Date(1,003,600,000 ms).
                autoCloseDate =
                    Date((currentSettings.autoCloseTime ?: "0").toLong() * 1000)
                autoCloseTimeText.text = formatAutoCloseTime(currentSettings.autoCloseTime ?: "0")
                // During the first load from onCreateView the switch listener is not attached yet,
                // so this sets the state without running onAutoCloseToggled.
                autoCloseSwitch.isChecked = currentSettings.isAutoCloseEnabled
                // The label always resets to the first option, matching the initial value of
                // autoCloseOption.
                autoCloseText.text = "After 5 minutes"
            }
        }
        if (autoCloseSwitch.isChecked) {
            showAutoClose()
        } else {
            hideAutoClose()
        }
        updateSaveButtonVisibility()
    }

    /**
     * Empty input gives "-", and so does a null result from RelativeTime.formatTimeLeft.
     */
    fun formatAutoCloseTime(autoCloseTime: String): String {
        if (autoCloseTime == "") {
            return "-"
        } else {
            // Seconds × 1000 become an Instant. Going through LocalDateTime and back with the same
            // UTC zone yields that same instant, so the Date equals the stored time. Non-numeric
            // text throws in toLong.
            return RelativeTime.formatTimeLeft(java.util.Date.from(
                java.time.Instant.ofEpochMilli(Date((autoCloseTime?.toLong()
                    ?: 0L) * 1000).time)
                    .atZone(java.time.ZoneId.of("UTC"))
                    .toLocalDateTime()
                    .atZone(java.time.ZoneId.of("UTC"))
                    .toInstant()
            )) ?: "-"
        }
    }

    // Turns the selected auto-close option into a UTC epoch-millisecond timestamp; unknown options give "0".
    fun computeAutoCloseTimestamp(): String = when (currentSettings.autoCloseTime) {
        "-5 minutes" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            // Minutes and hours have fixed lengths in UTC, so this is now + 5 × 60,000 ms.
            add(Calendar.MINUTE, 5)
        }.timeInMillis.toString()
        "-15 minutes" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.MINUTE, 15)
        }.timeInMillis.toString()
        "-30 minutes" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.MINUTE, 30)
        }.timeInMillis.toString()
        "-45 minutes" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.MINUTE, 45)
        }.timeInMillis.toString()
        "-1 hour" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            // HOUR_OF_DAY add on a UTC calendar rolls past midnight, so 23:30 plus 1 hour is 00:30
            // the next day.
            add(Calendar.HOUR_OF_DAY, 1)
        }.timeInMillis.toString()
        "-2 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.HOUR_OF_DAY, 2)
        }.timeInMillis.toString()
        "-3 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.HOUR_OF_DAY, 3)
        }.timeInMillis.toString()
        "-4 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.HOUR_OF_DAY, 4)
        }.timeInMillis.toString()
        "-5 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.HOUR_OF_DAY, 5)
        }.timeInMillis.toString()
        "-6 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.HOUR_OF_DAY, 6)
        }.timeInMillis.toString()
        "-8 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.HOUR_OF_DAY, 8)
        }.timeInMillis.toString()
        "-10 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.HOUR_OF_DAY, 10)
        }.timeInMillis.toString()
        "-12 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.HOUR_OF_DAY, 12)
        }.timeInMillis.toString()
        "-15 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.HOUR_OF_DAY, 15)
        }.timeInMillis.toString()
        "-18 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.HOUR_OF_DAY, 18)
        }.timeInMillis.toString()
        "-20 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.HOUR_OF_DAY, 20)
        }.timeInMillis.toString()
        "-1 day" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            // DAY_OF_YEAR add rolls across the year boundary. UTC has no daylight shifts, so each
            // day is exactly 86,400,000 ms.
            add(Calendar.DAY_OF_YEAR, 1)
        }.timeInMillis.toString()
        "-2 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.DAY_OF_YEAR, 2)
        }.timeInMillis.toString()
        "-3 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.DAY_OF_YEAR, 3)
        }.timeInMillis.toString()
        "-4 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.DAY_OF_YEAR, 4)
        }.timeInMillis.toString()
        "-5 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.DAY_OF_YEAR, 5)
        }.timeInMillis.toString()
        "-6 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.DAY_OF_YEAR, 6)
        }.timeInMillis.toString()
        "-7 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.DAY_OF_YEAR, 7)
        }.timeInMillis.toString()
        "-8 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.DAY_OF_YEAR, 8)
        }.timeInMillis.toString()
        "-9 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.DAY_OF_YEAR, 9)
        }.timeInMillis.toString()
        "-10 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.DAY_OF_YEAR, 10)
        }.timeInMillis.toString()
        "-11 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.DAY_OF_YEAR, 11)
        }.timeInMillis.toString()
        "-12 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.DAY_OF_YEAR, 12)
        }.timeInMillis.toString()
        "-13 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.DAY_OF_YEAR, 13)
        }.timeInMillis.toString()
        "-14 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.DAY_OF_YEAR, 14)
        }.timeInMillis.toString()
        "-21 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.DAY_OF_YEAR, 21)
        }.timeInMillis.toString()
        "-28 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.DAY_OF_YEAR, 28)
        }.timeInMillis.toString()
        "-1 month" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            // A MONTH add keeps the day of the month where it can. When the target month is
            // shorter, Calendar clamps to its last day, so the 31st plus one month can land on the
            // 30th or earlier.
            add(Calendar.MONTH, 1)
        }.timeInMillis.toString()
        "-2 months" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.MONTH, 2)
        }.timeInMillis.toString()
        "-3 months" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.MONTH, 3)
        }.timeInMillis.toString()
        "-4 months" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.MONTH, 4)
        }.timeInMillis.toString()
        "-5 months" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.MONTH, 5)
        }.timeInMillis.toString()
        "-6 months" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            add(Calendar.MONTH, 6)
        }.timeInMillis.toString()
        "-36 hours" -> (System.currentTimeMillis() + (36 * 3600000L)).toString()
        else -> "0"
    }

    /**
     * Builds a request holding only the fields that differ from originalSettings. For example,
     * profit changing from 5.0 to 7.0 with nothing else changed gives {"take_profit": 7.0}.
     */
    fun saveSettings() {
        changedValues.clear()
        if (currentSettings.profitPercentage != originalSettings.profitPercentage) {
            changedValues["take_profit"] = currentSettings.profitPercentage
        }
        if (currentSettings.trailingPercentage != originalSettings.trailingPercentage) {
            changedValues["trailing_percentage"] = currentSettings.trailingPercentage
        }
        if (currentSettings.trailingArmPercentage != originalSettings.trailingArmPercentage) {
            changedValues["trailing_arm_percentage"] = currentSettings.trailingArmPercentage
        }
        if (currentSettings.stopLossPercentage != originalSettings.stopLossPercentage) {
            changedValues["stop_loss_percentage"] = currentSettings.stopLossPercentage
        }
        if (currentSettings.autoCloseTime != originalSettings.autoCloseTime) {
            // By now autoCloseTime must be a numeric seconds string, as refreshAutoCloseViews
            // leaves it. An unconverted option key would throw in toInt.
            changedValues["auto_close_time"] = currentSettings.autoCloseTime.toInt()
        }
        // Boolean states go out as 1 or 0, and only when they changed.
        if (currentSettings.isTrailingStopEnabled != originalSettings.isTrailingStopEnabled) {
            if (currentSettings.isTrailingStopEnabled) {
                changedValues["trailing_enabled"] = 1
            } else {
                changedValues["trailing_enabled"] = 0
            }
        }
        if (currentSettings.isStopLossEnabled != originalSettings.isStopLossEnabled) {
            if (currentSettings.isStopLossEnabled) {
                changedValues["stop_loss_enabled"] = 1
            } else {
                changedValues["stop_loss_enabled"] = 0
            }
        }
        // Only switching off writes anything here, and its 0 overrides any new time put in at
        // auto_close_time above.
        if (currentSettings.isAutoCloseEnabled != originalSettings.isAutoCloseEnabled) {
            if (!currentSettings.isAutoCloseEnabled) {
                changedValues["auto_close_time"] = 0
            }
        }
        // Turning take profit off sends a 0 percentage, the form a position without take profit has.
        if (currentSettings.isInProfit != originalSettings.isInProfit && !currentSettings.isInProfit) {
            changedValues["take_profit"] = 0.0
        }

        // Nothing is sent unless the user taps the action button. Any other result leaves
        // changedValues filled until the next save rebuilds it.
        AlertDialogManager.instance.show(
            DialogType.WARNING,
            activity,
            "${(context ?: requireContext()).getString(R.string.do_you_save_settings)}",
            "${(context ?: requireContext()).getString(R.string.save)}",
            "${(context ?: requireContext()).getString(R.string.close)}"
        ) { result ->
            when (result) {
                DialogResult.ACTION_TAPPED -> {
                    // The loader goes up before the request starts. It is dismissed on the main
                    // thread after the callback, for both error and success.
                    LoaderManager.instance.showLoader(this.activity)
                    // The network call runs in a fresh coroutine scope on the IO dispatcher, so
                    // the UI thread is not blocked while it waits.
                    CoroutineScope(Dispatchers.IO).launch {
                        // The hopper id falls back to "" and the position id to "0".
                        // Integer.parseInt throws on any id that is not numeric.
                        PelmelixHopper.updatePosition(
                            HopperSession.hopperPage.hopper?.getId() ?: "", Integer.parseInt(
                                currentSettings.position.getId() ?: "0"
                            ), changedValues
                        ) { actions, err ->
                            CoroutineScope(Dispatchers.Main).launch {
                                var errMessage = err?.getErrMessage() ?: ""
                                if (err != null) {
                                    AlertDialogManager.instance.show(
                                        DialogType.ERROR,
                                        activity,
                                        "$errMessage",
                                        "Close",
                                    "Close"
                                    ) { result ->
                                    }
                                } else {
                                    // On success, confirming the dialog finishes the host activity
                                    // and then announces the change.
                                    AlertDialogManager.instance.show(
                                        DialogType.SUCCESS,
                                        activity,
                                        "Settings successfully changed",
                                    "Ok",
                                    "Ok"
                                    ) { result ->
                                        (requireActivity()).finish()
                                        // Sent through the application instance, so the
                                        // positionsChangedEvent broadcast does not depend on the
                                        // activity that was just finished.
                                        LocalBroadcastManager.getInstance(BaseApplication.instance).sendBroadcast(
                                            Intent(AppConfig.positionsChangedEvent)
                                        )
                                    }
                                }
                                // Runs for both outcomes, right after the matching dialog is
                                // shown.
                                LoaderManager.instance.dismissLoader()
                            }
                        }
                    }
                }

                else -> {}
            }
        }
    }
}
