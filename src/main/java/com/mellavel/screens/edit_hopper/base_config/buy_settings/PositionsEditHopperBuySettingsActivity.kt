package com.mellavel.screens.edit_hopper.base_config.buy_settings

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import alert.AlertDialogManager
import app.auth.LoaderManager
import dialog.DialogType
import app.hopper.positions.HopperEditAdapter
import app.onboarding.model.TitleValueItem
import app.settings.ConfigViewModel
import com.mellavel.BaseActivity
import com.mellavel.R

/**
 * Edits a hopper's buy settings through ConfigViewModel; rows are reloaded each time the screen
 * starts.
 */
class PositionsEditHopperBuySettingsActivity : BaseActivity() {

    private val viewModel: ConfigViewModel by viewModels()
    private lateinit var recycler: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_positions_edit_hopper_buy_settings)
        bindViews()
        // Must run before onStart triggers refresh, so the view model already holds the hopper id.
        loadHopperId()

        recycler = findViewById(R.id.prideNexBuySettingsRecyclerView)
        recycler.layoutManager = LinearLayoutManager(this)
        // Without an animator, rows replaced by updateItems are redrawn in place with no change
        // animation.
        recycler.itemAnimator = null

        // Starts empty; rows arrive from the rows observer or the attach listener.
        val adapter = HopperEditAdapter(this, arrayListOf(), viewModel)
        recycler.adapter = adapter

        // Re-push the current rows when the list is attached to the window
        recycler.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                viewModel.rows.value?.let { adapter.updateItems(it) }
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })

        // These observers only deliver while the activity is started, and the latest value is
        // redelivered on each start.
        viewModel.rows.observe(this) { onItemsChanged(adapter, it) }
        viewModel.loading.observe(this) { onLoadingChanged(it) }
        viewModel.saveDone.observe(this) { onSaveResult(it) }
        viewModel.errorMessage.observe(this) { onErrorMessage(it) }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, not just creation, so returning to this screen reloads the rows.
        viewModel.loadConfig()
    }

    // region UI Updates

    private fun onItemsChanged(adapter: HopperEditAdapter, items: ArrayList<TitleValueItem>) {
        // Rows can still arrive while the activity is closing; the adapter is left alone then.
        if (isFinishing || isDestroyed) {
            return
        }
        adapter.updateItems(items)
    }

    private fun onLoadingChanged(isLoading: Boolean) {
        if (isLoading) {
            LoaderManager.getInstance().showLoader(this)
        } else {
            LoaderManager.getInstance().dismissLoader()
        }
    }

    private fun onSaveResult(success: Boolean) {
        // A false result is ignored here; failures reach the user through the error observer.
        if (success) {
            AlertDialogManager.getInstance().show(
                DialogType.SUCCESS, this,
                getString(R.string.successfully_updated),
                getString(R.string.ok),
                getString(R.string.close)
            ) { finish() }
        }
    }

    private fun onErrorMessage(message: String?) {
        // Null means there is no error to show.
        if (message != null) {
            AlertDialogManager.getInstance().show(
                DialogType.ERROR, this,
                message,
                getString(R.string.close),
                getString(R.string.close)
            ) {}
        }
    }

    // endregion

    // region Clicks

    fun onBackClick(v: View) {
        finish()
    }

    fun onSaveClick(v: View) {
        viewModel.submitConfig()
    }

    // endregion

    // region Methods

    private fun loadHopperId() {
        val hopperId: String? = intent.getStringExtra("hopper_id")
        // A missing extra becomes an empty id rather than null.
        viewModel.hopperId = hopperId ?: ""
    }

    // endregion

    // region Setup

    private fun bindViews() {
        val backButton: ConstraintLayout = findViewById(R.id.prideNexBuySettingsBackButton)
        backButton.setOnClickListener {
            onBackClick(it)
        }

        val saveButton: TextView = findViewById(R.id.prideNexBuySettingsSaveButton)
        saveButton.setOnClickListener {
            onSaveClick(it)
        }
    }

    // endregion
}
