package com.mellavel.screens.edit_hopper.base_config.stop_loss

import app.edithopper.stoploss.StopLossAdapter
import alert.AlertDialogManager
import android.os.Bundle
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import config.HopperConfigStore
import dialog.DialogType
import app.onboarding.model.TitleValueItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.auth.LoaderManager
import app.analytics.HopperSession
import unnamed.PelmelixHopper

class PositionsEditHopperStopLossActivity : BaseActivity() {
    lateinit var recyclerView: RecyclerView
    var items = arrayListOf<TitleValueItem>()
    var stopLoss = ""
    var stopLossPercentage = ""
    var stopLossTimeoutCount = ""
    var stopLossTimeoutUnit = "day(s)"
    var hopperId = ""

    fun loadSettings() {
        // A missing stop_loss becomes "0", while the other three fields become "".
        stopLoss = HopperConfigStore.instance.settings["stop_loss"] as String? ?: "0"
        stopLossPercentage = HopperConfigStore.instance.settings["stop_loss_percentage"] as String? ?: ""
        stopLossTimeoutCount = HopperConfigStore.instance.settings["stop_loss_timeout_count"] as String? ?: ""
        stopLossTimeoutUnit = HopperConfigStore.instance.settings["stop_loss_timeout_val"] as String? ?: ""
    }

    private fun saveHopperConfig(hopperId: String, settings: Map<String, Any>) {
        val activity = this

        LoaderManager.instance.showLoader(activity)

        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.updateConfig(hopperId, settings) { hopper, error ->

                LoaderManager.instance.dismissLoader()

                if (error != null) { // unsuccessful api call

                    print(error)

                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")

                    AlertDialogManager.instance.show(DialogType.ERROR, activity, error.errMessage ?: "", activity.getString(R.string.close), activity.getString(R.string.close)) {}
                } else { // successful api call
                    // The success dialog is shown on the main thread, and the screen closes only
                    // after it is confirmed.
                    CoroutineScope(Dispatchers.Main).launch {
                        // alert success
                        AlertDialogManager.instance.show(DialogType.SUCCESS, activity, activity.getString(R.string.successfully_updated), activity.getString(R.string.ok), activity.getString(R.string.ok)) {
                            activity.finish()
                        }
                    }
                }
            }
        }
    }

    fun saveSettings() {
        val settingsMap = mutableMapOf<String, Any>()

        settingsMap["stop_loss"] = stopLoss
        settingsMap["stop_loss_percentage"] = stopLossPercentage
        settingsMap["stop_loss_timeout_count"] = stopLossTimeoutCount
        settingsMap["stop_loss_timeout_val"] = stopLossTimeoutUnit

        if (hopperId != "") {
            saveHopperConfig(hopperId, settingsMap)
        }
        else {
            // With no "hopper_id" extra, the session hopper is used. If that is null too, the
            // update is sent with "" as the id.
            saveHopperConfig(HopperSession.instance.hopper?.id ?: "", settingsMap)
        }
    }

    private fun buildSettingItems(): ArrayList<TitleValueItem> {

        items.clear()

        // Turns the stored unit key into its label, e.g. "hours" gives "Hour(s)". Any other value,
        // including "", is shown unchanged.
        val stopLossTimeOutUnitValue = mapOf("minutes" to "Minute(s)", "hours" to "Hour(s)", "days" to "Day(s)")[stopLossTimeoutUnit] ?: stopLossTimeoutUnit

        items . add (TitleValueItem(getString(R.string.stop_loss), stopLoss, 3))
        items . add (TitleValueItem(getString(R.string.stop_loss_perc), stopLossPercentage, 2))
        items . add (TitleValueItem(stopLossTimeOutUnitValue, stopLossTimeoutCount, 4))

        return items
    }

    fun setupRecyclerView() {
        recyclerView = findViewById<RecyclerView>(R.id.prideNexStopLossRecyclerView)

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = StopLossAdapter(this, buildSettingItems())
    }

    fun bindClickListeners() {
        findViewById<ConstraintLayout>(R.id.prideNexStopLossBackButton).setOnClickListener { finish() }
        findViewById<TextView>(R.id.prideNexStopLossSaveButton).setOnClickListener { saveSettings() }
    }

    fun readHopperIdExtra() {
        hopperId = intent.getStringExtra("hopper_id") ?: ""
    }

    fun updateSetting(type: String, value: String) {

        var localValue = value

        // A leading separator gets a zero, so ".5" becomes "0.5" and ",5" becomes "0,5". An empty
        // value has no first char and is kept as is.
        if (localValue.firstOrNull() == '.' || localValue.firstOrNull() == ',') {
            localValue = "0$localValue"
        }

        // Unknown types change nothing, but the list is still rebuilt. "stop_loss_timeout_unit"
        // fills the field that saveSettings sends as "stop_loss_timeout_val".
        when (type) {
            "stop_loss" -> stopLoss = localValue
            "stop_loss_percentage" -> stopLossPercentage = localValue
            "stop_loss_timeout_count" -> stopLossTimeoutCount = localValue
            "stop_loss_timeout_unit" -> stopLossTimeoutUnit = localValue
        }

        // A new adapter is built on each change. buildSettingItems returns the same items list
        // each time, cleared and refilled.
        val adapter = StopLossAdapter(this, buildSettingItems())

        recyclerView.swapAdapter(adapter, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.positions_edit_hopper_stop_loss_activity)

        // bind on click listeners when the view is created
        bindClickListeners()

        readHopperIdExtra()
        // Values are loaded from HopperConfigStore once, so edits not yet saved survive a stop
        // and start.
        loadSettings()
    }

    override fun onStart() {

        super.onStart()

        setupRecyclerView()
    }
}
