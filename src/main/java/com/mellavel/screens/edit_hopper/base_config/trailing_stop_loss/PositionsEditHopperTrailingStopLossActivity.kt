package com.mellavel.screens.edit_hopper.base_config.trailing_stop_loss

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import alert.AlertDialogManager
import dialog.DialogType
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.stoploss.TrailingStopLossViewModel
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import positions.editor.PositionsEditHopperAdapter
import unnamed.PelmelixHopper

class PositionsEditHopperTrailingStopLossActivity : BaseActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewModel: TrailingStopLossViewModel
    private lateinit var adapter: PositionsEditHopperAdapter
    private var hopperId = ""

    private fun updateHopperConfig(id: String, settingsToUpdate: Map<String, Any>) {
        // The loader is dismissed in the callback on both the error and the success path.
        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.updateConfig(id, settingsToUpdate, { configDto, exception ->
                LoaderManager.getInstance().dismissLoader()
                if (exception != null) {
                    print(exception)
                    FirebaseCrashlytics.getInstance().log(exception.errMessage ?: "")
                    AlertDialogManager.getInstance().show(DialogType.ERROR,
                            this@PositionsEditHopperTrailingStopLossActivity,
                            exception.errMessage ?: "",
                            getString(R.string.close),
                            getString(R.string.close)) { }
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        // The activity finishes only after the success dialog's button is pressed.
                        AlertDialogManager.getInstance().show(DialogType.SUCCESS, this@PositionsEditHopperTrailingStopLossActivity,
                                getString(R.string.successfully_updated), getString(R.string.ok), getString(R.string.ok)) {
                            finish()
                        }
                    }
                }
            })
        }
    }

    private fun saveConfig() {
        // Pending edits are flushed into the view model first, so a value still being typed is
        // included in the settings map built next.
        adapter.commitEditedTimeout()
        val settingsToUpdate = viewModel.buildSettingsMap()
        // An id passed in the intent wins over the session's current hopper. If neither gives an
        // id, saving does nothing and no loader is shown.
        val hopperIdToUse = if (hopperId.isNotEmpty()) {
            hopperId
        } else {
            HopperSession.getInstance().getHopper()?.id ?: ""
        }
        if (hopperIdToUse.isNotEmpty()) {
            updateHopperConfig(hopperIdToUse, settingsToUpdate)
        }
    }

    private fun loadHopperIdFromIntent() {
        // A missing extra becomes an empty string, which makes saveConfig fall back to the session
        // hopper.
        hopperId = intent.getStringExtra("hopper_id") ?: ""
    }

    private fun bindClickListeners() =
            findViewById<ConstraintLayout>(R.id.prideNexTrailingStopLossBackButton)
                    .setOnClickListener(::onBackClick)
                    .also {
                        findViewById<TextView>(R.id.prideNexTrailingStopLossSaveButton)
                                .setOnClickListener(::onSaveClick)
                    }

    fun onBackClick(view: View) = finish()

    fun onSaveClick(view: View) {
        saveConfig()
    }

    fun setupRecycler() {
        recyclerView = findViewById(R.id.prideNexTrailingStopLossRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)

        adapter = PositionsEditHopperAdapter(this)
        adapter.onValueChangedListener = { key, value ->
            viewModel.saveSetting(key, value)
        }
        recyclerView.adapter = adapter
    }

    fun updateField(key: String, value: String) {
        viewModel.saveSetting(key, value)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.positions_edit_hopper_trailing_stop_loss_activity)
        // The view model must exist before setupRecycler and observeData, because the value
        // listener and the rows observer both use it.
        viewModel = ViewModelProvider(this)[TrailingStopLossViewModel::class.java]
        bindClickListeners()
        loadHopperIdFromIntent()
        setupRecycler()
        observeData()
    }

    fun observeData() {
        // The cast relies on setupRecycler having attached a PositionsEditHopperAdapter before
        // observation starts.
        viewModel.getRows().observe(this) { rows ->
            recyclerView.post {
                (recyclerView.adapter as PositionsEditHopperAdapter).setItems(rows!!)
            }
        }
    }
}
