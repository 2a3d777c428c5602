package com.mellavel.screens.edit_hopper.base_config.dolar_cost_average

import alert.AlertDialogManager
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.mellavel.BaseActivity
import com.mellavel.R
import config.HopperConfigStore
import app.dca.DcaSettingsViewModel
import dialog.DialogType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.analytics.HopperSession
import unnamed.PelmelixHopper

/**
 * This screen edits a hopper's DCA settings through DcaSettingsViewModel. Every edit goes through
 * updateValue, and nothing is persisted until Save calls saveSettings.
 */
class PositionsEditHopperDollarCostAverageActivity : BaseActivity() {
    private val model: DcaSettingsViewModel by viewModels()

    private lateinit var mainInformationText: TextView

    private lateinit var dcaEnableSwitch: Switch
    private lateinit var dcaBuyImmSwitch: Switch
    private lateinit var dcaModeButton: CardView
    private lateinit var dcaOrderTypeButton: CardView
    private lateinit var dcaAfterXTimeButton: CardView
    private lateinit var dcaMaxTriesButton: CardView
    private lateinit var dcaSetPercentageTriggerButton: CardView
    private lateinit var dcaOrderSizeButton: CardView
    private lateinit var dcaOrderSizePercentageButton: CardView


    lateinit var dcaModeValue: TextView
    private lateinit var dcaOrderTypeValue: TextView
    private lateinit var dcaAfterXTimeValue: TextView
    private lateinit var dcaMaxTriesValue: TextView
    private lateinit var dcaSetPercentageTriggerValue: TextView
    private lateinit var dcaOrderSizeValue: TextView
    private lateinit var dcaOrderSizePercentageValue: TextView

    private lateinit var multiplePercTriggerButton: CardView
    private lateinit var multiplePercTriggerView: ConstraintLayout
    private lateinit var multiplePercTriggerDropDownIcon: ImageView

    // Active --- Disable --- Values
    private lateinit var multiplePerc2ViewActive: CardView
    private lateinit var multiplePerc3ViewActive: CardView
    private lateinit var multiplePerc4ViewActive: CardView
    private lateinit var multiplePerc5ViewActive: CardView
    private lateinit var multiplePerc6ViewActive: CardView

    private lateinit var multiplePerc2ViewDisable: CardView
    private lateinit var multiplePerc3ViewDisable: CardView
    private lateinit var multiplePerc4ViewDisable: CardView
    private lateinit var multiplePerc5ViewDisable: CardView
    private lateinit var multiplePerc6ViewDisable: CardView

    private lateinit var multiplePerc2Value: TextView
    private lateinit var multiplePerc3Value: TextView
    private lateinit var multiplePerc4Value: TextView
    private lateinit var multiplePerc5Value: TextView
    private lateinit var multiplePerc6Value: TextView

    private lateinit var dcaModeUpgradeView: CardView

    private lateinit var dcaEnabledInfo: ImageView
    private lateinit var dcaModeInfo: ImageView
    private lateinit var orderTypeInfo: ImageView
    private lateinit var dcaAfterXTimeInfo: ImageView
    private lateinit var dcaMaxRetriesInfo: ImageView
    private lateinit var dcaSetPercentageTriggerInfo: ImageView
    private lateinit var configureMultiplePercInfo: ImageView
    private lateinit var dcaBuyImmInfo: ImageView
    private lateinit var dcaOrderSizeInfo: ImageView
    private lateinit var dcaOrderSizePrecInfo: ImageView

    /**
     * This is reset to false on every refresh and toggled only by the section header.
     */
    private var multiplePercTriggerExpanded = false
    /**
     * This is set only by the loadHopper result. It gates both the mode picker and the
     * multiple-percentage section.
     */
    var multiplePercUnlocked = false

