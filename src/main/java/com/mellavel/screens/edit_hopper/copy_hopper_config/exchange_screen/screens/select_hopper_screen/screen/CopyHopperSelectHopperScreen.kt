package com.mellavel.screens.edit_hopper.copy_hopper_config.exchange_screen.screens.select_hopper_screen.screen

import alert.AlertDialogManager
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.TradingSettings
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.hopperselection.HopperSelectionAdapter
import app.progress.CallbackGate
import dialog.DialogType
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.Hopper.Enums.HopperBotType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import recyclertouch.RecyclerTouchListener
import unnamed.PelmelixExchange
import unnamed.PelmelixHopper
import unnamed.Exchange
import unnamed.Hopper
import unnamed.HopperConfig

class CopyHopperSelectHopperScreen : BaseActivity() {

    var exchanges: MutableList<Exchange> = mutableListOf()
    var allHoppers: MutableList<Hopper> = mutableListOf()
    lateinit var simulatorHoppers: MutableList<Hopper>
    lateinit var config: HopperConfig
    lateinit var recycler: RecyclerView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.copy_hopper_select_hopper_screen_activity)
        findRecycler()
        loadHoppers()
        setupTouchListener()
    }

    fun findRecycler() {
        this.recycler = findViewById(R.id.welvoRiaCyvaToRecyclerView)
    }



    fun setupTouchListener() {
        this.recycler.addOnItemTouchListener(
            RecyclerTouchListener(
                this,
                this.recycler,
                object : RecyclerTouchListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        val params = TradingSettings.getInstance().extraParams
                        // The position indexes allHoppers, the same list handed to the adapter, so
                        // the tapped row and the chosen hopper line up.
                        val hopper = this@CopyHopperSelectHopperScreen.allHoppers.get(position)
                        // The choice is passed back through the shared extra params rather than an
                        // activity result. A hopper without an id is stored as an empty string.
                        params["load_api_from"] = hopper.getId() ?: ""
                        finish()
                    }

                    override fun onItemLongPress(view: View?, position: Int) {
                        // do nothing
                    }

                }
            )
        )
    }

    fun setupRecycler() {
        this.recycler.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val adapter = HopperSelectionAdapter(
            this,
            this.allHoppers
        )
        this.recycler.adapter = adapter
    }

    fun loadHoppers() {
        LoaderManager.getInstance().showLoader(this)
        val mutex = CallbackGate()

        // Each acquire is paired with one release at the end of the coroutine it guards: one for
        // the hopper request and one for the exchange request.
        mutex.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            // Get all hoppers
            PelmelixHopper.getAllHoppers(null, null, null) { hops, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (error != null) {
                        FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                        val result = error
                        // On error the session list is cleared, so earlier hoppers do not linger.
                        (HopperSession.getInstance().hoppers as? MutableList)?.clear()
                        Log.e("Get Hopper error", result.errMessage ?: "")
                        AlertDialogManager.getInstance().show(
                            DialogType.ERROR,
                            this@CopyHopperSelectHopperScreen,
                            result.errMessage ?: "",
                            getString(R.string.ok),
                            getString(R.string.ok),
                            callback = {
                                // Do nothing.
                            }
                        )
                        return@launch
                    }
                    (HopperSession.getInstance().hoppers as? MutableList)?.clear()
                    // A null or empty result leaves allHoppers and hopperCache unchanged, while
                    // the session hopper list has already been cleared.
                    if ((hops?.size ?: 0) > 0) {
                        val hoppersCache = arrayListOf<Hopper>()
                        hops?.forEach {
                            if (it.name != null &&
                                it.exchange != null &&
                                // If the hopper is a Market Maker do not include it.
                                it.botType != HopperBotType.MARKET_MAKER_HOPPER
                            ) hoppersCache.add(it)

                        }
                        hops?.let { it1 -> HopperSession.getInstance().hoppers = it1.toMutableList() }

                        val hoppers = HopperSession.getInstance().hoppers ?: arrayListOf()
                        // Filter out paperTrading hoppers
                        val paperHoppers = hoppers.filter {
                            it.paperTrading == 0
                        }

                        // Only display hoppers that are exchange compatible with the current hopper
                        this@CopyHopperSelectHopperScreen.allHoppers =
                            paperHoppers.filter {
                                // Only hoppers on the same exchange as the session's current
                                // hopper are kept.
                                it.exchange == HopperSession.getInstance().hopper?.exchange
                            }.filter {
                                // A hopper with the same name as the current one is dropped, so
                                // the current hopper itself is not offered.
                                it.name != HopperSession.getInstance().hopper?.name
                            }.toMutableList()

                        // Update Cache
                        HopperSession.getInstance().hopperCache = hoppersCache
                    }
                }
            }
            mutex.release()
        }
        mutex.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            // Get exchanges
            PelmelixExchange.getExchanges { exc, exchanges_error ->
                if (exchanges_error != null) {
                    AlertDialogManager.getInstance().show(
                        DialogType.ERROR,
                        this@CopyHopperSelectHopperScreen,
                        exchanges_error.errMessage ?: "",
                        getString(R.string.ok),
                        getString(R.string.ok),
                        callback = {
                            // Do nothing.
                        }
                    )
                    return@getExchanges
                }
                // A null result keeps the previous exchanges list.
                this@CopyHopperSelectHopperScreen.exchanges =
                    (exc ?: this@CopyHopperSelectHopperScreen.exchanges).toMutableList()
            }
            mutex.release()
        }

        // The recycler is built and the loader dismissed only in this scheduled block, so the
        // loader stays up until the gate lets it run.
        mutex.schedule {
            // Refresh UI.
            CoroutineScope(Dispatchers.Main).launch {
                // The adapter receives the allHoppers list assigned in the hopper callback, so it
                // is built here, after loading, rather than in onCreate.
                setupRecycler()
                LoaderManager.getInstance().dismissLoader()
            }
        }
    }
}
