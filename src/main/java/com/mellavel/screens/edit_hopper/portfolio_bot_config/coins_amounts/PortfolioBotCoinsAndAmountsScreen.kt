/*
 * Shows a hopper's portfolio positions in a list, lets the user edit them and saves them through
 * PortfolioViewModel. onCreate binds the views, builds the adapter around the shared view model
 * and subscribes to its observed values before reading the hopper id and loading the config.
 * Loading, save and error updates then drive the loader, the save button and the dialogs. Save
 * runs only after a local check on the percentage total. The two open methods pass the same hopper
 * id on to related settings screens.
 */
package com.mellavel.screens.edit_hopper.portfolio_bot_config.coins_amounts

import app.edithopper.portfolio.PortfolioPositionsAdapter
import alert.AlertDialogManager
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.LoaderManager
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.coins_and_amounts.allowed_coins.activity.EditHopperCoinsAndAmountsAllowedCoinsActivity
import com.mellavel.screens.edit_hopper.base_config.coins_and_amounts.base_currency.activity.EditHopperCoinsAndAmountsBaseCurrencyActivity
import dialog.DialogType
import app.portfolio.PortfolioViewModel

class PortfolioBotCoinsAndAmountsScreen : BaseActivity() {

    lateinit var backButton: ConstraintLayout
    lateinit var saveButton: TextView
    lateinit var recycler: RecyclerView
    lateinit var adapter: PortfolioPositionsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_portfolio_bot_coins_and_amounts_screen)

        // Order matters: the views must be bound before setupRecycler uses the recycler, and the
        // adapter must exist before any observer calls adapter.setItems.
        bindViews()
        setupRecycler()
        observeViewModel()
        setupClickListeners()

        val id = intent.getStringExtra("hopper_id")
        // If the extra is missing, hopperId keeps whatever value the view model already holds.
        if (id != null) viewModel.hopperId = id
        viewModel.loadConfig()
    }

    override fun onResume() {
        super.onResume()
        // Also runs on the first start, so the config loads twice then: once from onCreate and
        // once here.
        viewModel.loadConfig()
    }

    /**
     * The delegate is lazy, so the view model is created on first access in setupRecycler and
     * belongs to this activity.
     */
    val viewModel by viewModels<PortfolioViewModel>()

    fun bindViews() {
        backButton = findViewById(R.id.portfolioBotCoinsAndAmountsBackButton)
        saveButton = findViewById(R.id.portfolioBotCoinsAndAmountsSaveButton)
        recycler = findViewById(R.id.portfolioBotCoinsAndAmountsRecyclerView)
    }

    private fun setupRecycler() {
        // The adapter starts empty and gets filled when items emits. It holds the view model too,
        // so edits can reach the same state that validateAndSave reads.
        adapter = PortfolioPositionsAdapter(this, arrayListOf(), viewModel)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
    }

    private fun observeViewModel() {
        viewModel.items.observe(this) { adapter.setItems(it) }
        viewModel.loading.observe(this) { isLoading ->
            if (isLoading) LoaderManager.getInstance().showLoader(this) else LoaderManager.getInstance().dismissLoader()
            // Save stays disabled while a load or save is running.
            saveButton.isEnabled = !isLoading
        }
        viewModel.saved.observe(this) { saved ->
            if (saved) {
                AlertDialogManager.getInstance().show(
                    DialogType.SUCCESS, this,
                    getString(R.string.success), getString(R.string.saved_success),
                    getString(R.string.ok)
                ) { finish() }
            }
        }
        viewModel.errorMessage.observe(this) { msg ->
            msg?.let {
                AlertDialogManager.getInstance().show(
                    DialogType.ERROR, this,
                    getString(R.string.error), it, getString(R.string.ok)
                ) {}
            }
        }
    }

    private fun setupClickListeners() {
        backButton.setOnClickListener { finish() }
        saveButton.setOnClickListener { validateAndSave() }
    }

    // Allocations may not add up to more than 100 percent before saving
    fun validateAndSave() {
        // Values that don't parse as numbers, including empty ones, count as 0. For example, "40",
        // "70" and "abc" sum to 110, which is rejected, while "60" and "40" sum to exactly 100,
        // which passes.
        val total = viewModel.portfolio.values.sumOf { it.toDoubleOrNull() ?: 0.0 }
        if (total > 100.0) {
            AlertDialogManager.getInstance().show(
                DialogType.ERROR, this, "Percentage can't be >100%", "Ok", "Ok"
            ) { }
            return
        }
        viewModel.saveConfig()
    }

    fun openAllowedCoinsScreen() {
        val intent = Intent(this, EditHopperCoinsAndAmountsAllowedCoinsActivity::class.java)
        // REORDER_TO_FRONT brings an existing instance of that screen forward instead of stacking
        // a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        // Passes the hopper id so the target screen edits the same hopper.
        intent.putExtra("hopper_id", viewModel.hopperId)
        startActivity(intent)
    }

    /**
     * Works like openAllowedCoinsScreen but targets the base-currency screen.
     */
    fun openBaseCurrencyScreen() {
        val intent = Intent(this, EditHopperCoinsAndAmountsBaseCurrencyActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent.putExtra("hopper_id", viewModel.hopperId)
        startActivity(intent)
    }
}
