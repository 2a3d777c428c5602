/*
 * Shows one signal's configuration as a list of title/value rows, lets the user edit it, and sends
 * the edited map back to the server. onCreate first builds the list from an empty map, then
 * loadSignal fetches the signal named by the "signalID" intent extra and replaces the map, and
 * each edit through updateConfigValue rebuilds the list. The config map is the shared state:
 * buildSignalItems reads it, loadSignal and updateConfigValue write it, and saveConfig sends it.
 * Network calls run on the IO dispatcher, while loader, dialog and list work is moved back to
 * Main.
 */
package com.mellavel.screens.edit_hopper.signal_config.signal_config_detail

import android.os.Bundle
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.FirebaseCrashlytics

import com.mellavel.BaseActivity
import com.mellavel.R

import app.analytics.HopperSession
import alert.AlertDialogManager
import dialog.DialogType
import app.auth.LoaderManager
import app.edithopper.signalconfig.SignalConfigAdapter
import unnamed.PelmelixHopper
import app.onboarding.model.TitleValueItem
import app.progress.CallbackGate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SignalConfigDetailActivity : BaseActivity() {

    /**
     * Assigned in setupRecyclerView, which must run before any refreshAdapter call.
     */
    lateinit var recycler: RecyclerView

    /**
     * Keys are the field names read in buildSignalItems; switch rows also store their state as
     * strings.
     */
    var config: MutableMap<String, String> = mutableMapOf()
    /**
     * Filled from the intent in loadSignal and parsed with Integer.parseInt on load and save, so
     * it must hold a decimal integer string.
     */
    var signalId = ""

    /**
     * Rows come out in a fixed order; a missing key shows "0" for switch rows and the buy amount,
     * and an empty string for the other value rows.
     */
    private fun buildSignalItems(): ArrayList<TitleValueItem> {

        val items = arrayListOf<TitleValueItem>()

        // The last argument is the row's view type.
        items.add(TitleValueItem(this.getString(R.string.pause_signals), config["pause"] ?: "0", SignalConfigAdapter.TYPE_SWITCH))
        items.add(TitleValueItem(this.getString(R.string.market_order), config["market_order"] ?: "0", SignalConfigAdapter.TYPE_SWITCH))
        // The title gets the session hopper's base currency appended, or nothing when no hopper is
        // set.
        items.add(TitleValueItem(this.getString(R.string.buy_amount_in) + " " + (HopperSession.shared.hopper?.baseCurrency ?: ""), config["buy_amount"] ?: "0", SignalConfigAdapter.TYPE_REGULAR))
        items.add(TitleValueItem(this.getString(R.string.take_profit_at), config["percentage_profit"] ?: "", SignalConfigAdapter.TYPE_REGULAR))
        items.add(TitleValueItem(this.getString(R.string.percentage_bid_type), config["bid_percentage_type"] ?: "", SignalConfigAdapter.TYPE_REGULAR))
        items.add(TitleValueItem(this.getString(R.string.percentage_bid), config["bid_percentage"] ?: "", SignalConfigAdapter.TYPE_REGULAR))
        items.add(TitleValueItem(this.getString(R.string.percentage_ask_type), config["ask_percentage_type"] ?: "", SignalConfigAdapter.TYPE_REGULAR))
        items.add(TitleValueItem(this.getString(R.string.percentage_ask), config["ask_percentage"] ?: "", SignalConfigAdapter.TYPE_REGULAR))
        items.add(TitleValueItem(this.getString(R.string.sell_signals), config["follow_sell_signals"] ?: "0", SignalConfigAdapter.TYPE_SWITCH))
        items.add(TitleValueItem(this.getString(R.string.signal_config), config["use_signal_config"] ?: "0", SignalConfigAdapter.TYPE_SWITCH))
        items.add(TitleValueItem(this.getString(R.string.allow_all_coins), config["allow_all_coins"] ?: "0", SignalConfigAdapter.TYPE_SWITCH))

        return items
    }

    fun refreshAdapter() {
        // A fresh adapter is built from the current map on every change; passing false to
        // swapAdapter keeps the existing views for reuse.
        val adapter = SignalConfigAdapter(this, buildSignalItems())
        recycler.swapAdapter(adapter, false)
    }

    fun setupRecyclerView() {
        this.recycler = this.findViewById(R.id.itemsRecyclerView)
        this.recycler.layoutManager = LinearLayoutManager(this)
        this.refreshAdapter()
    }

    /**
     * value must be non-empty, since first() throws on an empty string; for example ".5" is stored
     * as "0.5" and ",25" as "0,25".
     */
    fun updateConfigValue(type: String, value: String) {
        // Values starting with a decimal separator get a leading zero.
        var headZero = value
        if ((headZero.first() == '.') || (headZero.first() == ',')) {
            headZero = "0" + headZero
        }
        this.config[type] = headZero
        this.refreshAdapter()
    }

    fun saveConfig() {
        LoaderManager.getInstance().showLoader(this)
        val dispatchGroup = CallbackGate()
        // Stays null on success; on failure it holds the error message, or an empty string when
        // there is none.
        var saveError: String? = null

        dispatchGroup.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.updateSignalConfig(HopperSession.shared.hopper?.id ?: "", Integer.parseInt(this@SignalConfigDetailActivity.signalId), config) { _, err ->
                if (err != null) {
                    print(err)
                    FirebaseCrashlytics.getInstance().log(err.errMessage ?: "")
                    saveError = err.errMessage ?: ""
                }

                // Released on both success and failure, so the block passed to schedule always
                // sees saveError already set.
                dispatchGroup.release()
            }
        }

        dispatchGroup.schedule {
            // Loader and dialogs touch views, so the result is handled on the main dispatcher.
            CoroutineScope(Dispatchers.Main).launch {
                LoaderManager.getInstance().dismissLoader()
                if (saveError != null) {
                    AlertDialogManager.shared.show(DialogType.ERROR, this@SignalConfigDetailActivity, saveError, getString(R.string.close), getString(R.string.close)) {}
                    // On error the activity stays open with the edited values, and the success
                    // dialog is skipped.
                    return@launch
                }
                AlertDialogManager.shared.show(DialogType.SUCCESS, this@SignalConfigDetailActivity,
                    this@SignalConfigDetailActivity.getString(R.string.successfully_updated),
                    this@SignalConfigDetailActivity.getString(R.string.ok),
                    this@SignalConfigDetailActivity.getString(R.string.ok)) {
                        // The screen closes only from the success dialog's callback.
                        this@SignalConfigDetailActivity.finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.signal_config_detail_activity_layout)

        // The recycler must exist before loadSignal, whose callback calls refreshAdapter; until
        // then the list shows the defaults.
        this.setupRecyclerView()
        this.setupButtons()
        this.loadSignal()
    }

    fun setupButtons() {
        val backButton = this.findViewById<ConstraintLayout>(R.id.backButton)
        val saveButton = this.findViewById<TextView>(R.id.saveButton)
        backButton.setOnClickListener { onBackPressed() }
        saveButton.setOnClickListener { saveConfig() }
    }

    fun loadSignal() {
        this.signalId = this.intent.getStringExtra("signalID") ?: ""

        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.getSignalById(HopperSession.shared.hopper?.id ?: "", Integer.parseInt(this@SignalConfigDetailActivity.signalId)) { signal, err ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (err != null) {
                        print(err)
                        FirebaseCrashlytics.getInstance().log(err.errMessage ?: "")
                    } else {
                        val cfg = signal?.config
                        // On success the whole map is replaced with a mutable copy; a null signal
                        // or config yields an empty map, so every row falls back to its default.
                        this@SignalConfigDetailActivity.config = cfg?.toMutableMap() ?: mutableMapOf()
                    }
                    LoaderManager.getInstance().dismissLoader()

                    // Runs on both paths; after an error the list keeps showing the previous map.
                    this@SignalConfigDetailActivity.refreshAdapter()
                }
            }
        }
    }

}
