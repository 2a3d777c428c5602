/*
 * Shows and edits the protective settings (take profit, trailing stop, stop loss, auto close) of
 * the position that HopperStateHolder holds, and sends the changes back through PelmelixHopper.
 * onCreateView binds the views, copies the position into an OpenPositionSettings model, fills
 * every section from that model, and only then attaches the switch, text and picker listeners.
 * Each listener then writes into the shared settingsModel and calls updateSaveVisibility, which
 * compares the model with a fresh copy loaded from the same position, so Save shows only when
 * something differs. saveSettings turns the model into a request map, asks for confirmation, sends
 * the update on an IO coroutine and reports the result on the main thread.
 */
package app.openposition

import dialog.DialogResult
import dialog.DialogType
import alert.AlertDialogManager
import app.analytics.AppConfig
import app.analytics.HopperSession
import app.analytics.TickerStore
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
import android.widget.FrameLayout
import android.widget.NumberPicker
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.auth.LoaderManager
import com.mellavel.BaseApplication
import com.mellavel.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import app.format.NumberFormatter
import app.format.RelativeTime
import java.time.Instant
import java.time.ZoneId
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.model2.HopperStateHolder
import app.ui.opendialog.OpenDialogDetailFragment
import app.position.settings.OpenPositionSettings
import unnamed.PelmelixHopper
import unnamed.HopperPosition

/**
 * Edits the settings of the position held by HopperStateHolder. The passed detail fragment, or
 * the parent one when the system recreated this page, is dismissed after a successful save.
 */
class OpenPositionSettingsFragment(fragment :OpenDialogDetailFragment? = null): Fragment() {


    /**
     * Inflated layout; every lookup in bindViews and every later view access depends on
     * onCreateView assigning it first.
     */
    lateinit var rootView: View
    /**
     * Dismissed after a successful save; when the constructor argument is null, the getter falls
     * back to the parent fragment if it is an OpenDialogDetailFragment.
     */
    var fragment : OpenDialogDetailFragment? = fragment
        get() = field ?: parentFragment as? OpenDialogDetailFragment

    /**
     * Working copy of the settings that every switch, watcher and picker edits; saveSettings
     * builds the request from it.
     */
    var settingsModel: OpenPositionSettings = OpenPositionSettings()
    /**
     * Read once when the fragment is constructed; loadSettings and updateSaveVisibility apply !!
     * to it, so a null position throws there.
     */
    var position: HopperPosition? =  HopperStateHolder.instance.position

    lateinit var takeProfitAtView: ConstraintLayout
    lateinit var takeProfitAtSwitch: Switch
    lateinit var takeProfitAtTitle: TextView
    lateinit var takeProfitAtTextLayout: TextInputLayout
    lateinit var takeProfitText: TextInputEditText
    lateinit var takeProfitAtTargetRate: TextView
    lateinit var takeProfitAtCurrentRate: TextView
    lateinit var takeProfitAtTargetValue: TextView
    lateinit var takeProfitAtCurrentValue:TextView
    lateinit var takeProfitAtLine: View

    lateinit var trailingStopLossView: ConstraintLayout
    lateinit var trailingStopLossSwitch: Switch
    lateinit var trailingStopLossTitleText:TextView
    lateinit var trailingStopLossPercentage: TextInputLayout
    lateinit var trailingStopLossPercentageText: TextInputEditText
    lateinit var armtrailingStopLossPercentage: TextInputLayout
    lateinit var armtrailingStopLossPercentageText: TextInputEditText
    lateinit var trailingStopLossRateText: TextView
    lateinit var trailingStopLossRateValue: TextView
    lateinit var trailingStopLossBottomLine:View

    lateinit var stopLossView: ConstraintLayout
    lateinit var stopLossSwitch: Switch
    lateinit var stopLossTitleText:TextView
    lateinit var stopLossPercentageTextInputLayout: TextInputLayout
    lateinit var stopLossPercentageText: TextInputEditText
    lateinit var stopLossText:TextView
    lateinit var stopLossValue:TextView

    lateinit var autoCompletePositionView: ConstraintLayout
    lateinit var autoCompletePositionSwitch: Switch
    lateinit var autoCompleteTitleText: TextView
    lateinit var autoCompleteTextInputLayout: TextInputLayout
    lateinit var autoCompleteText: TextInputEditText

    lateinit var autoCloseTitleText: TextView
    lateinit var autoCloseValueText: TextView

