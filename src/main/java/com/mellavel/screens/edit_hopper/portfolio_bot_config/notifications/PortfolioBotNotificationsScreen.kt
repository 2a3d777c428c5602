/*
 * Shows a hopper's notification switches in a list and saves them through
 * NotificationSettingsViewModel. onCreate binds the views, builds the adapter, registers the
 * observers and click listeners, passes the "hopper_id" extra to the view model, and then asks it
 * to load settings. Each LiveData drives one part of the screen: items refill the adapter, loading
 * toggles the loader and the save button, updated shows a success dialog, and error shows an error
 * dialog.
 */
package com.mellavel.screens.edit_hopper.portfolio_bot_config.notifications

import alert.AlertDialogManager
import android.os.Bundle
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.LoaderManager
import dialog.DialogType
import com.mellavel.BaseActivity
import com.mellavel.R
import edithopper.notifications.NotificationSwitchAdapter
import settings.notifications.NotificationSettingsViewModel

class PortfolioBotNotificationsScreen : BaseActivity() {

    private lateinit var backButton: ConstraintLayout
    private lateinit var saveButton: TextView
    private lateinit var recycler: RecyclerView
    private lateinit var adapter: NotificationSwitchAdapter

    private val viewModel: NotificationSettingsViewModel by viewModels()

    private fun bindViews() {
        backButton = findViewById(R.id.portfolioRenroTroBackButton)
        saveButton = findViewById(R.id.portfolioRenroTroSaveButton)
        recycler = findViewById(R.id.portfolioRenroTroRecyclerView)
    }

    private fun setupRecycler() {
        // The adapter starts with an empty list and is given the same view model instance that
        // this screen observes.
        adapter = NotificationSwitchAdapter(this, ArrayList(), viewModel)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
    }

    private fun setupListeners() {
        backButton.setOnClickListener { finish() }
        saveButton.setOnClickListener { viewModel.saveSettings() }
    }

    private fun observeViewModel() {
        viewModel.items.observe(this) { list -> adapter.updateItems(list!!) }
        viewModel.loading.observe(this) { loading ->
            if (loading!!) LoaderManager.getInstance().showLoader(this)
            else LoaderManager.getInstance().dismissLoader()
            // Save is disabled only while loading is true, so it can't be tapped again during a
            // request.
            saveButton.isEnabled = !loading
        }
        // Only a true value shows the dialog, and dismissing it closes the screen.
        viewModel.updated.observe(this) { success ->
            if (success!!) {
                AlertDialogManager.getInstance().show(
                    DialogType.SUCCESS, this,
                    getString(R.string.success), getString(R.string.saved_success), getString(R.string.ok)
                ) { finish() }
            }
        }
        // Null messages are ignored, and the error dialog's callback does nothing.
        viewModel.error.observe(this) { message ->
            if (message != null) {
                AlertDialogManager.getInstance().show(
                    DialogType.ERROR, this,
                    getString(R.string.error), message, getString(R.string.ok)
                ) { }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_portfolio_bot_notifications_screen)
        bindViews()
        // setupRecycler must run before observeViewModel, because the items observer calls the
        // lateinit adapter.
        setupRecycler()
        observeViewModel()
        setupListeners()

        val hid = intent.getStringExtra("hopper_id")
        // Without the extra, hopperId keeps whatever value the view model already holds.
        if (hid != null) viewModel.hopperId = hid

        // Both calls come after hopperId is assigned.
        viewModel.fetchPrefs()
        viewModel.applyCachedSettings()
    }
}
