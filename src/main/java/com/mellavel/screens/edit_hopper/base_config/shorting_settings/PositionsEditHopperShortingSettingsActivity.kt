package com.mellavel.screens.edit_hopper.base_config.shorting_settings

import alert.AlertDialogManager
import android.os.Bundle
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.HopperSession
import app.auth.LoaderManager
import dialog.DialogType
import config.HopperConfigStore
import app.onboarding.model.TitleValueItem
import app.shorting.ShortingSettingsAdapter
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper

class PositionsEditHopperShortingSettingsActivity: BaseActivity() {
    lateinit var recycler: RecyclerView

    var items: ArrayList<TitleValueItem> = ArrayList()

    /**
     * Each field holds the string form of one config value. All stay empty until loadConfig, which
     * uses "0" for any missing key.
     */
    var resetPosition: String = ""
    var restorePosition: String = ""
    var automaticShorting: String = ""
    var sellWithStrategy: String = ""
    var buyWithStrategy: String = ""
    var alwaysShort: String = ""
    var useActualProfit: String = ""
    var stopLossTrailing: String = ""
    var stopLossTrailingOnly: String = ""
    var autoClosePositions: String = ""
    var autoRemovePositions: String = ""
    var removeOnLoss: String = ""
    var ignoreMaxPos: String = ""
    var maxOpenShortPositions: String = ""
    var percentageProfit: String = ""
    var stopLossTrailingArm: String = ""
    var stopLossTrailingPercentage: String = ""
    var autoClosePositionsTime: String = ""
    var autoRemovePositionsTime: String = ""
    /**
     * Empty when the intent carries no "hopper_id" extra.
     */
    var hopperId: String = ""