    lateinit var saveButton: ConstraintLayout
    lateinit var notAvailableTakeProfit: FrameLayout


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    /**
     * The order matters: bindViews also loads the settings into the views, and the listeners are
     * attached afterwards, so the isChecked and setText calls made while loading do not write back
     * into settingsModel or run the switch handlers.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_open_dialog_detail_settings, container, false)

        bindViews()
        bindSwitchListeners()
        setupListeners()
        addTextWatchers()

        return rootView
    }


    /**
     * Resolves every view from rootView and then calls loadSettings, which must run last because
     * it touches all of these views, including saveButton through updateSaveVisibility.
     */
    fun bindViews() {

        takeProfitAtView = rootView.findViewById(R.id.openDialogTATakeProfitAtView)
        takeProfitAtSwitch = rootView.findViewById(R.id.openDialogTaTakeProftAtSwitch)
        takeProfitAtTitle = rootView.findViewById(R.id.takeProfitTitleText)
        takeProfitAtTextLayout =
            rootView.findViewById(R.id.openDialogTaTakeProfitAtTextInputLayout)
        takeProfitText = rootView.findViewById(R.id.openDialogTaTakeProfitAtText)
        takeProfitAtTargetRate = rootView.findViewById(R.id.openDialogTATakeProfitTargetRateText)
        takeProfitAtCurrentRate = rootView.findViewById(R.id.openDialogTATakeProfitCurrentRateText)
        takeProfitAtTargetValue =
            rootView.findViewById(R.id.openDialogTATakeProfitTargetRateValue)
        takeProfitAtCurrentValue =
            rootView.findViewById(R.id.openDialogTATakeProfitCurrentRateValue)
        takeProfitAtLine = rootView.findViewById(R.id.openDialogTaTakeProfitAtBottomLine)

        trailingStopLossView = rootView.findViewById(R.id.openDialogTATrailingStopLossView)
        trailingStopLossSwitch = rootView.findViewById(R.id.openDialogTATrailingStopShortSwitch)
        trailingStopLossTitleText = rootView.findViewById(R.id.openDialogTATrailingStopShortTitleText)
        trailingStopLossPercentage=
            rootView.findViewById(R.id.openDialogTATrailingStopShortInputLayout)
        trailingStopLossPercentageText=
            rootView.findViewById(R.id.openDialogTATrailingStopShortInputLayoutText)
        armtrailingStopLossPercentage =
            rootView.findViewById(R.id.openDialogTATrailingStopLossAtTextInputLayout)
        armtrailingStopLossPercentageText =
            rootView.findViewById(R.id.openDialogTATrailingStopLossAtText)
        trailingStopLossRateText = rootView.findViewById(R.id.openDialogTATrailingStopLossRateText)
        trailingStopLossRateValue =
            rootView.findViewById(R.id.openDialogTATrailingStopLossRateTextValue)
        trailingStopLossBottomLine =
            rootView.findViewById(R.id.openDialogTATrailingStopShortBottomLine)

        stopLossView = rootView.findViewById(R.id.openDialogTAStopLossView)
        stopLossSwitch = rootView.findViewById(R.id.openDialogTAStopLossSwitch)
        stopLossTitleText = rootView.findViewById(R.id.openDialogTAStopLossTitleText)
        stopLossPercentageTextInputLayout =
            rootView.findViewById(R.id.openDialogTAStopLossPercentageTextInputLayout)
        stopLossPercentageText = rootView.findViewById(R.id.openDialogTAStopLossPercentageText)
        stopLossText = rootView.findViewById(R.id.openDialogTAStopLossText)
        stopLossValue = rootView.findViewById(R.id.openDialogTAStopLossValue)

        autoCompletePositionView = rootView.findViewById(R.id.openDialogTAAutoCompleteView)
        autoCompletePositionSwitch = rootView.findViewById(R.id.openDialogTAAutoCompleteSwitch)
        autoCompleteTextInputLayout =
            rootView.findViewById(R.id.openDialogTAAutoCompleteTextInputLayout)
        autoCompleteText = rootView.findViewById(R.id.openDialogTAAutoCompleteText)
        autoCompleteTitleText = rootView.findViewById(R.id.openDialogTAAutoCompleteTitleText)

        saveButton = rootView.findViewById(R.id.openPositionSettingsSaveButton)

        notAvailableTakeProfit =
            rootView.findViewById(R.id.openDialogNotAvailableTakeProfit)

        autoCloseTitleText = rootView.findViewById(R.id.openDialogAutoCloseLossText)
        autoCloseValueText = rootView.findViewById(R.id.openDialogAutoCloseValue)

        // Runs before bindSwitchListeners and addTextWatchers, so the filled-in values count as
        // the starting state rather than as user edits.
        loadSettings()

    }


