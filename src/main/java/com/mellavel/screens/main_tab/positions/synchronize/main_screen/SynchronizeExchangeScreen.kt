/*
 * Shows the positions the server reports as unsynchronized and lets the user switch two autosync
 * settings, sending each change to the server and reloading afterwards. onCreate binds the views,
 * installs an empty adapter and attaches listeners, and every onStart calls loadData, which
 * fetches the unsynced positions and the config on the IO dispatcher and uses a CallbackGate so
 * the loader is dismissed and updateUi runs only after both callbacks have come back. A switch tap
 * writes "1" or "0" into ConfigHolder's config; a save method builds a map from it and an update
 * method sends the map. On failure the local value is flipped back and the UI redrawn; on success
 * the dialog's callback calls loadData. ConfigHolder.instance.config is the state shared by the
 * listeners, the loads and updateUi.
 */
package com.mellavel.screens.main_tab.positions.synchronize.main_screen

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.SyncPositionAdapter
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.config2.ConfigHolder
import app.progress.CallbackGate
import alert.AlertDialogManager
import dialog.DialogType
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.main_tab.positions.synchronize.allowed_coins_screen.SynchronizeAllowedCoinsActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperUnsynedPosition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper

class SynchronizeExchangeScreen : BaseActivity() {

    lateinit var backButton: ConstraintLayout
    lateinit var syncSwitch: Switch
    lateinit var allCoinsAllowedSwitch: Switch
    lateinit var recycler: RecyclerView
    lateinit var synchronizeButton: Button
    lateinit var selectedText : TextView
    lateinit var syncInfo: ImageView
    lateinit var coinInfo: ImageView
    lateinit var selectCoinButton: ConstraintLayout
    lateinit var automaticSyncView: ConstraintLayout
    lateinit var allowedCoinsView: ConstraintLayout
    lateinit var allAllowedCoinsView: ConstraintLayout
    /**
     * loadData replaces this list rather than mutating it, so the adapter built in setupRecycler
     * keeps the original empty list and a new adapter must be installed after each load; only
     * entries with a non-null pair are kept.
     */
    var unsyncedPositions = mutableListOf<HopperUnsynedPosition>()
    /**
     * Set by each successful loadData from the dust entries, filtered the same way as the unsynced
     * list to entries with a non-null pair.
     */
    var dustPositions = mutableListOf<HopperUnsynedPosition>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_synchronize_exchange_screen)
        bindViews()
        setupRecycler()
        // bindViews must run first, because setupRecycler and setupListeners dereference the
        // lateinit views it assigns.
        setupListeners()
    }

    override fun onStart() {
        super.onStart()
        // Loading in onStart rather than onCreate means the config and the "selected" indicator
        // are refetched whenever the screen becomes visible again, for example after returning
        // from the allowed-coins screen.
        loadData()
    }

    fun bindViews() {
        backButton                          = findViewById(R.id.synchronizeExchangeBackButton)
        syncSwitch                          = findViewById(R.id.synchronizeExchangeAutomaticSyncSwitch)
        allCoinsAllowedSwitch               = findViewById(R.id.synchronizeExchangeAllAllowedCoinsSwitch)
        recycler                            = findViewById(R.id.synchronizeExchangeRecyclerView)
        synchronizeButton                   = findViewById(R.id.synchronizeExchangeNextButton)
        selectedText                        = findViewById(R.id.synchronizeSelectedCoinTextView)
        syncInfo                            = findViewById(R.id.allowedSyncInfoButton)
        coinInfo                            = findViewById(R.id.allowedCoinsInfoButton)
        selectCoinButton                    = findViewById(R.id.synchronizeCoinsAmountsSelectCoinButton)
        automaticSyncView                   = findViewById(R.id.automaticSyncConstraintLayout)
        allowedCoinsView                    = findViewById(R.id.allowedCoinsConstraintLayout)
        allAllowedCoinsView                 = findViewById(R.id.allAllowedCoinsConstraintLayout)
    }

    fun setupRecycler() {
        recycler.layoutManager = LinearLayoutManager(this, android.widget.LinearLayout.VERTICAL, false)

        // init empty adapter first (replaced once the positions are loaded)
        val adapter = SyncPositionAdapter(this, unsyncedPositions)

        recycler.adapter = adapter
    }

    fun setupListeners() {
        // On Click
        backButton.setOnClickListener {
            finish()
        }

        syncInfo.setOnClickListener {
            showSyncInfo()
        }

        coinInfo.setOnClickListener {
            showAllowedCoinsInfo()
        }

        // On Change
        syncSwitch.setOnCheckedChangeListener { compoundButton, bl ->
            if (compoundButton.isPressed) {
                if(bl) {
                    syncSwitch.isChecked = true
                    // If config is still null nothing is stored, and saveAutosync then falls back
                    // to "0" for both keys.
                    ConfigHolder.instance.config?.autosync = "1"
                }else {
                    syncSwitch.isChecked = false
                    ConfigHolder.instance.config?.autosync = "0"
                }

                // saveAutosync sends both autosync and autosync_all_coins, read from the config
                // just updated.
                saveAutosync()
            }
        }

        allCoinsAllowedSwitch.setOnCheckedChangeListener { compoundButton, bl ->
            if (compoundButton.isPressed) {
                if(bl) {
                    allCoinsAllowedSwitch.isChecked = true
                    ConfigHolder.instance.config?.autosync_all_coins = "1"
                }else {
                    allCoinsAllowedSwitch.isChecked = false
                    ConfigHolder.instance.config?.autosync_all_coins = "0"
                }

                // Unlike saveAutosync, saveAllCoinsSync sends only the autosync_all_coins key.
                saveAllCoinsSync()
            }
        }

        selectCoinButton.setOnClickListener {
            val intent = Intent(this, SynchronizeAllowedCoinsActivity::class.java)
            // With REORDER_TO_FRONT an existing instance of the allowed-coins activity in this
            // task is brought forward instead of a new one being created.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }
    }

    fun updateUi() {
        val config = ConfigHolder.instance.config

        // switches state
        syncSwitch.isChecked = (config?.autosync == "1")
        // Only the exact string "1" turns a switch on; a null config, a null field or any other
        // value leaves it off.
        allCoinsAllowedSwitch.isChecked = (config?.autosync_all_coins == "1")

        // This reads the switch state set just above, so the allowed-coins section is hidden
        // exactly when all coins are allowed.
        if (allCoinsAllowedSwitch.isChecked) {
            hideAllowedCoins()
        }else {
            showAllowedCoins()
        }

        // "selected" indicator
        selectedText.text = if (!config?.allowed_coins.isNullOrEmpty()) {
            getString(R.string.selected)
        } else {
            "N/A"
        }
    }

    fun loadData() {
        // Each request is paired with an acquire before it starts and a release in its callback,
        // and the release runs whether or not there was an error, so the scheduled block still
        // runs when a request fails.
        val gate = CallbackGate()
        LoaderManager.instance.showLoader(this)

        gate.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            // getUnsyncedPositions
            PelmelixHopper.getUnsyncedPositions(
                HopperSession.accessor.hopper?.id ?: ""
            ) { data, error ->
                if (error == null) {
                    // A null error is taken to mean data is present; a null unsyned list becomes
                    // an empty list rather than keeping the previous one.
                    unsyncedPositions = data!!.unsyned?.filter { it.pair != null }?.toMutableList() ?: mutableListOf()

                    dustPositions = data.dust?.filter { it.pair != null }?.toMutableList() ?: mutableListOf()

                    // Views may only be touched on the main thread. A fresh adapter is built
                    // because the previous adapter still holds the list that was replaced above.
                    CoroutineScope(Dispatchers.Main).launch {
                        val splitsAdapter = SyncPositionAdapter(this@SynchronizeExchangeScreen, unsyncedPositions)
                        recycler.adapter = splitsAdapter
                        splitsAdapter.notifyDataSetChanged()

                        if (unsyncedPositions.isNotEmpty()) {
                            synchronizeButton.apply {
                                visibility = View.VISIBLE
                                isEnabled = true
                            }
                        }else {
                            synchronizeButton.apply {
                                visibility = View.GONE
                                isEnabled = false
                            }
                        }
                    }
                }
                // Released outside the error check so a failed request still counts as answered.
                gate.release()
            }

            // getConfig
            gate.acquire()
            PelmelixHopper.getConfig(
                HopperSession.accessor.hopper?.id ?: ""
            ) { cfg, error ->
                if (error == null) {
                    // Both holders get the new config; on error they keep the previous one, so
                    // updateUi then shows the older values.
                    HopperSession.instance.config = cfg
                    ConfigHolder.instance.config  = cfg
                }
                gate.release()
            }

            // runs once both requests have answered
            gate.schedule {
                CoroutineScope(Dispatchers.Main).launch {
                    LoaderManager.instance.dismissLoader()
                    // Repeats the button decision after both requests; if the positions request
                    // failed, the list from the previous load decides.
                    if (unsyncedPositions.isEmpty()) {
                        synchronizeButton.visibility = View.GONE
                        synchronizeButton.isEnabled = false
                    }else {
                        synchronizeButton.visibility = View.VISIBLE
                        synchronizeButton.isEnabled = true
                    }

                    updateUi()
                }
            }
        }

    }

    fun showAllowedCoins() {
        allowedCoinsView.visibility = View.VISIBLE
    }

    fun hideAllowedCoins() {
        allowedCoinsView.visibility = View.GONE
    }

    /**
     * Sends one position's currency, amount and sell rate to be synchronized. The loader is shown
     * before the IO call and dismissed on the main thread once the callback arrives. An error is
     * logged to Crashlytics and shown with a close button; success shows a confirmation whose
     * callback reloads the list.
     */
    fun syncPosition(currency: String, amount: Double, sellrate: Double) {
        LoaderManager.instance.showLoader(this)

        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.syncPosition(
                HopperSession.accessor.hopper?.id ?: "", currency, amount, sellrate
            ) { response, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    LoaderManager.instance.dismissLoader()

                    if (error != null) {
                        FirebaseCrashlytics.getInstance().log("PosSync sync : ${error.errMessage}")
                        AlertDialogManager.instance.showAlert(
                            DialogType.ERROR,
                            this@SynchronizeExchangeScreen,
                            error.errMessage ?: "",
                            getString(R.string.close),
                            getString(R.string.close)
                        ) { _ ->

                        }
                    } else {
                        AlertDialogManager.instance.showAlert(
                            DialogType.SUCCESS,
                            this@SynchronizeExchangeScreen,
                            getString(R.string.pos_synced),
                            getString(R.string.ok),
                            getString(R.string.ok)
                        ) { _ ->
                            loadData()
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends only the autosync_all_coins setting. On error the local value is set to the opposite
     * of what was sent before redrawing, so sending "1" leaves "0" stored and the switch off. On
     * success the message depends on the sent value, and the dialog's callback reloads data.
     */
    fun updateAllCoinsSync(id: String, conf: Map<String, Any>) {
        LoaderManager.instance.showLoader(this)

        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.updateConfig(id, conf) { response, error ->
                LoaderManager.instance.dismissLoader()

                if (error != null) {
                    FirebaseCrashlytics.getInstance().log("Update Config Sync sync : ${error.errMessage}")
                    CoroutineScope(Dispatchers.Main).launch {
                        // Comparing the map's Any? value with "1" uses equals, so a missing key
                        // counts as not "1" and restores "1".
                        ConfigHolder.instance.config?.autosync_all_coins = if (conf["autosync_all_coins"] == "1") "0" else "1"
                        updateUi()
                        AlertDialogManager.instance.showAlert(
                            DialogType.ERROR,
                            this@SynchronizeExchangeScreen,
                            error.errMessage ?: "",
                            getString(R.string.close),
                            getString(R.string.close)
                        ) { _ ->

                        }
                    }
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        // The cast assumes the value is a String, which holds for maps built by
                        // saveAllCoinsSync; "1" picks the all-coins message, anything else the
                        // generic saved message.
                        if (conf["autosync_all_coins"] as String == "1") {
                            AlertDialogManager.instance.showAlert(
                                DialogType.SUCCESS,
                                this@SynchronizeExchangeScreen,
                                getString(R.string.all_allow_sync),
                                getString(R.string.ok),
                                getString(R.string.ok)
                            ) {
                                loadData()
                            }
                        }else {
                            AlertDialogManager.instance.showAlert(
                                DialogType.SUCCESS,
                                this@SynchronizeExchangeScreen,
                                getString(R.string.saved_success),
                                getString(R.string.ok),
                                getString(R.string.ok)
                            ) {
                                loadData()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same flow as updateAllCoinsSync but keyed on autosync: on error the sent value is inverted
     * locally and redrawn, for example "0" sent becomes "1" stored; on success the message names
     * enabling autosync only when "1" was sent.
     */
    fun updateAutosync(id: String, conf: Map<String, Any>) {
        LoaderManager.instance.showLoader(this)

        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.updateConfig(id, conf) { response, error ->
                LoaderManager.instance.dismissLoader()

                if (error != null) {
                    FirebaseCrashlytics.getInstance().log("Update Config Sync sync : ${error.errMessage}")
                    CoroutineScope(Dispatchers.Main).launch {
                        ConfigHolder.instance.config?.autosync = if (conf["autosync"] == "1") "0" else "1"
                        updateUi()
                        AlertDialogManager.instance.showAlert(
                            DialogType.ERROR,
                            this@SynchronizeExchangeScreen,
                            error.errMessage ?: "",
                            getString(R.string.close),
                            getString(R.string.close)
                        ) { _ ->

                        }
                    }
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        // The cast relies on saveAutosync always putting a String under autosync.
                        val msg = if (conf["autosync"] as String == "1") {
                            getString(R.string.auto_syncronize_success)
                        }else {
                            getString(R.string.settings_save_success)
                        }

                        AlertDialogManager.instance.showAlert(
                            DialogType.SUCCESS,
                            this@SynchronizeExchangeScreen,
                            msg,
                            getString(R.string.ok),
                            getString(R.string.ok)
                        ) {
                            loadData()
                        }
                    }
                }
            }
        }
    }

    fun saveAutosync() {
        val config = mutableMapOf<String, Any>()
        // Both settings are sent together, each defaulting to "0" when the config or field is
        // null.
        config["autosync"] = ConfigHolder.instance.config?.autosync ?: "0"
        config["autosync_all_coins"] = ConfigHolder.instance.config?.autosync_all_coins ?: "0"

        updateAutosync(
            HopperSession.accessor.hopper?.id ?: "", config
        )
    }

    fun saveAllCoinsSync() {
        val config = mutableMapOf<String, Any>()
        // Defaults to "0" when the config or field is null, so an unloaded config always sends
        // "0".
        config["autosync_all_coins"] = ConfigHolder.instance.config?.autosync_all_coins ?: "0"

        updateAllCoinsSync(
            HopperSession.accessor.hopper?.id ?: "", config
        )
    }

    /**
     * Explains the allowed-coins option in an informational dialog that reuses the success style
     * and has no action on close.
     */
    fun showAllowedCoinsInfo() {
        AlertDialogManager.instance.showAlert(
            DialogType.SUCCESS,
            this,
            getString(R.string.allowed_coins),
            getString(R.string.ok),
            getString(R.string.ok)
        ) { _ ->

        }
    }

    // Intentionally empty.
    fun initialize() {
    }

    /**
     * Explains automatic sync in the same informational success-style dialog, with an empty
     * callback.
     */
    fun showSyncInfo() {
        AlertDialogManager.instance.showAlert(
            DialogType.SUCCESS,
            this,
            getString(R.string.if_enabled_your_bot_sync),
            getString(R.string.ok),
            getString(R.string.ok)
        ) { _ ->

        }
    }
}
