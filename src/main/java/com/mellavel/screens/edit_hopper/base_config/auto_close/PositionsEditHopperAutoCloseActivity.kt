package com.mellavel.screens.edit_hopper.base_config.auto_close

import android.os.Bundle
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.positions.edit.PositionsEditAdapter
import alert.AlertDialogManager
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import config.HopperConfigStore
import app.analytics.HopperSession
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import dialog.DialogType
import app.onboarding.model.TitleValueItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.auth.LoaderManager
import unnamed.PelmelixHopper
import unnamed.HopperConfig

class PositionsEditHopperAutoCloseActivity : BaseActivity() {

    lateinit var recycler: RecyclerView

    var items = ArrayList<TitleValueItem>()

    /**
     * An empty hopperId means no id came with the intent, and save() then targets the current
     * session hopper.
     */
    var autoClosePositions = ""
    var autoCloseTime = ""
    var hopperId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.positions_edit_hopper_auto_close_activity)

        setupClickListeners()

        readHopperId()
        // Settings are loaded from HopperConfigStore once, so unsaved edits survive a stop and
        // start; setupRecycler in onStart shows the loaded values.
        loadSettings()
    }

    override fun onStart() {
        super.onStart()

        setupRecycler()
    }

    fun save() {
        val settings: MutableMap<String, String> = mutableMapOf()
        settings["auto_close_positions"] = autoClosePositions
        settings["auto_close_positions_time"] = autoCloseTime

        if (hopperId != "") {
            updateHopperConfig(hopperId, settings)
            return
        }

        // No hopper id was passed in, fall back to the current hopper
        val hopper = HopperSession.accessor.instance.hopper

        // If there is no current hopper either, the update is sent with an empty id.
        updateHopperConfig(hopper?.id ?: "", settings)
    }

    private fun updateHopperConfig(hopperId: String, settings: Map<String, Any>) {
        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {

            PelmelixHopper.updateConfig(hopperId, settings) { config: HopperConfig?, error: HopperAPIError? ->
                LoaderManager.getInstance().dismissLoader()
                error?.let { apiError ->
                    FirebaseCrashlytics.getInstance().log(apiError.errMessage ?: "")
                    AlertDialogManager.getInstance().show(
                        DialogType.ERROR,
                        this@PositionsEditHopperAutoCloseActivity,
                        apiError.errMessage ?: "",
                        getString(R.string.close),
                        getString(R.string.close)) { _ -> }
                    System.out.print(apiError)
                    // Returns here so an error never also shows the success dialog.
                    return@updateConfig
                }
                // The success dialog is shown on the main thread, and the screen closes only when
                // the dialog's callback runs.
                CoroutineScope(Dispatchers.Main).launch {
                    AlertDialogManager.getInstance().show(
                        DialogType.SUCCESS,
                        this@PositionsEditHopperAutoCloseActivity,
                        this@PositionsEditHopperAutoCloseActivity.getString(R.string.successfully_updated),
                        getString(R.string.ok),
                        getString(R.string.close)) {
                        this@PositionsEditHopperAutoCloseActivity.finish()
                    }
                }
            }
        }
    }

    private fun buildItems(): ArrayList<TitleValueItem> {
        // The same items list is cleared and refilled on each call, so an adapter built earlier
        // shares it.
        items.clear()
        items.add(TitleValueItem(getString(R.string.auto_close), autoClosePositions, PositionsEditAdapter.TYPE_SWITCH))
        items.add(TitleValueItem(getString(R.string.close_after_x), autoCloseTime, PositionsEditAdapter.TYPE_REGULAR))
        return items
    }

    fun loadSettings() {
        // A missing auto-close flag defaults to "0" and a missing time to empty. A stored value
        // that is not a String makes the cast throw.
        autoClosePositions = (HopperConfigStore.instance.settings["auto_close_positions"] as String?) ?: "0"
        autoCloseTime = (HopperConfigStore.instance.settings["auto_close_positions_time"] as String?) ?: ""
    }

    fun readHopperId() {
        intent.getStringExtra("hopper_id")?.let { id ->
            hopperId = id
        } ?: run {
            hopperId = ""
        }
    }

    fun setupClickListeners() {
        findViewById<ConstraintLayout>(R.id.prideNexAutoCloseBackButton).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.prideNexAutoCloseSaveButton).setOnClickListener {
            save()
        }
    }

    /**
     * Unknown types change nothing but still rebuild the list.
     */
    fun updateSetting(type: String, value: String) {
        if (type == "auto_close_positions") {
            autoClosePositions = value
        } else if (type == "auto_close_positions_time") {
            autoCloseTime = value
        }
        refreshAdapter()
    }

    fun setupRecycler() {
        recycler = findViewById(R.id.prideNexAutoCloseRecyclerView)
        recycler.layoutManager = LinearLayoutManager(this)
        refreshAdapter()
    }

    fun refreshAdapter() {
        // A new adapter is built on every change instead of notifying the old one.
        var adapter = PositionsEditAdapter(this, buildItems())
        recycler.swapAdapter(adapter, false)
    }
}