    /**
     * Each switch follows the same path: store the flag in settingsModel, expand or collapse its
     * section, then recheck whether Save should show.
     */
    fun bindSwitchListeners(){


        takeProfitAtSwitch.setOnCheckedChangeListener { _, isChecked ->
            settingsModel.isInProfit = isChecked

            if (isChecked)
                this.showTakeProfitSection()
            else
                this.hideTakeProfitSection()

            updateSaveVisibility()
        }

        trailingStopLossSwitch.setOnCheckedChangeListener { _, isChecked ->
            settingsModel.isTrailingStopEnabled = isChecked
            if (isChecked)
               this.showTrailingStopSection()
            else
                this.hideTrailingStopSection()

            updateSaveVisibility()
        }

        stopLossSwitch.setOnCheckedChangeListener { _, isChecked ->
            settingsModel.isStopLossEnabled = isChecked

            if (isChecked)
               this.showStopLossSection()
            else
                this.hideStopLossSection()

            updateSaveVisibility()
        }

        autoCompletePositionSwitch.setOnCheckedChangeListener { _, isChecked ->
            settingsModel.isAutoCloseEnabled = isChecked

            if (isChecked)
                this.showAutoCompleteSection()
            else
              this.hideAutoCompleteSection()

            updateSaveVisibility()
        }

    }


    /**
     * Expanding a section shows its inputs and sets the card height in dp converted to pixels; for
     * example 300 dp at a density of 2.0 gives 600 px.
     */
    fun showAutoCompleteSection(){
        autoCompleteTextInputLayout.visibility = View.VISIBLE
        autoCloseTitleText.visibility = View.VISIBLE
        autoCloseValueText.visibility = View.VISIBLE
        autoCompletePositionView.layoutParams.height = (300*requireContext().resources.displayMetrics.density).toInt()

    }

    /**
     * Expands the take-profit card to 220 dp, which leaves room for the percentage field and the
     * target and current rate rows.
     */
    fun showTakeProfitSection(){
        takeProfitAtTextLayout.visibility = View.VISIBLE
        takeProfitAtTargetRate.visibility = View.VISIBLE
        takeProfitAtCurrentRate.visibility = View.VISIBLE
        takeProfitAtTargetValue.visibility = View.VISIBLE
        takeProfitAtCurrentValue.visibility = View.VISIBLE
        takeProfitAtLine.visibility = View.VISIBLE
        takeProfitAtView.layoutParams.height = (220*requireContext().resources.displayMetrics.density).toInt()

    }

    /**
     * Expands the stop-loss card to 180 dp so the percentage input and the computed stop rate fit.
     */
    fun showStopLossSection(){
        stopLossPercentageTextInputLayout.visibility = View.VISIBLE
        stopLossText.visibility = View.VISIBLE
        stopLossValue.visibility = View.VISIBLE
        stopLossView.layoutParams.height = (180*requireContext().resources.displayMetrics.density).toInt()
    }

    /**
     * Expands the trailing-stop card to 220 dp so the trailing percentage, arm percentage and rate
     * rows fit.
     */
    fun showTrailingStopSection(){
        trailingStopLossPercentage.visibility = View.VISIBLE
        armtrailingStopLossPercentage.visibility = View.VISIBLE
        trailingStopLossRateText.visibility = View.VISIBLE
        trailingStopLossRateValue.visibility = View.VISIBLE
        trailingStopLossView.layoutParams.height = (220*requireContext().resources.displayMetrics.density).toInt()
    }

    /**
     * Collapsing a section hides its inputs with GONE and shrinks the card back to 50 dp, about
     * the height of its title row and switch.
     */
    fun hideAutoCompleteSection(){
        autoCompleteTextInputLayout.visibility = View.GONE
        autoCloseTitleText.visibility = View.GONE
        autoCloseValueText.visibility = View.GONE
        autoCompletePositionView.layoutParams.height = (50*requireContext().resources.displayMetrics.density).toInt()

    }

