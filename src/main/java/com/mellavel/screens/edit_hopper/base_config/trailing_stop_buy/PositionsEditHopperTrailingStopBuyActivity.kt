package com.mellavel.screens.edit_hopper.base_config.trailing_stop_buy

import edithopper.trailingstop.TrailingStopBuyAdapter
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
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import dialog.DialogType
import app.onboarding.model.TitleValueItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.auth.LoaderManager
import app.analytics.HopperSession
import unnamed.PelmelixHopper
import unnamed.HopperConfig

class PositionsEditHopperTrailingStopBuyActivity : BaseActivity() {
    lateinit var recycler: RecyclerView
    var items: ArrayList<TitleValueItem> = ArrayList<TitleValueItem>()

    var trailingBuy = ""
    var trailingBuyPercentage = ""

    var hopperId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.positions_edit_hopper_trailing_stop_buy_activity)

        setupListeners()
        loadHopperId()
        // Values are loaded from the store once, so unsaved edits survive a stop and start.
        loadTrailingValues()
    }

    override fun onStart() {
        super.onStart()

        // The recycler is rebuilt on every start from the values held by the screen.
        setupRecycler()
    }

    private fun onBackClick(activity: PositionsEditHopperTrailingStopBuyActivity, view: View) {
        activity.finish()
    }

    private fun onSaveClick(activity: PositionsEditHopperTrailingStopBuyActivity, view: View) {
        activity.saveTrailingStopBuy()
    }

    fun updateValue(key: String, value: String) {
        var keyValue: String = value
        // A leading separator gets a zero, e.g. ".5" becomes "0.5" and ",5" becomes "0,5". Empty
        // input is kept as is.
        if (keyValue.isNotEmpty() && (keyValue.first() == '.' || keyValue.first() == ',')) {
            keyValue = "0$keyValue"
        }

        if (key == "trailing_buy") {
            trailingBuy = keyValue
        } else if (key == "trailing_buy_percentage") {
            trailingBuyPercentage = keyValue
        }

        // Unknown keys change no field but still rebuild the list. Requires setupRecycler to have
        // run, since recycler is lateinit.
        val t = TrailingStopBuyAdapter(this, buildItems())

        recycler.swapAdapter(t, false)
    }

    fun loadTrailingValues() {
        // A missing trailing_buy defaults to "0" and a missing percentage to "", which save then
        // leaves out. A non-string stored value makes the cast throw.
        trailingBuy = HopperConfigStore.getStore().getValues()["trailing_buy"] as String? ?: "0"
        trailingBuyPercentage = HopperConfigStore.getStore().getValues()["trailing_buy_percentage"] as String? ?: ""
    }

    fun loadHopperId() {
        hopperId = intent.getStringExtra("hopper_id") ?: ""
    }

    fun setupListeners() {
        findViewById<ConstraintLayout>(R.id.prideNexTrailingStopBuyBackButton).setOnClickListener {
            onBackClick(this, it)
        }

        findViewById<TextView>(R.id.prideNexTrailingStopBuySaveButton).setOnClickListener {
            onSaveClick(this, it)
        }
    }

    fun setupRecycler() {
        recycler = findViewById(R.id.prideNexTrailingStopBuyRecyclerView)

        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = TrailingStopBuyAdapter(this, buildItems())
    }

    private fun buildItems(): ArrayList<TitleValueItem> {
        // items is cleared and refilled in place, so every adapter built from it shares this one
        // list.
        items.clear()

        val trailingBuyItem = TitleValueItem(getString(R.string.enabled), trailingBuy, TrailingStopBuyAdapter.TYPE_SWITCH)
        items.add(trailingBuyItem)

        val trailingBuyPercentageItem = TitleValueItem(getString(R.string.trailing_stop_buy_perc), trailingBuyPercentage, TrailingStopBuyAdapter.TYPE_REGULAR)
        items.add(trailingBuyPercentageItem)

        return items
    }

    /*
     * Save
     */
    fun saveTrailingStopBuy() {
        val mTrailingBuyINT = trailingBuy

        val dict: MutableMap<String, Any> = mutableMapOf()
        // trailing_buy is always sent, even as "0"; the percentage only when it is non-empty.
        dict["trailing_buy"] = mTrailingBuyINT

        if (trailingBuyPercentage != "") {
            dict["trailing_buy_percentage"] = trailingBuyPercentage
        }

        // Without a hopper_id extra this falls back to the session hopper, and to an empty id if
        // that is absent too.
        if (hopperId != "") {
            updateHopperConfig(hopperId, dict)
        } else {
            val id = HopperSession.getInstance().getHopper()?.id ?: ""
            updateHopperConfig(id, dict)
        }
    }

    /*
     * Handle API
     */
    private fun updateHopperConfig(hopperId: String, dict: Map<String, Any>) {
        // Shown before the request and dismissed first thing in the callback, on both the error
        // and success paths.
        LoaderManager.getInstance().showLoader(this)

        val activity = this

        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.updateConfig(hopperId, dict) { config: HopperConfig?, error: HopperAPIError? ->
                LoaderManager.getInstance().dismissLoader()

                if (error != null) {
                    print(error)
                    FirebaseCrashlytics.getInstance().log(error?.errMessage ?: "")

                    AlertDialogManager.getInstance().show(
                        DialogType.ERROR,
                        activity,
                        error.errMessage ?: "",
                        getString(R.string.close),
                        getString(R.string.close)
                    ) {}
                } else {
                    // The success dialog is posted to the main thread; the activity finishes only
                    // once it is confirmed.
                    CoroutineScope(Dispatchers.Main).launch {
                        AlertDialogManager.getInstance().show(DialogType.SUCCESS,
                            activity,
                            getString(R.string.successfully_updated),
                            getString(R.string.ok),
                            getString(R.string.ok)) {
                            activity.finish()
                        }
                    }
                }
            }
        }
    }


}
