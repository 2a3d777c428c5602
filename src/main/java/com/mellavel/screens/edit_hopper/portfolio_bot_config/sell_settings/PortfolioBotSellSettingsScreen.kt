/*
 * Shows one hopper's sell settings in a vertical list and lets the user save them. onCreate binds
 * the views, builds the list, registers observers and sets click handlers before it reads the
 * "hopper_id" extra and starts the load, so the first loading and item updates already have
 * observers. The adapter gets the same view model instance as the screen. While loading, a loader
 * shows and saving is disabled. A successful save shows a dialog whose button closes the screen,
 * and an error shows a dialog that leaves it open.
 */
package com.mellavel.screens.edit_hopper.portfolio_bot_config.sell_settings

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import alert.AlertDialogManager
import app.auth.LoaderManager
import app.settings.viewmodel.OrderSettingsViewModel
import app.sellsettings.SellSettingsAdapter
import dialog.DialogType
import com.mellavel.BaseActivity
import com.mellavel.R

/**
 * Hopper Edit > Sell Settings screen (portfolio bot variant).
 */
class PortfolioBotSellSettingsScreen : BaseActivity() {

    private lateinit var backButton: ConstraintLayout
    private lateinit var saveButton: TextView
    private lateinit var recycler: RecyclerView

    private lateinit var adapter: SellSettingsAdapter
    private val viewModel: OrderSettingsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_portfolio_bot_sell_settings_screen)
        bindViews()
        setupRecyclerView()
        observeViewModel()
        setClickListeners()
        val hopperId = intent.getStringExtra("hopper_id")
        // If the extra is missing, the view model keeps whatever hopperId it already holds, and
        // loadSettings still runs.
        if (hopperId != null) viewModel.hopperId = hopperId
        viewModel.loadSettings()
    }

    private fun bindViews() {
        backButton = findViewById(R.id.portfolioBotVelvoNexBackButton)
        saveButton = findViewById(R.id.portfolioBotVelvoNexSaveButton)
        recycler = findViewById(R.id.portfolioBotVelvoNexRecyclerView)
    }

    private fun setupRecyclerView() {
        // The list starts empty and is filled only when itemsLiveData emits and updateItems is
        // called.
        adapter = SellSettingsAdapter(this, ArrayList(), viewModel)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
    }

    private fun observeViewModel() {
        viewModel.itemsLiveData.observe(this) { items ->
            adapter.updateItems(items)
        }
        viewModel.loadingLiveData.observe(this) { isLoading ->
            if (isLoading) LoaderManager.getInstance().showLoader(this)
            else LoaderManager.getInstance().dismissLoader()
            // Saving stays off for as long as loadingLiveData reports true.
            saveButton.isEnabled = !isLoading
        }
        // A false value does nothing, and only true shows the dialog.
        viewModel.saveSuccessLiveData.observe(this) { success ->
            if (success) AlertDialogManager.getInstance().showDialog(DialogType.SUCCESS, this,
                getString(R.string.success), getString(R.string.saved_success), getString(R.string.ok)) { _ -> finish() }
        }
        // A null error is ignored.
        viewModel.errorLiveData.observe(this) { error ->
            if (error != null) AlertDialogManager.getInstance().showDialog(DialogType.ERROR, this,
                getString(R.string.error), error, getString(R.string.ok)) { _ -> }
        }
    }

    private fun setClickListeners() {
        backButton.setOnClickListener { onBackClicked(it) }
        saveButton.setOnClickListener { onSaveClicked(it) }
    }

    private fun onBackClicked(view: View) { finish() }
    private fun onSaveClicked(view: View) { viewModel.saveConfig() }
}