    fun hideTakeProfitSection(){
        takeProfitAtTextLayout.visibility = View.GONE
        takeProfitAtTargetRate.visibility = View.GONE
        takeProfitAtCurrentRate.visibility = View.GONE
        takeProfitAtTargetValue.visibility = View.GONE
        takeProfitAtCurrentValue.visibility = View.GONE
        takeProfitAtLine.visibility = View.VISIBLE
        takeProfitAtView.layoutParams.height = (50*requireContext().resources.displayMetrics.density).toInt()
    }

    fun hideStopLossSection(){
        stopLossPercentageTextInputLayout.visibility = View.GONE
        stopLossText.visibility = View.GONE
        stopLossValue.visibility = View.GONE
        stopLossView.layoutParams.height = (50*requireContext().resources.displayMetrics.density).toInt()
    }

    fun hideTrailingStopSection(){
        trailingStopLossPercentage.visibility = View.GONE
        armtrailingStopLossPercentage.visibility = View.GONE
        trailingStopLossRateText.visibility = View.GONE
        trailingStopLossRateValue.visibility = View.GONE
        trailingStopLossView.layoutParams.height = (50*requireContext().resources.displayMetrics.density).toInt()
    }

    /**
     * Turns a stored auto-close time into the text shown next to the picker. An empty string gives
     * "-". Otherwise the string must parse as a Long of epoch milliseconds (toLong throws on
     * anything else), and it is passed to RelativeTime.formatTimeLeft as a Date. Converting it to
     * a UTC local date-time and back with the same UTC zone yields the same instant. A null result
     * from the formatter also becomes "-".
     */
    fun formatAutoCloseTime(autoCloseTime : String): String{

        if ( autoCloseTime == ""){
            return  "-"
        }else{
            return  RelativeTime.formatTimeLeft(
                Date.from(
                    Instant.ofEpochMilli(
                        Date((autoCloseTime).toLong()).time
                    )
                        .atZone(ZoneId.of("UTC")).toLocalDateTime().atZone(
                            ZoneId.of("UTC")
                        )
                        .toInstant()
                )
            ) ?: "-"
        }


    }



    /**
     * Maps each auto-close key to its picker label. mutableMapOf keeps insertion order, so
     * position i in values and position i in keys refer to the same option; the picker in
     * setupListeners depends on that.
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
        "-6 months" to "After 6 months"
    )

    /**
     * Converts the chosen auto-close key into an absolute time in epoch milliseconds by adding the
     * option's length to the current clock. A month counts as 30 days. From 28 days on, the
     * factors are Long literals: 28*24*60*60*1000 = 2,419,200,000 is larger than Int.MAX_VALUE
     * (2,147,483,647), while 21 days gives 1,814,400,000, which still fits in Int.
     */
    fun computeAutoCloseMillis(): Long {
        when(settingsModel.autoCloseTime){
            "-5 minutes" ->  return  System.currentTimeMillis() + 5*60*1000
            "-15 minutes" ->  return  System.currentTimeMillis() + 15*60*1000
            "-30 minutes" ->  return  System.currentTimeMillis() + 30*60*1000
            "-45 minutes" ->  return  System.currentTimeMillis() + 45*60*1000
            "-1 hour" ->  return  System.currentTimeMillis() + 60*60*1000
            "-2 hours" ->  return  System.currentTimeMillis() + 2*60*60*1000
            "-3 hours" ->  return  System.currentTimeMillis() + 3*60*60*1000
            "-4 hours" ->  return  System.currentTimeMillis() + 4*60*60*1000
            "-5 hours" ->  return  System.currentTimeMillis() + 5*60*60*1000
            "-6 hours" ->  return  System.currentTimeMillis() + 6*60*60*1000
            "-8 hours" ->  return  System.currentTimeMillis() + 8*60*60*1000
            "-10 hours" ->  return  System.currentTimeMillis() + 10*60*60*1000
            "-12 hours" ->  return  System.currentTimeMillis() + 12*60*60*1000
            "-15 hours" ->  return  System.currentTimeMillis() + 15*60*60*1000
            "-18 hours" ->  return  System.currentTimeMillis() + 18*60*60*1000
            "-20 hours" ->  return  System.currentTimeMillis() + 20*60*60*1000
            "-1 day" ->  return  System.currentTimeMillis() + 24*60*60*1000
            "-36 hours" ->  return  System.currentTimeMillis() + 36*60*60*1000
            "-2 days" ->  return  System.currentTimeMillis() + 2*24*60*60*1000
            "-3 days" ->  return  System.currentTimeMillis() + 3*24*60*60*1000
            "-4 days" ->  return  System.currentTimeMillis() + 4*24*60*60*1000
            "-5 days" ->  return  System.currentTimeMillis() + 5*24*60*60*1000
            "-6 days" ->  return  System.currentTimeMillis() + 6*24*60*60*1000
            "-7 days" ->  return  System.currentTimeMillis() + 7*24*60*60*1000
            "-8 days" ->  return  System.currentTimeMillis() + 8*24*60*60*1000
            "-9 days" ->  return  System.currentTimeMillis() + 9*24*60*60*1000
            "-10 days" ->  return  System.currentTimeMillis() + 10*24*60*60*1000
            "-11 days" ->  return  System.currentTimeMillis() + 11*24*60*60*1000
            "-12 days" ->  return  System.currentTimeMillis() + 12*24*60*60*1000
            "-13 days" ->  return  System.currentTimeMillis() + 13*24*60*60*1000
            "-14 days" ->  return  System.currentTimeMillis() + 14*24*60*60*1000
            "-21 days" ->  return  System.currentTimeMillis() + 21*24*60*60*1000
            "-28 days" ->  return  System.currentTimeMillis() + 28L*24*60*60*1000
            "-1 month" ->  return  System.currentTimeMillis() + 30L*24*60*60*1000
            "-2 months" ->  return  System.currentTimeMillis() + 2L*30*24*60*60*1000
            "-3 months" ->  return System.currentTimeMillis() + 3L*30*24*60*60*1000
            "-4 months" ->  return System.currentTimeMillis() + 4L*30*24*60*60*1000
            "-5 months" ->  return System.currentTimeMillis() + 5L*30*24*60*60*1000
            "-6 months" ->  return System.currentTimeMillis() + 6L*30*24*60*60*1000
        }
        // Reached for any string that matches no option, such as an empty value or a time copied
        // from the position; saveSettings reads 0 as "no new option picked".
        return 0
    }

