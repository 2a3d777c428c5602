package com.mellavel.screens.edit_hopper.base_config.sell_settings

import screens.sell_settings.adapter.SellSettingsAdapter
import alert.AlertDialogManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import config.HopperConfigStore
import dialog.DialogType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.auth.LoaderManager
import app.onboarding.model.TitleValueItem
import app.analytics.HopperSession
import unnamed.PelmelixHopper

class PositionsEditHopperSellSettingsActivity : BaseActivity() {

    lateinit var recycler: RecyclerView
    var items: ArrayList<TitleValueItem> = ArrayList()
    var setPercentage: String = ""
    var sellOrderType: String = ""
    var maxOpenTime: String = ""
    var askPercentage: String = ""
    var askPercentageType: String = ""
    var hopperId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.positions_edit_hopper_sell_settings_activity)
        setupButtons()
        loadHopperId()
        // The fields are filled from the stored config once, so edits made with updateSetting
        // that were not saved survive a stop and start.
        loadSettings()
    }

    override fun onStart() {
        super.onStart()
        initRecyclerView()
    }

    fun onBackClick(view: View) {
        finish()
    }

    fun onSaveClick(view: View) {
        submitSettings()
    }

    private fun saveSettings(hopperId: String, options: Map<String, Any>) {
        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.updateConfig(hopperId, options) { updateHopperResponse, apiError ->
                LoaderManager.getInstance().dismissLoader()
                if (apiError != null) {
                    print(apiError)
                    FirebaseCrashlytics.getInstance().log(apiError.errMessage ?: "")
                    AlertDialogManager.getInstance().show(
                        DialogType.ERROR,
                        this@PositionsEditHopperSellSettingsActivity,
                        apiError.errMessage ?: "",
                        getString(R.string.ok),
                        getString(R.string.ok)
                    ) {}
                    return@updateConfig
                }
                // The success dialog is shown on the main thread because this callback runs off
                // it.
                CoroutineScope(Dispatchers.Main).launch {
                    CoroutineScope(Dispatchers.Main).launch {
                        AlertDialogManager.getInstance().show(
                            DialogType.SUCCESS,
                            this@PositionsEditHopperSellSettingsActivity,
                            getString(R.string.successfully_updated),
                            getString(R.string.ok),
                            getString(R.string.ok)
                        ) {
                            // The screen closes only after the success dialog is confirmed. After
                            // an error it stays open.
                            finish()
                        }
                    }
                }
            }
        }
    }

    private fun buildItems(): ArrayList<TitleValueItem> {
        // The same list instance is cleared and refilled, so every adapter built by refreshAdapter
        // shares it.
        items.clear()
        items.add(TitleValueItem(getString(R.string.take_profit_at), setPercentage, SellSettingsAdapter.TYPE_REGULAR))
        items.add(TitleValueItem(getString(R.string.order_type), sellOrderType, SellSettingsAdapter.TYPE_REGULAR))
        items.add(TitleValueItem(getString(R.string.max_open_time_sell), maxOpenTime, SellSettingsAdapter.TYPE_REGULAR))

        // The two ask rows appear only when the order type is exactly "limit". All five keys are
        // still submitted whatever the order type.
        if (sellOrderType == "limit") {
            items.add(TitleValueItem(getString(R.string.percentage_ask), askPercentage, SellSettingsAdapter.TYPE_REGULAR))
            items.add(
                TitleValueItem(
                    getString(R.string.percentage_ask_type),
                    askPercentageType,
                    SellSettingsAdapter.TYPE_REGULAR
                )
            )
        }

        return items
    }

    fun initRecyclerView() {
        recycler =
            findViewById<RecyclerView>(R.id.prideNexVelvoNexRecyclerView)
        val linearLayoutManager = LinearLayoutManager(this)
        recycler.layoutManager = linearLayoutManager
        refreshAdapter()
    }

    fun refreshAdapter() {
        val adapter =
            SellSettingsAdapter(
                this,
                buildItems()
            )
        // Passing false lets the new adapter rebind the existing views instead of removing and
        // recycling them first.
        recycler.swapAdapter(adapter, false)
    }

    fun submitSettings() {
        var options = mutableMapOf<String, Any>()
        options["set_percentage"] = setPercentage
        options["sell_order_type"] = sellOrderType
        options["max_open_time"] = maxOpenTime
        options["ask_percentage"] = askPercentage
        options["ask_percentage_type"] = askPercentageType

        // The id comes from the intent extra first, then from the session's hopper. If neither
        // exists, the save is still sent with an empty id.
        if (hopperId != "") {
            saveSettings(hopperId, options)
        } else {
            val hopperId = HopperSession.getInstance().hopper?.id
            if (hopperId != null) {
                saveSettings(hopperId, options)
            } else {
                saveSettings("", options)
            }
        }
    }


    fun loadSettings() {
        // A missing or null entry becomes an empty string. A non-null entry that is not a String
        // makes the cast throw.
        setPercentage = HopperConfigStore.getInstance().getBaseSettings()["set_percentage"] as String? ?: ""
        sellOrderType = HopperConfigStore.getInstance().getBaseSettings()["sell_order_type"] as String? ?: ""
        maxOpenTime = HopperConfigStore.getInstance().getBaseSettings()["max_open_time"] as String? ?: ""
        askPercentage = HopperConfigStore.getInstance().getBaseSettings()["ask_percentage"] as String? ?: ""
        askPercentageType = HopperConfigStore.getInstance().getBaseSettings()["ask_percentage_type"] as String? ?: ""
    }

    fun loadHopperId() {
        // A missing extra leaves an empty string, which submitSettings treats as no id.
        hopperId = intent.getStringExtra("hopper_id") ?: ""
    }

    fun setupButtons() {
        findViewById<ConstraintLayout>(R.id.prideNexVelvoNexBackButton)
            .setOnClickListener {
                onBackClick(it)
            }
        findViewById<TextView>(R.id.prideNexVelvoNexSaveButton)
            .setOnClickListener {
                onSaveClick(it)
            }
    }

    fun updateSetting(type: String, value: String) {
        // The value must be non-empty, because first() throws on an empty string. A value such as
        // ".5" or ",5" becomes "0.5" or "0,5".
        var _value = value
        // A value starting with a decimal separator gets a leading zero
        if (_value.first() == '.' || _value.first() == ',') {
            _value = "0" + _value
        }
        when (type) {
            "set_percentage" -> setPercentage = _value
            "sell_order_type" -> sellOrderType = _value
            "max_open_time" -> maxOpenTime = _value
            "ask_percentage" -> askPercentage = _value
            "ask_percentage_type" -> askPercentageType = _value
        }
        // Rebuilding the adapter makes the ask rows appear or disappear when the order type
        // changes.
        refreshAdapter()
    }
}