    /**
     * The loader is shown before the request and dismissed in the handler on both outcomes.
     */
    private fun pushAutosyncConfig(hopperId: String, values: Map<String, Any>) {

        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.updateConfig(hopperId, values = values, completionHandler = { config, error ->
                LoaderManager.getInstance().dismissLoader()

                if (error != null) {
                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "");

                    AlertDialogManager.getInstance().show(
                        DialogType.ERROR,
                        this@PositionsEditHopperShortingSettingsActivity,
                        error.errMessage ?: "",
                        getString(R.string.close),
                        getString(R.string.close),
                        callback = { _ ->
                        }
                    )
                    print(error)

                } else {
                    // The success dialog is shown on the main thread; confirming it closes this
                    // screen.
                    CoroutineScope(Dispatchers.Main).launch {
                        AlertDialogManager.getInstance().show(
                            DialogType.SUCCESS,
                            this@PositionsEditHopperShortingSettingsActivity,
                            this@PositionsEditHopperShortingSettingsActivity.getString(R.string.successfully_updated),
                            getString(R.string.ok),
                            getString(R.string.ok),
                            callback = {
                                finish()
                            }
                        )
                    }
                }
            })
        }
    }

    /**
     * Clears and refills the same items list, so every call returns that one instance. The order
     * of the calls is the order of the rows on screen.
     */
    private fun buildItems(): ArrayList<TitleValueItem> {
        items.clear()

        // Items of kind 1 always have an empty value; every other item carries one of the setting
        // fields.
        items.add(TitleValueItem(getString(R.string.reset), "", ShortingSettingsAdapter.TYPE_TITLE))
        items.add(TitleValueItem(getString(R.string.reset_after_closed), resetPosition, ShortingSettingsAdapter.TYPE_SWITCH))

        items.add(TitleValueItem(getString(R.string.restore), "", ShortingSettingsAdapter.TYPE_TITLE))
        items.add(TitleValueItem(getString(R.string.restore_after_short), restorePosition, ShortingSettingsAdapter.TYPE_SWITCH))

        items.add(TitleValueItem(getString(R.string.automatic_short), "", ShortingSettingsAdapter.TYPE_TITLE))
        items.add(TitleValueItem(getString(R.string.automatic_short), automaticShorting, ShortingSettingsAdapter.TYPE_SWITCH))

        items.add(TitleValueItem(getString(R.string.max_open_short), maxOpenShortPositions, ShortingSettingsAdapter.TYPE_REGULAR))

        items.add(TitleValueItem(getString(R.string.based_on_stra), "", ShortingSettingsAdapter.TYPE_TITLE))
        items.add(TitleValueItem(getString(R.string.open_short_based_stra), sellWithStrategy, ShortingSettingsAdapter.TYPE_SWITCH))
        items.add(TitleValueItem(getString(R.string.closed_short_based_on_stra), buyWithStrategy, ShortingSettingsAdapter.TYPE_SWITCH))

        items.add(TitleValueItem(getString(R.string.short_instead_sell), "", ShortingSettingsAdapter.TYPE_TITLE))
        items.add(TitleValueItem(getString(R.string.always_short_sell), alwaysShort, ShortingSettingsAdapter.TYPE_SWITCH))

        items.add(TitleValueItem(getString(R.string.profit), "", ShortingSettingsAdapter.TYPE_TITLE))
        items.add(TitleValueItem(getString(R.string.use_ac_profit), useActualProfit, ShortingSettingsAdapter.TYPE_SWITCH))
        items.add(TitleValueItem(getString(R.string.short_perc_profit), percentageProfit, ShortingSettingsAdapter.TYPE_REGULAR))

        items.add(TitleValueItem(getString(R.string.trailing_stop_short), "", ShortingSettingsAdapter.TYPE_TITLE))
        items.add(TitleValueItem(getString(R.string.trailing_stop_short), stopLossTrailing, ShortingSettingsAdapter.TYPE_SWITCH))
        items.add(TitleValueItem(getString(R.string.trailing_stop_short_perc), stopLossTrailingPercentage, ShortingSettingsAdapter.TYPE_REGULAR))
        items.add(TitleValueItem(getString(R.string.arm_trailing_stop_short), stopLossTrailingArm, ShortingSettingsAdapter.TYPE_REGULAR))
        items.add(TitleValueItem(getString(R.string.use_trailing_stop_short), stopLossTrailingOnly, ShortingSettingsAdapter.TYPE_SWITCH))

        items.add(TitleValueItem(getString(R.string.close_shorts), "", ShortingSettingsAdapter.TYPE_TITLE))
        items.add(TitleValueItem(getString(R.string.auto_close_shorts), autoClosePositions, ShortingSettingsAdapter.TYPE_SWITCH))
        items.add(TitleValueItem(getString(R.string.close_shorts_x), autoClosePositionsTime, ShortingSettingsAdapter.TYPE_REGULAR))

        items.add(TitleValueItem(getString(R.string.remove), "", ShortingSettingsAdapter.TYPE_TITLE))
        items.add(TitleValueItem(getString(R.string.auto_remove_short), autoRemovePositions, ShortingSettingsAdapter.TYPE_SWITCH))
        items.add(TitleValueItem(getString(R.string.remove_shorts_x), autoRemovePositionsTime, ShortingSettingsAdapter.TYPE_REGULAR))

        items.add(TitleValueItem(getString(R.string.holdout), "", ShortingSettingsAdapter.TYPE_TITLE))
        items.add(TitleValueItem(getString(R.string.do_not_buy_back), removeOnLoss, ShortingSettingsAdapter.TYPE_SWITCH))

        items.add(TitleValueItem(getString(R.string.ignore_max_open), ignoreMaxPos, ShortingSettingsAdapter.TYPE_SWITCH))

        return items
    }

    fun setupRecycler() {
        recycler = findViewById(R.id.prideNexShortingSettingsRecyclerView)
        recycler.layoutManager = LinearLayoutManager(this)

        val adapter = ShortingSettingsAdapter(this, buildItems())
        recycler.swapAdapter(adapter, false)
    }

    /**
     * Every setting is sent as its string form under the same key it was loaded from.
     */
    fun saveConfig() {
        var params: MutableMap<String, Any> = mutableMapOf()

        params["short_reset_position"] = resetPosition
        params["short_restore_position"] = restorePosition
        params["automatic_shorting"] = automaticShorting
        params["short_sell_with_strategy"] = sellWithStrategy
        params["short_buy_with_strategy"] = buyWithStrategy
        params["short_always"] = alwaysShort
        params["short_use_actual_profit"] = useActualProfit
        params["short_stop_loss_trailing"] = stopLossTrailing
        params["short_stop_loss_trailing_only"] = stopLossTrailingOnly
        params["short_auto_close_positions"] = autoClosePositions
        params["short_auto_remove_positions"] = autoRemovePositions
        params["short_remove_on_loss"] = removeOnLoss
        params["short_ignore_max_pos"] = ignoreMaxPos
        params["max_open_short_positions"] = maxOpenShortPositions
        params["short_percentage_profit"] = percentageProfit
        params["short_stop_loss_trailing_arm"] = stopLossTrailingArm
        params["short_stop_loss_trailing_percentage"] = stopLossTrailingPercentage
        params["short_auto_close_positions_time"] = autoClosePositionsTime
        params["short_auto_remove_positions_time"] = autoRemovePositionsTime

        // An empty hopperId means the intent had no "hopper_id" extra. The session hopper is used
        // then, and an empty id is sent if it has none.
        if (hopperId != ""){
            pushAutosyncConfig(hopperId, params)
        } else {
            pushAutosyncConfig(HopperSession.accessor.getInstance().hopper?.id ?: "", params)
        }
    }

    /**
     * A missing or null key falls back to "0". A stored value of another type fails the String
     * cast and throws.
     */
    fun loadConfig() {
        resetPosition = HopperConfigStore.getInstance().values["short_reset_position"] as String? ?: "0"
        restorePosition = HopperConfigStore.getInstance().values["short_restore_position"] as String? ?: "0"
        automaticShorting = HopperConfigStore.getInstance().values["automatic_shorting"] as String? ?: "0"
        sellWithStrategy = HopperConfigStore.getInstance().values["short_sell_with_strategy"] as String? ?: "0"
        buyWithStrategy = HopperConfigStore.getInstance().values["short_buy_with_strategy"] as String? ?: "0"
        alwaysShort = HopperConfigStore.getInstance().values["short_always"] as String? ?: "0"
        useActualProfit = HopperConfigStore.getInstance().values["short_use_actual_profit"] as String? ?: "0"
        stopLossTrailing = HopperConfigStore.getInstance().values["short_stop_loss_trailing"] as String? ?: "0"
        stopLossTrailingOnly = HopperConfigStore.getInstance().values["short_stop_loss_trailing_only"] as String? ?: "0"
        autoClosePositions = HopperConfigStore.getInstance().values["short_auto_close_positions"] as String? ?: "0"
        autoRemovePositions = HopperConfigStore.getInstance().values["short_auto_remove_positions"] as String? ?: "0"
        removeOnLoss = HopperConfigStore.getInstance().values["short_remove_on_loss"] as String? ?: "0"
        ignoreMaxPos = HopperConfigStore.getInstance().values["short_ignore_max_pos"] as String? ?: "0"
        maxOpenShortPositions = HopperConfigStore.getInstance().values["max_open_short_positions"] as String? ?: "0"
        percentageProfit = HopperConfigStore.getInstance().values["short_percentage_profit"] as String? ?: "0"
        stopLossTrailingArm = HopperConfigStore.getInstance().values["short_stop_loss_trailing_arm"] as String? ?: "0"
        stopLossTrailingPercentage = HopperConfigStore.getInstance().values["short_stop_loss_trailing_percentage"] as String? ?: "0"
        autoClosePositionsTime = HopperConfigStore.getInstance().values["short_auto_close_positions_time"] as String? ?: "0"
        autoRemovePositionsTime = HopperConfigStore.getInstance().values["short_auto_remove_positions_time"] as String? ?: "0"
    }

    /**
     * Read once in onCreate, since the intent does not change for this activity.
     */
    fun loadHopperId(){
        hopperId = intent.getStringExtra("hopper_id") ?: ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.positions_edit_hopper_shorting_settings_activity)
        // Only the save handler reads the settings, and it does not touch the list, so listeners
        // can be set before setupRecycler runs in onStart.
        setupListeners()
        loadHopperId()
    }

    /**
     * Runs on every start, so the fields are refilled from the store whenever the screen becomes
     * visible again, replacing values changed here but not yet saved.
     */
    override fun onStart() {
        super.onStart()
        loadConfig()
        setupRecycler()
    }

    fun setupListeners() {
        val backButton = findViewById<ConstraintLayout>(R.id.prideNexShortingSettingsBackButton)
        backButton.setOnClickListener { finish() }

        val saveButton = findViewById<TextView>(R.id.prideNexShortingSettingsSaveButton)
        saveButton.setOnClickListener { saveConfig() }
    }

    /**
     * Receives edits from the list rows. The type must be the config key, as spelled in loadConfig
     * and saveConfig; an unknown type changes nothing but still rebuilds the list.
     */
    fun updateConfig(type: String, value: String) {
        // A value starting with a decimal separator gets a leading zero
        val value1 = if(value.firstOrNull() == '.' || value.firstOrNull() == ',') {
            "0$value"
        }else{ value }

        // An empty value has no first character and is stored unchanged; ".5" becomes "0.5" and
        // ",5" becomes "0,5".
        when (type) {
            "short_reset_position" -> {
                resetPosition = value1
            }
            "short_restore_position" -> {
                restorePosition = value1
            }
            "automatic_shorting" -> {
                automaticShorting = value1
            }
            "short_sell_with_strategy" -> {
                sellWithStrategy = value1
            }
            "short_buy_with_strategy" -> {
                buyWithStrategy = value1
            }
            "short_always" -> {
                alwaysShort = value1
            }
            "short_use_actual_profit" -> {
                useActualProfit = value1
            }
            "short_stop_loss_trailing" -> {
                stopLossTrailing = value1
            }
            "short_stop_loss_trailing_only" -> {
                stopLossTrailingOnly = value1
            }
            "short_auto_close_positions" -> {
                autoClosePositions = value1
            }
            "short_auto_remove_positions" -> {
                autoRemovePositions = value1
            }
            "short_remove_on_loss" -> {
                removeOnLoss = value1
            }
            "short_ignore_max_pos" -> {
                ignoreMaxPos = value1
            }
            "max_open_short_positions" -> {
                maxOpenShortPositions = value1
            }
            "short_percentage_profit" -> {
                percentageProfit = value1
            }
            "short_stop_loss_trailing_arm" -> {
                stopLossTrailingArm = value1
            }
            "short_stop_loss_trailing_percentage" -> {
                stopLossTrailingPercentage = value1
            }
            "short_auto_close_positions_time" -> {
                autoClosePositionsTime = value1
            }
            "short_auto_remove_positions_time" -> {
                autoRemovePositionsTime = value1
            }
        }

        // Rebuilds every row so the list shows the new value. Passing false keeps the current item
        // views rather than removing and recycling them all.
        val adapter = ShortingSettingsAdapter(this, buildItems())
        recycler.swapAdapter(adapter, false)
    }
}