    /**
     * Parses each percentage field into settingsModel on every keystroke, then rechecks Save
     * visibility. If parsing fails, the model keeps its previous value.
     */
    fun addTextWatchers(){

        takeProfitText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // The field is filled as, for example, "5.0 %", so the percent sign and spaces are
            // removed before parsing.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                try {
                    var value = s.toString().replace("%", "").trim()
                    // first() throws on an empty field, and the catch below swallows it, so
                    // clearing the field leaves profitPercentage unchanged. A leading separator
                    // gets a zero in front, so ".5" becomes "0.5".
                    if (value.first() == '.' || value.first() == ',')
                        value = "0$value"

                    // A comma is accepted as the decimal separator: "2,5" is stored as 2.5.
                    settingsModel.profitPercentage = value.replace(',', '.').toDouble()

                }catch (e:Exception){}
                updateSaveVisibility()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        trailingStopLossPercentageText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                try {
                    var value = s.toString()
                    if (value.first() == '.' || value.first() == ',')
                        value = "0$value"

                    settingsModel.trailingPercentage = value.replace(',', '.').toDouble()
                }catch (e:Exception){}
                updateSaveVisibility()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        armtrailingStopLossPercentageText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Same parsing as the trailing percentage, stored as the arm percentage; input that is
            // empty or cannot be parsed leaves the previous value.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                try {
                    var value = s.toString()
                    if (value.first() == '.' || value.first() == ',')
                        value = "0$value"
                    settingsModel.trailingArmPercentage = value.replace(',', '.').toDouble()
                }catch (e:Exception){}
                updateSaveVisibility()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        stopLossPercentageText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                try {
                    var value = s.toString()
                    if (value.first() == '.' || value.first() == ',')
                        value = "0$value"
                    settingsModel.stopLossPercentage = value.replace(',', '.').toDouble()
                }catch (e:Exception){}
                updateSaveVisibility()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })


    }

    /**
     * Decides whether there is anything to save by comparing the working model with one loaded
     * from the unchanged position, using OpenPositionSettings equality. INVISIBLE rather than GONE
     * keeps the button's space in the layout.
     */
    fun updateSaveVisibility(){
        val tempSettings = OpenPositionSettings()
        tempSettings.loadPosition(position!!)
        if (settingsModel == tempSettings)
            saveButton.visibility = View.INVISIBLE
        else
            saveButton.visibility = View.VISIBLE
    }

    /**
     * Builds the update body from settingsModel, asks the user to confirm, and then sends it. Each
     * feature that is switched off has its flag, and in most cases its values, reset to zero
     * first, so the body states the off state explicitly rather than leaving out keys.
     */
    fun saveSettings(){


        var updateBody = mutableMapOf<String,Any>()

        // When auto close is off, the stored time is cleared and the API gets 0.
        if (!settingsModel.isAutoCloseEnabled) {
            settingsModel.autoCloseFlag = 0
            settingsModel.autoCloseTime = ""
            updateBody["auto_close_time"] = 0
        }else{
            // A picked option is sent as epoch seconds; a time loaded from the position is sent as it is.
            updateBody["auto_close_time"] = computeAutoCloseMillis().takeIf { it > 0 }?.div(1000) ?: settingsModel.autoCloseTime
            settingsModel.autoCloseFlag = 1
        }

        // Turning the trailing stop off also zeroes both of its percentages, so they are sent as
        // 0.0.
        if (!settingsModel.isTrailingStopEnabled){
            settingsModel.trailingStopFlag = 0
            settingsModel.trailingArmPercentage = 0.0
            settingsModel.trailingPercentage = 0.0
        }else{
            settingsModel.trailingStopFlag = 1
        }

        // Take profit has no separate flag in the body; a disabled take profit is sent as a
        // percentage of 0.0.
        if (!settingsModel.isInProfit){
            settingsModel.profitPercentage = 0.0
        }

        // Only the flag follows the switch here; stopLossPercentage keeps its current value and is
        // sent either way.
        if (!settingsModel.isStopLossEnabled){
            settingsModel.stopLossFlag = 0
        }else{
            settingsModel.stopLossFlag = 1
        }

        // Keys of the request map that updatePosition receives as positionRequestData.
        updateBody["take_profit"] = settingsModel.profitPercentage
        updateBody["trailing_enabled"] = settingsModel.trailingStopFlag
        updateBody["trailing_percentage"] = settingsModel.trailingPercentage
        updateBody["trailing_arm_percentage"] = settingsModel.trailingArmPercentage
        updateBody["stop_loss_enabled"] = settingsModel.stopLossFlag
        updateBody["stop_loss_percentage"] = settingsModel.stopLossPercentage






        // Nothing is sent until the user taps the action button of this warning dialog; any other
        // result does nothing.
        AlertDialogManager.instance.show(
            type = DialogType.WARNING,
            context = this.activity,
            title = (this.context ?: this.requireContext()).getString(R.string.do_you_save_settings),
            buttonText = (this.context ?: this.requireContext()).getString(R.string.save),
            cancelText = (this.context ?: this.requireContext()).getString(R.string.cancel),
            callback = { result ->
                if (result == DialogResult.ACTION_TAPPED) {

                    // The loader stays up until the API callback runs and dismisses it on the main
                    // dispatcher.
                    LoaderManager.instance.showLoader(this.activity)

                    // Launch a coroutine in the IO context
                    CoroutineScope(Dispatchers.IO).launch {
                        // Runs on an IO coroutine. If there is no hopper in the session, an empty
                        // hopper id is used. The position id string is parsed to Int with "0" as
                        // the fallback, and a string that is not an integer would throw in toInt.
                        PelmelixHopper.updatePosition(
                            hopperId = HopperSession.instance.hopper?.getId() ?: "",
                            positionId = (settingsModel.position.getId() ?: "0").toInt(),
                            positionRequestData = updateBody
                        ) { _, apiError ->
                            // Switch back to the main/UI dispatcher for handling UI updates
                            CoroutineScope(Dispatchers.Main).launch {
                                // The callback may arrive on any thread, so handling switches to
                                // Dispatchers.Main before any dialog or loader call.
                                if (apiError != null){

                                    // Shows the API's own error message as the title; the detail
                                    // fragment stays open, so the user can correct the values and
                                    // save again.
                                    AlertDialogManager.instance.show(
                                        type = DialogType.ERROR,
                                        context = this@OpenPositionSettingsFragment.activity,
                                        title = apiError?.getErrMessage() ?: "",
                                        buttonText =(this@OpenPositionSettingsFragment.context ?: this@OpenPositionSettingsFragment.requireContext()).getString(R.string.close),
                                        cancelText = (this@OpenPositionSettingsFragment.context ?: this@OpenPositionSettingsFragment.requireContext()).getString(R.string.ok),
                                        callback = { _ -> })

                                }else{
                                    // On success, closing the dialog dismisses the detail fragment
                                    // and broadcasts positionsChangedEvent locally so that
                                    // listeners can reload their positions.
                                    AlertDialogManager.instance.show(
                                        type = DialogType.SUCCESS,
                                        context = this@OpenPositionSettingsFragment.activity,
                                        title = (this@OpenPositionSettingsFragment.context ?: this@OpenPositionSettingsFragment.requireContext()).getString(
                                            R.string.settings_save_success),
                                        buttonText = (this@OpenPositionSettingsFragment.context ?: this@OpenPositionSettingsFragment.requireContext()).getString(R.string.ok),
                                        cancelText = (this@OpenPositionSettingsFragment.context ?: this@OpenPositionSettingsFragment.requireContext()).getString(R.string.ok),
                                        callback = {
                                            fragment!!.dismiss()
                                            LocalBroadcastManager.getInstance(BaseApplication.instance)
                                                .sendBroadcast(Intent(AppConfig.positionsChangedEvent))
                                        }
                                    )
                                }
                                // Runs after the result dialog has been shown, on both the error
                                // and the success path.
                                LoaderManager.instance.dismissLoader()
                            }
                        }
                    }

                }
            }
        )
    }

    /**
     * Turns the auto-close field into a button that opens a number-picker dialog instead of the
     * keyboard, and wires Save to saveSettings.
     */
    fun setupListeners() {
    // AUTOCLOSE INPUT SELECTOR EVENTS
        autoCompleteText.setShowSoftInputOnFocus(false)

        // A new Dialog is built on each tap, so the picker always starts at index 0 rather than at
        // the current choice.
        autoCompleteText.setOnClickListener { view ->

            val dialog = Dialog(this.requireActivity())
            dialog.setContentView(R.layout.number_picker_dialog)

            // Index i of the picker shows the label at position i of autoCloseOptions.values; the
            // apply handler maps the same index back through keys.
            val picker: NumberPicker = dialog.findViewById(R.id.alertNumberPicker)
            picker.minValue = 0
            picker.maxValue = autoCloseOptions.size - 1
            picker.displayedValues = autoCloseOptions.values.toTypedArray()
            // Blocks focus on the picker's inner edit text, so the values can be scrolled but not
            // typed.
            picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

            //set layout and use our 80% layout size
            val layoutParams = WindowManager.LayoutParams()
            // Starts from the dialog window's current attributes and changes only the width.
            layoutParams.copyFrom(dialog.window?.attributes)
            val displayMetrics = DisplayMetrics()
            (this.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
            val displayWidth = displayMetrics.widthPixels
            // Integer division happens first: a 1080 px wide display gives 1080 / 5 * 4 = 864 px,
            // which is 80% of the width.
            layoutParams.width= displayWidth / 5 * 4
            dialog.window?.attributes = layoutParams

            val applyButton: TextView = dialog.findViewById(R.id.numberPickerApplyButton)
            applyButton.setOnClickListener {

                // Stores the key, such as "-2 hours", rather than the label;
                // computeAutoCloseMillis turns it into a time only when the settings are saved.
                this.settingsModel.autoCloseTime = autoCloseOptions.keys.elementAt(picker.value) ?: ""
                this.updateSaveVisibility()

                dialog.dismiss()
                // Redraws the auto-close section so the field shows the label of the newly chosen
                // key.
                refreshViews()
            }

            val cancelButton: TextView = dialog.findViewById(R.id.numberPickerCancelButton)
            cancelButton.setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()

        }

    // SAVE BUTTON EVENT
        saveButton.setOnClickListener{
            // SEND DATA TO API AND UPDATE
            this.saveSettings()
        }

    }

    /**
     * Brings the auto-close views in line with settingsModel, and is called both from the initial
     * load and after each pick.
     */
    fun refreshViews() {
        // This shows the time stored on the position, not the newly picked option, so it changes
        // only after a saved update reaches the position.
        this.autoCloseValueText.text = formatAutoCloseTime(position?.getAutoCloseTime() ?: "")

        this.autoCompletePositionSwitch.isChecked = settingsModel.isAutoCloseEnabled
        // A key that is not among the options, such as a time copied from the position, finds no
        // label and yields null, and TextView shows null as empty text.
        autoCompleteText.setText(autoCloseOptions[settingsModel.autoCloseTime])


        if (this.autoCompletePositionSwitch.isChecked)
            showAutoCompleteSection()
        else
            hideAutoCompleteSection()

        updateSaveVisibility()

    }

    /**
     * Fills settingsModel from the position, then fills each section from the model; every section
     * loader also sets its expanded or collapsed state and rechecks Save.
     */
    fun loadSettings(){

        // Throws if no position was held when the fragment was created.
        this.settingsModel.loadPosition( position!!)

        // TAKE PROFIT VIEWS
        loadTakeProfitViews()

        // TRAILING SHORT VIEWS
        loadTrailingStopLossViews()

        // STOPLOSS VIEWS
        loadStopLossViews()

        // AUTOCLOSE VIEWS
        refreshViews()
    }

    /**
     * Sets the take-profit switch and text, the target and current prices, and the notice shown
     * when take profit is not available.
     */
    fun loadTakeProfitViews() {
        this.takeProfitAtSwitch.isChecked = this.settingsModel.isInProfit
        // The text is shown with a " %" suffix, which the watcher strips before parsing.
        this.takeProfitText.setText((settingsModel.profitPercentage.toString() + " %"))
        // Target price = rate + rate * percentage / 100; for example, a rate of 200 with 5% gives
        // 210. A missing rate counts as 0.0.
        this.takeProfitAtTargetValue.text = NumberFormatter.formatPlainDecimal(
            (this.position?.getRate()?.toDouble() ?: 0.0) +
                    (this.position?.getRate()?.toDouble() ?: 0.0) * (settingsModel.profitPercentage/100))
        // The current value is the ticker's "sell" price for the position's pair, and an empty
        // pair is used when the position has none.
        this.takeProfitAtCurrentValue.text = NumberFormatter.formatPlainDecimal(
            TickerStore.instance.getPrice(type = "sell", pair = this.position?.getPair() ?: ""))

        if (this.takeProfitAtSwitch.isChecked)
            showTakeProfitSection()
        else
            hideTakeProfitSection()

        // When the session config's stop_loss_trailing_only value is "1", the overlay saying take
        // profit is not available is shown; when the config is missing, "0" is assumed.
        val takeProfitTrailingStopOnly =  HopperSession.instance.config?.getStop_loss_trailing_only() ?: "0"
        if (takeProfitTrailingStopOnly == "1"){
            this.notAvailableTakeProfit.visibility = View.VISIBLE
        }else{
            this.notAvailableTakeProfit.visibility = View.INVISIBLE
        }

        updateSaveVisibility()
    }

    /**
     * Fills both trailing percentages and the trailing rate row from the model and the position.
     */
    fun loadTrailingStopLossViews() {
        this.trailingStopLossSwitch.isChecked  = settingsModel.isTrailingStopEnabled
        this.trailingStopLossPercentageText.setText((settingsModel.trailingPercentage.toString()))
        this.armtrailingStopLossPercentageText.setText((settingsModel.trailingArmPercentage.toString()))
        // A stop loss of zero or less on the position, or none at all, shows a fixed message
        // instead of a number.
        if ((this.position?.getStopLoss()?.toDouble() ?: 0.0) > 0.0)
            this.trailingStopLossRateValue.text = NumberFormatter.formatPlainDecimal(this.position?.getStopLoss()?.toDouble() ?: 0.0)
        else
            this.trailingStopLossRateValue.text ="Trailing stop loss not configured"


        if (this.trailingStopLossSwitch.isChecked)
            this.showTrailingStopSection()
        else
            this.hideTrailingStopSection()

        updateSaveVisibility()
    }

    /**
     * Fills the stop-loss switch, percentage and computed stop price, then expands or collapses
     * the section to match.
     */
    fun loadStopLossViews() {
        this.stopLossSwitch.isChecked =  settingsModel.isStopLossEnabled
        this.stopLossPercentageText.setText((settingsModel.stopLossPercentage).toString() + "%")
        // Stop price = rate - rate * percentage / 100; for example, a rate of 200 with 5% gives
        // 190.0. Unlike the take-profit target, the Double's toString is shown without
        // NumberFormatter.
        this.stopLossValue.text = (  (this.position?.getRate()?.toDouble() ?: 0.0) - (this.position?.getRate()?.toDouble() ?: 0.0) * (settingsModel.stopLossPercentage/100)).toString()

        if (this.stopLossSwitch.isChecked)
            this.showStopLossSection()
        else
            this.hideStopLossSection()

        updateSaveVisibility()
    }



}
