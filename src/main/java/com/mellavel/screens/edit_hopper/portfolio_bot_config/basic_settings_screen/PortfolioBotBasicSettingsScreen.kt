/*
 * Shows a portfolio bot's rebalance settings as a list and sends edited values back to the server.
 * On each start, fetchData copies the cached settings from HopperConfigStore into the activity's
 * fields. It then fetches config and subscription in the background and refreshes the fields and
 * list once both callbacks have released the shared CallbackGate. updateSetting changes one field
 * from a key and value, rebuilds the rows and swaps in a new adapter. save packs the five fields
 * into a map for PelmelixHopper.updateConfig and shows an error or success dialog.
 */
package com.mellavel.screens.edit_hopper.portfolio_bot_config.basic_settings_screen

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import alert.AlertDialogManager
import dialog.DialogType
import app.analytics.HopperSession
import app.auth.LoaderManager
import unnamed.PelmelixHopper
import config.HopperConfigStore
import app.onboarding.model.TitleValueItem
import app.progress.CallbackGate
import portfolio.settings.adapter.PortfolioBasicSettingsAdapter

import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.basic_settings.hopper_name.PositionsEditHopperName

import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Screen for a portfolio bot's rebalance settings. Values are read from HopperConfigStore and
 * written back through PelmelixHopper.updateConfig.
 */
class PortfolioBotBasicSettingsScreen : BaseActivity() {

    lateinit var titleText: TextView
    lateinit var backButton: ConstraintLayout
    lateinit var recycler: RecyclerView
    lateinit var saveButton: TextView

    /**
     * Held as an Int, parsed with toInt by both loadSettings and updateSetting; the other settings
     * stay strings.
     */
    var rebalanceOnPercentage = 0
    /**
     * These defaults are overwritten by loadSettings at the start of onStart, before any row is
     * built.
     */
    var rebalanceTimeType = "day(s)"
    var rebalanceTimeCount = ""
    var rebalancePercentage = "0"
    /**
     * buildItems clears and refills this same instance instead of creating a new list, and
     * fetchData relies on that when it only calls notifyDataSetChanged.
     */
    var items: ArrayList<TitleValueItem> = arrayListOf()
    /**
     * An empty value means no hopper_id extra was given, so save falls back to the session's
     * current hopper.
     */
    var hopperId = ""

