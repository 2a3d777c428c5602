/*
 * Shows a portfolio bot's buy settings as an editable list and saves them through a
 * HopperSettingsViewModel. The hopper id is read from the intent into the view model, and the same
 * view model is handed to OrderEditAdapter. The screen then reacts to four LiveData streams:
 * items, loading state, save result and error text. Settings are restored on every start. Saving
 * starts from the save button, and its outcome comes back through the observers.
 */
package com.mellavel.screens.edit_hopper.portfolio_bot_config.buy_settings

import android.os.Bundle
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import alert.AlertDialogManager
import app.auth.LoaderManager
import app.hopper.config.HopperSettingsViewModel
import app.ui.positionedit.OrderEditAdapter
import dialog.DialogType
import com.mellavel.BaseActivity
import com.mellavel.R

class PortfolioBotBuySettingsScreen : BaseActivity() {

    /**
     * Created lazily by viewModels() and passed to the adapter, so list rows and this screen act
     * on one instance.
     */
    val viewModel: HopperSettingsViewModel by viewModels()
    lateinit var recycler: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_portfolio_bot_buy_settings_screen)

        setupButtons()
        // Runs in onCreate, before onStart, so the id is already on the view model when
        // restoreSettings is first called.
        loadHopperId()

        recycler = findViewById(R.id.portfolioBotBuySettingsRecyclerView)
        recycler.layoutManager = LinearLayoutManager(this)
        val adapter = OrderEditAdapter(this, arrayListOf(), viewModel)
        recycler.adapter = adapter

        // These observers are bound to the activity's lifecycle and deliver values only while it
        // is at least started.
        viewModel.items.observe(this) { adapter.updateItems(it!!) }
        viewModel.isLoading.observe(this) { handleLoading(it!!) }
        viewModel.saveSuccess.observe(this) { showSaveSuccess(it!!) }
        viewModel.error.observe(this) { showError(it) }
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the screen returns to the foreground, not only on creation, so coming
        // back from another screen restores the settings again.
        viewModel.restoreSettings()
    }

    // MARK: -Set buttons action
    private fun setupButtons() {
        val backButton: ConstraintLayout = findViewById(R.id.portfolioBotBuySettingsBackButton)
        backButton.setOnClickListener { onBackClicked() }
        val saveButton: TextView = findViewById(R.id.portfolioBotBuySettingsSaveButton)
        saveButton.setOnClickListener { onSaveClicked() }
    }

    // MARK: -Button Listeners
    private fun onBackClicked() {
        finish()
    }

    private fun onSaveClicked() {
        viewModel.submitConfig()
    }

    // MARK: -Load hopper ID from intent
    private fun loadHopperId() {
        // A missing extra leaves the id as an empty string rather than null.
        val id = intent.getStringExtra("hopper_id") ?: ""
        viewModel.hopperId = id
    }

    // MARK: -Show/hide loader
    private fun handleLoading(isLoading: Boolean) {
        if (isLoading) LoaderManager.getInstance().showLoader(this)
        else LoaderManager.getInstance().dismissLoader()
    }

    // MARK: -Show success alert and navigate back
    private fun showSaveSuccess(success: Boolean) {
        // A false result shows nothing. A true one shows a success dialog whose callback ignores
        // its argument and finishes the activity.
        if (success) {
            AlertDialogManager.getInstance()
                .show(
                    DialogType.SUCCESS, this,
                    getString(R.string.successfully_updated),
                    getString(R.string.ok), getString(R.string.close)
                ) { _ -> finish() }
        }
    }

    // MARK: -Show error alert
    private fun showError(message: String?) {
        // A null message is skipped, so a null value on the error stream shows no dialog.
        message?.let {
            AlertDialogManager.getInstance()
                .show(
                    DialogType.ERROR, this, it,
                    getString(R.string.close), getString(R.string.close)
                ) { _ -> }
        }
    }
}