    /**
     * bindViews, inside setupUi, must run before every later step. They all touch lateinit views
     * and would throw UninitializedPropertyAccessException if the views were not bound yet.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.positions_edit_hopper_dolar_cost_average_activity)

        setupUi()
        loadHopper()
        // Observers are attached before initData, so the values that loadLabels and applyConfig
        // produce are rendered by these handlers.
        observeViewModel()
        initData()
    }

    override fun onResume() {
        super.onResume()
        // Each return to the foreground collapses the multiple-percentage section again.
        refreshMultiplePerc()
    }

    fun getViewModel(): DcaSettingsViewModel {
        return model
    }

    private fun initData() {
        // A missing extra is passed on as an empty id rather than stopping the screen.
        val hopperId = intent.getStringExtra("hopper_id") ?: ""
        getViewModel().hopperId = hopperId

        getViewModel().loadLabels(this)
        // A null config is treated as an empty map.
        getViewModel().applyConfig(HopperConfigStore.getInstance().getValues(), this)
        updateUpgradeVisibility()
    }

    private fun observeViewModel() {
        getViewModel().maxChanged.observe(this) { refreshMultiplePerc() }


        getViewModel().items.observe(this) { basic ->
            basic.forEach { item ->
                when (item.title) {
                    // Setting isChecked from here fires the switch's change listener when the
                    // state differs. That writes auto_dca back through updateValue.
                    getString(R.string.enable_dca) -> dcaEnableSwitch.isChecked = item.value == "1"
                    // An unknown mode key falls back to the all-positions label. The other pickers
                    // fall back to "-".
                    getString(R.string.dca_mode) -> dcaModeValue.text =
                        getViewModel().positionLabels[item.value]
                            ?: getString(R.string.all_positions_of_currency)

                    getString(R.string.order_type) -> dcaOrderTypeValue.text =
                        getViewModel().orderTypeLabels[item.value] ?: "-"

                    getString(R.string.dca_after_x) -> dcaAfterXTimeValue.text =
                        getViewModel().timeLabels[item.value] ?: "-"

                    getString(R.string.dca_max_ret) -> dcaMaxTriesValue.text = item.value
                    getString(R.string.dca_set_perc_trigger) -> dcaSetPercentageTriggerValue.text =
                        item.value

                    getString(R.string.dca_order_size) -> dcaOrderSizeValue.text = item.value
                    getString(R.string.dca_order_size_perc) -> dcaOrderSizePercentageValue.text = item.value
                }
            }
            // Buy immediately has no row of its own, so its switch follows the loaded value.
            dcaBuyImmSwitch.isChecked = getViewModel().autoDcaStrategy == "1"
            updateMultiplePercValues()
        }

        getViewModel().saveSuccess.observe(this) { success ->
            if (success) {
                AlertDialogManager.getInstance().show(
                    DialogType.SUCCESS,
                    this,
                    getString(R.string.settings_save_success),
                    getString(R.string.ok),
                    getString(R.string.ok)
                ) { finish() }
            }
        }

        // Every emitted message opens its own error dialog.
        getViewModel().error.observe(this) {
            AlertDialogManager.getInstance().show(
                DialogType.ERROR,
                this,
                it,
                getString(R.string.close),
                getString(R.string.close)
            ) {}
        }
    }


    private fun setupUi() {
        bindViews()
        val activity = this
        //Back button
        findViewById<ConstraintLayout>(R.id.prideNexDollarcostAverageBackButton)
            .setOnClickListener { finish() }

        // **** Header
        //Save button
        findViewById<TextView>(R.id.prideNexDollarcostAverageSaveButton)
            .setOnClickListener {
                getViewModel().saveConfig(activity)
            }
        // **** Header

        //Switches
        dcaEnableSwitch.setOnCheckedChangeListener { _, isChecked ->
            activity.getViewModel().setSelectedText("auto_dca", if (isChecked) "1" else "0", activity)
        }

        dcaBuyImmSwitch.setOnCheckedChangeListener { _, isChecked ->
            activity.getViewModel().setSelectedText("auto_dca_strategy", if (isChecked) "1" else "0", activity)
        }

        //Buttons
        dcaModeButton.setOnClickListener {
            // Without a current hopper, tapping the mode button does nothing at all.
            if (HopperSession.getInstance().getCurrentHopper() != null) {
                if (multiplePercUnlocked)
                    showPickerDialog(getViewModel().positionLabels, "dca_mode", getViewModel().dcaMode)
                else
                    AlertDialogManager.getInstance().show(
                        DialogType.INFO, activity,
                        activity.getString(R.string.dca_upgrade_msg),
                        activity.getString(R.string.close)
                    ) {}
            }
        }

        dcaOrderTypeButton.setOnClickListener {
            showPickerDialog(getViewModel().orderTypeLabels, "dca_order_type", getViewModel().orderType)
        }

        dcaAfterXTimeButton.setOnClickListener {
            showPickerDialog(getViewModel().timeLabels, "auto_dca_time", getViewModel().autoDcaTime)
        }

        dcaMaxTriesButton.setOnClickListener {
            val title = getString(R.string.dca_max_ret)
            showNumberDialog(title, "auto_dca_max")
        }

        dcaSetPercentageTriggerButton.setOnClickListener {
            val title = getString(R.string.dca_set_perc_trigger)
            showNumberDialog(title, "auto_dca_percentage")
        }

        dcaOrderSizeButton.setOnClickListener {
            showPickerDialog(getViewModel().percentageLabels, "auto_dca_size", getViewModel().autoDcaSize)
        }

        dcaOrderSizePercentageButton.setOnClickListener {
            // A custom percentage can only be entered when the order size is set to custom
            if (getViewModel().autoDcaSize.lowercase().contains("custom")) {
                val title = getString(R.string.dca_order_size_perc)
                showNumberDialog(title, "auto_dca_size_custom")
            } else {
                AlertDialogManager.getInstance().show(
                    DialogType.INFO, activity,
                    "You need to set your DCA order size to custom percentage",
                    activity.getString(R.string.ok),
                    activity.getString(R.string.ok)
                ) {}
            }
        }

        setupMultiplePercViewListeners()
        refreshMultiplePerc()
        setupInfoListeners()
        setupMainInformationText()
    }

    fun loadHopper() {
        //Load hopper
        CoroutineScope(Dispatchers.IO).launch {
            try {
                PelmelixHopper.getHopper(
                    (HopperSession.getInstance().getCurrentHopper()?.id ?: "").toInt(),
                    // Until this callback runs, multiplePercUnlocked is false, so the upgrade
                    // banner shows and the locked buttons show the upgrade message.
                    HopperLookupResultHandler(this@PositionsEditHopperDollarCostAverageActivity)::onHopperResult
                )
            } catch (e: NumberFormatException) {
                CoroutineScope(Dispatchers.Main).launch {
                    multiplePercUnlocked = false
                    updateUpgradeVisibility()
                }
            }
        }
    }

    fun setupInfoListeners() {
        dcaEnabledInfo.setOnClickListener {
            AlertDialogManager.getInstance().show(
                DialogType.INFO,
                this@PositionsEditHopperDollarCostAverageActivity,
                getString(R.string.dca_enable_info),
                getString(R.string.ok),
                getString(R.string.ok)
            ) {}
        }
        dcaModeInfo.setOnClickListener {
            AlertDialogManager.getInstance().show(
                DialogType.INFO,
                this@PositionsEditHopperDollarCostAverageActivity,
                getString(R.string.dca_mode_info),
                getString(R.string.ok),
                getString(R.string.ok)
            ) {}
        }
        orderTypeInfo.setOnClickListener {
            AlertDialogManager.getInstance().show(
                DialogType.INFO,
                this@PositionsEditHopperDollarCostAverageActivity,
                getString(R.string.dca_order_type_info),
                getString(R.string.ok),
                getString(R.string.ok)
            ) {}
        }
        dcaAfterXTimeInfo.setOnClickListener {
            AlertDialogManager.getInstance().show(
                DialogType.INFO,
                this@PositionsEditHopperDollarCostAverageActivity,
                getString(R.string.dca_after_x_info),
                getString(R.string.ok),
                getString(R.string.ok)
            ) {}
        }
        dcaMaxRetriesInfo.setOnClickListener {
            AlertDialogManager.getInstance().show(
                DialogType.INFO,
                this@PositionsEditHopperDollarCostAverageActivity,
                getString(R.string.dca_max_retries_info),
                getString(R.string.ok),
                getString(R.string.ok)
            ) {}
        }
        dcaSetPercentageTriggerInfo.setOnClickListener {
            AlertDialogManager.getInstance().show(
                DialogType.INFO,
                this@PositionsEditHopperDollarCostAverageActivity,
                getString(R.string.dca_set_perc_info),
                getString(R.string.ok),
                getString(R.string.ok)
            ) {}
        }
        configureMultiplePercInfo.setOnClickListener {
            AlertDialogManager.getInstance().show(
                DialogType.INFO,
                this@PositionsEditHopperDollarCostAverageActivity,
                getString(R.string.dca_multiple_perc_trigger_info),
                getString(R.string.ok),
                getString(R.string.ok)
            ) {}
        }
        dcaBuyImmInfo.setOnClickListener {
            AlertDialogManager.getInstance().show(
                DialogType.INFO,
                this@PositionsEditHopperDollarCostAverageActivity,
                getString(R.string.dca_buy_imm_info),
                getString(R.string.ok),
                getString(R.string.ok)
            ) {}
        }
        dcaOrderSizeInfo.setOnClickListener {
            AlertDialogManager.getInstance().show(
                DialogType.INFO,
                this@PositionsEditHopperDollarCostAverageActivity,
                getString(R.string.dca_order_size_info),
                getString(R.string.ok),
                getString(R.string.ok)
            ) {}
        }
        dcaOrderSizePrecInfo.setOnClickListener {
            AlertDialogManager.getInstance().show(
                DialogType.INFO,
                this@PositionsEditHopperDollarCostAverageActivity,
                getString(R.string.dca_order_size_perc_info),
                getString(R.string.ok),
                getString(R.string.ok)
            ) {}
        }
    }

    private fun bindViews() {
        mainInformationText =
            findViewById(R.id.baseConfigDCAScreenValueText)

        dcaEnableSwitch =
            findViewById(R.id.baseConfigDCAScreenSwitch)
        dcaBuyImmSwitch =
            findViewById(R.id.baseConfigDCAScreenDcaBuyImmSwitch)

        dcaModeButton =
            findViewById(R.id.baseConfigDCAScreenDcaModeButton)
        dcaOrderTypeButton =
            findViewById(R.id.baseConfigDCAScreenDcaOrderTypeView)
        dcaAfterXTimeButton =
            findViewById(R.id.baseConfigDCAScreenDcaAfterXTimeOpenView)
        dcaMaxTriesButton =
            findViewById(R.id.baseConfigDCAScreenDcaMaxTriesView)
        dcaSetPercentageTriggerButton =
            findViewById(R.id.baseConfigDCAScreenDcaSetPercentageTrigger)
        dcaOrderSizeButton =
            findViewById(R.id.baseConfigDCAScreenDcaOrderSizeView)
        dcaOrderSizePercentageButton =
            findViewById(R.id.baseConfigDCAScreenDcaOrderSizePercentageView)

        dcaModeValue =
            findViewById(R.id.baseConfigDCAScreenDcaModeValue)
        dcaOrderTypeValue =
            findViewById(R.id.baseConfigDCAScreenDcaOrderTypeValue)
        dcaAfterXTimeValue =
            findViewById(R.id.baseConfigDCAScreenDcaAfterXTimeOpenValue)
        dcaMaxTriesValue =
            findViewById(R.id.baseConfigDCAScreenDcaMaxTriesOpenValue)
        dcaSetPercentageTriggerValue =
            findViewById(R.id.baseConfigDCAScreenDcaSetPercentageTriggerValue)
        dcaOrderSizeValue =
            findViewById(R.id.baseConfigDCAScreenDcaOrderSizeValue)
        dcaOrderSizePercentageValue =
            findViewById(R.id.baseConfigDCAScreenDcaOrderSizePercentageValue)

        multiplePercTriggerButton =
            findViewById(R.id.cardView42)
        multiplePercTriggerView =
            findViewById(R.id.baseConfigDCAScreenConfMultiplePercPercentagesView)
        multiplePercTriggerDropDownIcon =
            findViewById(R.id.baseConfigDCAScreenConfMultiplePercDropDownImage)

        // Active ---- Disable --- Values
        multiplePerc2ViewActive =
            findViewById(R.id.baseConfigDCAScreenConfMultiplePerc2ActiveView)
        multiplePerc3ViewActive =
            findViewById(R.id.baseConfigDCAScreenConfMultiplePerc3ActiveView)
        multiplePerc4ViewActive =
            findViewById(R.id.baseConfigDCAScreenConfMultiplePerc4ActiveView)
        multiplePerc5ViewActive =
            findViewById(R.id.baseConfigDCAScreenConfMultiplePerc5ActiveView)
        multiplePerc6ViewActive =
            findViewById(R.id.baseConfigDCAScreenConfMultiplePerc6ActiveView)

        multiplePerc2ViewDisable =
            findViewById(R.id.baseConfigDCAScreenConfMultiplePerc2DisabledView)
        multiplePerc3ViewDisable =
            findViewById(R.id.baseConfigDCAScreenConfMultiplePerc3DisabledView)
        multiplePerc4ViewDisable =
            findViewById(R.id.baseConfigDCAScreenConfMultiplePerc4DisabledView)
        multiplePerc5ViewDisable =
            findViewById(R.id.baseConfigDCAScreenConfMultiplePerc5DisabledView)
        multiplePerc6ViewDisable =
            findViewById(R.id.baseConfigDCAScreenConfMultiplePerc6DisabledView)

        multiplePerc2Value =
            findViewById(R.id.baseConfigDCAScreenConfMultiplePerc2ValueActive)
        multiplePerc3Value =
            findViewById(R.id.baseConfigDCAScreenConfMultiplePerc3ValueActive)
        multiplePerc4Value =
            findViewById(R.id.baseConfigDCAScreenConfMultiplePerc4ValueActive)
        multiplePerc5Value =
            findViewById(R.id.baseConfigDCAScreenConfMultiplePerc5ValueActive)
        multiplePerc6Value =
            findViewById(R.id.baseConfigDCAScreenConfMultiplePerc6ValueActive)

        dcaEnabledInfo =
            findViewById(R.id.baseConfigDCAScreenSwitchInfoImage)
        dcaModeInfo =
            findViewById(R.id.baseConfigDCAScreenDcaModeInfoImage)
        orderTypeInfo =
            findViewById(R.id.baseConfigDCAScreenDcaOrderTypeInfoImage)
        dcaAfterXTimeInfo =
            findViewById(R.id.baseConfigDCAScreenDcaAfterXTimeOpenInfoImage)
        dcaMaxRetriesInfo =
            findViewById(R.id.baseConfigDCAScreenDcaMaxTriesInfoImage)
        dcaSetPercentageTriggerInfo =
            findViewById(R.id.baseConfigDCAScreenDcaSetPercentageTriggerInfoImage)
        configureMultiplePercInfo =
            findViewById(R.id.baseConfigDCAScreenConfMultiplePercinfoImage)
        dcaBuyImmInfo =
            findViewById(R.id.baseConfigDCAScreenDcaBuyImmInfoImage)
        dcaOrderSizeInfo =
            findViewById(R.id.baseConfigDCAScreenDcaOrderSizeInfoImage)
        dcaOrderSizePrecInfo =
            findViewById(R.id.baseConfigDCAScreenDcaOrderSizePercentageInfoImage)

        dcaModeUpgradeView =
            findViewById(R.id.dcaModeUpgradeView)
    }

    fun setupMultiplePercViewListeners() {
        // Each level writes its own key, from auto_dca_percentage_2 to auto_dca_percentage_6,
        // while sharing the single-trigger title.
        multiplePerc2ViewActive.setOnClickListener {
            showNumberDialog(getString(R.string.dca_set_perc_trigger), "auto_dca_percentage_2")
        }

        multiplePerc3ViewActive.setOnClickListener {
            showNumberDialog(getString(R.string.dca_set_perc_trigger), "auto_dca_percentage_3")
        }

        multiplePerc4ViewActive.setOnClickListener {
            showNumberDialog(getString(R.string.dca_set_perc_trigger), "auto_dca_percentage_4")
        }

        multiplePerc5ViewActive.setOnClickListener {
            showNumberDialog(getString(R.string.dca_set_perc_trigger), "auto_dca_percentage_5")
        }

        multiplePerc6ViewActive.setOnClickListener {
            showNumberDialog(getString(R.string.dca_set_perc_trigger), "auto_dca_percentage_6")
        }
    }

    fun setupMainInformationText() {
        val mainInformationText = getString(R.string.dca_config_info_text)
        val readMoreText: String = getString(R.string.read_more)
        val fullInformationText = "$mainInformationText $readMoreText"
        val ss = SpannableString(fullInformationText)
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data =
                    Uri.parse("https://support.trading-bot.example/en/articles/9013589-what-is-dollar-cost-averaging-dca-and-how-does-it-work")
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // The link is marked only by the colour span. The underline that ClickableSpan
                // adds by default is switched off.
                ds.isUnderlineText = false
            }
        }
        val clickableSpanColor: ForegroundColorSpan =
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.authentication_teal_color))
        // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE. The span starts right after the main text, so it
        // also covers the joining space. For example, with a main text of length 40 and "Read
        // more" (length 9), it covers 40 to 50.
        ss.setSpan(clickableSpan, mainInformationText.length, fullInformationText.length, 33)
        ss.setSpan(clickableSpanColor, mainInformationText.length, fullInformationText.length, 33)

        this.mainInformationText.text = ss
        // Without LinkMovementMethod, taps on the ClickableSpan are not delivered and the link
        // does nothing.
        this.mainInformationText.movementMethod = LinkMovementMethod.getInstance()
    }

    fun refreshMultiplePerc() {
        // A missing or non-numeric count becomes 0, which hides every level row.
        val percentagesMulti: Int = getViewModel().autoDcaMax.toIntOrNull() ?: 0
        // Refresh always ends with the section collapsed and the arrow reset, whatever the count,
        // so returning to the screen or reloading config never leaves a stale expanded state.
        multiplePercTriggerView.visibility = if (percentagesMulti > 1) View.VISIBLE else View.GONE
        multiplePercTriggerExpanded = false
        multiplePercTriggerDropDownIcon.rotation = 0f
        multiplePercTriggerView.visibility = View.GONE

        // The listener is replaced on every refresh because it captures percentagesMulti. The
        // click then always uses the count read at the latest refresh, not the count at first
        // setup.
        multiplePercTriggerButton.setOnClickListener {
            // With no current hopper the section never toggles, and no upgrade message is shown
            // either.
            if (HopperSession.getInstance().getCurrentHopper() != null) {
                if (multiplePercUnlocked) {
                    multiplePercTriggerExpanded = !multiplePercTriggerExpanded

                    multiplePercTriggerDropDownIcon?.rotation =
                        if (multiplePercTriggerExpanded) 180f else 0f

                    multiplePercTriggerView.visibility =
                        if (multiplePercTriggerExpanded) View.VISIBLE else View.GONE

                    // Visibility is recomputed on every toggle, because collapsing must hide the
                    // active and disabled rows too.
                    updateMultiplePercVisibility(percentagesMulti)
                } else {
                    AlertDialogManager.getInstance().show(
                        DialogType.INFO, this,
                        getString(R.string.dca_upgrade_msg),
                        getString(R.string.close)
                    ) {}
                }
            }
        }

        updateMultiplePercVisibility(percentagesMulti)
        updateMultiplePercValues()
    }

    /**
     * This writes the map key for the chosen label under the given setting key.
     */
    fun showPickerDialog(options: Map<String, String>, key: String, current: String) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.number_picker_dialog)
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val picker = dialog.findViewById<android.widget.NumberPicker>(R.id.alertNumberPicker)
        // The picker works by position: the displayed label at index i maps back to the key at
        // index i of the same map. Options must not be empty, because a max value of -1 makes
        // NumberPicker throw. The picker opens on the stored value, or on the first option when
        // the stored value is not a key of the map.
        val values = options.values.toList()
        picker.minValue = 0
        picker.maxValue = values.size - 1
        picker.displayedValues = values.toTypedArray()
        picker.value = options.keys.indexOf(current).coerceAtLeast(0)

        dialog.findViewById<TextView>(R.id.numberPickerApplyButton).setOnClickListener {
            val selectedValue = options.keys.elementAt(picker.value)
            getViewModel().setSelectedText(key, selectedValue, this@PositionsEditHopperDollarCostAverageActivity)
            dialog.dismiss()
        }
        dialog.findViewById<TextView>(R.id.numberPickerCancelButton).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * This writes the typed text as-is under the given setting key, with no range check here.
     */
    fun showNumberDialog(title: String, key: String) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.alert_dialog_number_only)
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val editText =
            dialog.findViewById<android.widget.EditText>(R.id.alertDialogNumberOnlyTextEdit)
        // Decimal input is allowed but there is no sign flag, so the keyboard offers no minus
        // sign.
        editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL

        dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopTitleText).text = title
        dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyTopDescriptionText).text =
            getString(R.string.enter_here)

        dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyApplyButton).setOnClickListener {
            val value = editText.text.toString()
            // Empty input leaves the stored value unchanged, but the dialog still closes.
            if (value.isNotEmpty()) {
                getViewModel().setSelectedText(key, value, this@PositionsEditHopperDollarCostAverageActivity)
            }
            dialog.dismiss()
        }
        dialog.findViewById<TextView>(R.id.alertDialogNumberOnlyCancelButton).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    fun updateMultiplePercValues() {
        // An empty percentage shows as "-" rather than as a blank card.
        multiplePerc2Value.text = getViewModel().percentage2.ifEmpty { "-" }
        multiplePerc3Value.text = getViewModel().percentage3.ifEmpty { "-" }
        multiplePerc4Value.text = getViewModel().percentage4.ifEmpty { "-" }
        multiplePerc5Value.text = getViewModel().percentage5.ifEmpty { "-" }
        multiplePerc6Value.text = getViewModel().percentage6.ifEmpty { "-" }
    }

    /**
     * Levels 2 to 6 are shown only while the section is expanded. For example, with a count of 3,
     * levels 2 and 3 are editable and 4 to 6 show as disabled. With a count of 0 or 1, every level
     * row stays hidden.
     */
    fun updateMultiplePercVisibility(nearGoPercentagesNum: Int) {
        val isExpanded = multiplePercTriggerExpanded

        // Levels up to the configured count are editable; the rest show as disabled
        fun updateLevelVisibility(level: Int, activeView: CardView, disabledView: CardView) {
            if (!isExpanded) {
                activeView.visibility = View.GONE
                disabledView.visibility = View.GONE
                return
            }
            if (level <= nearGoPercentagesNum) {
                activeView.visibility = View.VISIBLE
                disabledView.visibility = View.GONE
            } else if (nearGoPercentagesNum > 1) {
                activeView.visibility = View.GONE
                disabledView.visibility = View.VISIBLE
            } else {
                activeView.visibility = View.GONE
                disabledView.visibility = View.GONE
            }
        }

        updateLevelVisibility(2, multiplePerc2ViewActive, multiplePerc2ViewDisable)
        updateLevelVisibility(3, multiplePerc3ViewActive, multiplePerc3ViewDisable)
        updateLevelVisibility(4, multiplePerc4ViewActive, multiplePerc4ViewDisable)
        updateLevelVisibility(5, multiplePerc5ViewActive, multiplePerc5ViewDisable)
        updateLevelVisibility(6, multiplePerc6ViewActive, multiplePerc6ViewDisable)
    }

    /**
     * This acts only when a current hopper exists. Otherwise the banner and the button keep their
     * layout defaults.
     */
    fun updateUpgradeVisibility() {
        if (HopperSession.getInstance().getCurrentHopper() != null) {
            if (multiplePercUnlocked)
                dcaModeUpgradeView.visibility = View.GONE
            else
                dcaModeUpgradeView.visibility = View.VISIBLE
            dcaModeButton.isEnabled = true
        }
    }

    fun saveValue(type: String, value: String) {
        getViewModel().setSelectedText(type, value, this)
    }
}