    var rebuyPositions = "rebuy"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_portfolio_bot_basic_settings_screen)
    }

    override fun onStart() {
        super.onStart()
        // fetchData's view work runs in a Dispatchers.Main launch, which is posted rather than run
        // at once, so bindViews below has assigned recycler before it runs. Because onStart runs
        // each time the screen becomes visible, data is refetched and views rebound every time.
        fetchData()
        // fetchData uses the session hopper's id, not this extra, which only affects save.
        readHopperIdFromIntent()
        bindViews()
        setupClickListeners()
        setupRecycler()
    }

    fun readHopperIdFromIntent() {
        hopperId = intent.getStringExtra("hopper_id") ?: ""
    }

    private fun bindViews() {
        titleText = findViewById(R.id.portfolioBotBasicSettingsTitleText)
        backButton = findViewById(R.id.portfolioBotBasicSettingsBackButton)
        saveButton = findViewById(R.id.portfolioBotBasicSettingsSaveButton)
        recycler = findViewById(R.id.portfolioBotBasicSettingsRecyclerView)
    }

    fun setupClickListeners() {
        backButton.setOnClickListener { finish() }
        saveButton.setOnClickListener { save() }
    }

    private fun setupRecycler() {
        val adapter = PortfolioBasicSettingsAdapter(this, buildItems())

        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        adapter.onPositionClick = { position ->
            when(position) {
                // Only the first row, the hopper name, opens another screen; clicks on other rows
                // do nothing here.
                0 -> {
                    val intent = Intent(this, PositionsEditHopperName::class.java)

                    val hopper = HopperSession.accessor.instance.getHopper()

                    intent.putExtra("name", hopper?.name ?: "")

                    // REORDER_TO_FRONT brings an existing PositionsEditHopperName instance forward
                    // instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * The fields are filled from the store as it is at call time. The two requests that follow
     * update the store, and the fields and list are refreshed once both have finished.
     */
    fun fetchData() {
        // Shows the cached values right away, before either request returns.
        loadSettings()

        val group = CallbackGate()

        LoaderManager.getInstance().showLoader(this)

        // The gate is acquired once before each launch, so the scheduled block cannot run until
        // both releases have happened.
        group.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.getConfig(HopperSession.accessor.instance.getHopper()?.id ?: "") { d, e ->
                if (e != null) {
                    print(e)
                    FirebaseCrashlytics.getInstance().log("Get Config Edit Hopper ${e.errMessage}")
                } else {
                    HopperConfigStore.instance.setConfig(d)
                }

                // Released on both the error and success paths, so the loader is dismissed even
                // when a request fails.
                group.release()
            }
        }

        group.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.getSubscription(HopperSession.accessor.instance.getHopper()?.id ?: "") { d, e ->
                if (e != null) {
                    print(e)
                    FirebaseCrashlytics.getInstance().log("Get Subscription Edit Hopper ${e.errMessage}")
                } else {
                    HopperConfigStore.instance.setSubscription(d)
                }

                group.release()
            }
        }

        // Dismiss the loader once both requests have finished
        group.schedule {
            // Moves to the main thread before dismissing the loader and touching the RecyclerView.
            CoroutineScope(Dispatchers.Main).launch {
                LoaderManager.getInstance().dismissLoader()
                loadSettings()
                // The returned list is ignored; the rows are refilled in place in items.
                buildItems()
                recycler.adapter?.notifyDataSetChanged()
            }
        }
    }

    private fun loadSettings() {
        val settings = HopperConfigStore.instance.getSettings()

        // A missing key becomes an empty string before parsing.
        this.rebalanceOnPercentage = (settings["rebalance_on_percentage"] ?: "").toInt()
        this.rebalanceTimeCount = settings["rebalance_time_count"] ?: ""
        this.rebalanceTimeType = settings["rebalance_time_type"] ?: ""
        this.rebalancePercentage = settings["rebalance_percentage"] ?: ""
        this.rebuyPositions = settings["rebuy_positions"] ?: ""
    }

    private fun buildItems(): ArrayList<TitleValueItem> {
        this.items.clear()

        // Maps the stored unit to a row title, for example type "days" with count "3" gives a row
        // titled "Day(s)" showing "3"; any other value, such as the default "day(s)", is shown
        // unchanged.
        val rebalanceTimeTypeLabel = mapOf(
            "minutes" to "Minute(s)",
            "hours" to "Hour(s)",
            "days" to "Day(s)",
        )[rebalanceTimeType] ?: this.rebalanceTimeType

        // Row order matters: onPositionClick treats position 0 as this name row.
        this.items.add(TitleValueItem(getString(R.string.hopper_name), (HopperConfigStore.instance.getConfig()?.name ?: "N/A").toString(), PortfolioBasicSettingsAdapter.TYPE_REGULAR))
        this.items.add(TitleValueItem(rebalanceTimeTypeLabel,  this.rebalanceTimeCount, PortfolioBasicSettingsAdapter.TYPE_DROPDOWN))
        this.items.add(TitleValueItem(getString(R.string.rebalance_on_perc), this.rebalanceOnPercentage.toString(), PortfolioBasicSettingsAdapter.TYPE_SWITCH))
        this.items.add(TitleValueItem(getString(R.string.percentage), this.rebalancePercentage, PortfolioBasicSettingsAdapter.TYPE_REGULAR))
        this.items.add(TitleValueItem(getString(R.string.rebuy_positions), this.rebuyPositions, PortfolioBasicSettingsAdapter.TYPE_REGULAR))

        return this.items
    }

    fun save() {
        // linkedMapOf keeps insertion order, so the keys are sent in this order, with any edits
        // made through updateSetting.
        val payload = linkedMapOf<String, Any>().apply {
            this["rebalance_on_percentage"] = rebalanceOnPercentage
            this["rebalance_time_count"] = rebalanceTimeCount
            this["rebalance_time_type"] = rebalanceTimeType
            this["rebalance_percentage"] = rebalancePercentage
            this["rebuy_positions"] = rebuyPositions
        }

        // An explicit hopper_id extra takes precedence; otherwise the session hopper is used, or
        // an empty id if there is none.
        if (hopperId != "") {
            submitConfig(hopperId, payload)
        } else {
            val currentHopperId = HopperSession.accessor.instance.getHopper()?.id ?: ""
            submitConfig(currentHopperId, payload)
        }
    }

    private fun submitConfig(hopperId: String, payload: Map<String, Any>) {
        LoaderManager.getInstance().showLoader(this)

        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.updateConfig(hopperId, payload) { _, e ->
                LoaderManager.getInstance().dismissLoader()

                if (e != null) {
                    print(e)
                    FirebaseCrashlytics.getInstance().log(e.errMessage ?: "")
                    // The error dialog's callback is empty, so the screen stays open with the
                    // edited values for another attempt.
                    AlertDialogManager.getInstance().show(
                        DialogType.ERROR,
                        this@PortfolioBotBasicSettingsScreen,
                        e.errMessage ?: "",
                        getString(R.string.close),
                        getString(R.string.close)
                    ) { }
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        // Success closes the screen once the user confirms the dialog.
                        AlertDialogManager.getInstance().show(
                            DialogType.SUCCESS,
                            this@PortfolioBotBasicSettingsScreen,
                            getString(R.string.successfully_updated),
                            getString(R.string.ok),
                            getString(R.string.ok)
                        ) { finish() }
                    }
                }
            }
        }
    }

    fun updateSetting(type: String, value: String) {
        // A value starting with a decimal separator gets a leading zero
        val normalizedValue = when {
            // Applies to every key: ".5" becomes "0.5" and ",25" becomes "0,25", while an empty
            // value stays empty.
            value.isNotEmpty() && (value.first() == '.' || value.first() == ',') ->
                "0" + value
            else -> value
        }

        // An unknown type changes no field, but the list is still rebuilt below.
        when(type) {
            "rebalance_percentage" -> this.rebalancePercentage = normalizedValue
            "rebalance_time_type" -> this.rebalanceTimeType = normalizedValue
            "rebalance_on_percentage" -> this.rebalanceOnPercentage = normalizedValue.toInt()
            "rebalance_time_count" -> this.rebalanceTimeCount = normalizedValue
            "rebuy_positions" -> this.rebuyPositions = normalizedValue
            else -> {}
        }

        val adapter = PortfolioBasicSettingsAdapter(this, buildItems())
        // Copies the click handler from the current adapter so the name row keeps working; the
        // cast relies on setupRecycler having installed a PortfolioBasicSettingsAdapter.
        adapter.onPositionClick = (recycler.adapter as PortfolioBasicSettingsAdapter).onPositionClick

        // Passing false keeps the current item views instead of recycling them all during the
        // swap.
        recycler.swapAdapter(adapter, false)
    }
}
