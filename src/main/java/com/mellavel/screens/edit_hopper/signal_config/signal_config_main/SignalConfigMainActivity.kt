/*
 * Lists the market signals of the current session's hopper and opens a detail screen for a chosen
 * signal. onCreate binds the views and starts an asynchronous load, then stores any "itemID" extra
 * as a pending item. onStart later opens that item's detail screen once. The load shows a loader
 * and fetches off the main thread. Back on the main thread it updates the empty-state text,
 * dismisses the loader and rebuilds the adapter over the fetched list.
 */
package com.mellavel.screens.edit_hopper.signal_config.signal_config_main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.HopperSession
import app.auth.LoaderManager
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.edit_hopper.signal_config.signal_config_detail.SignalConfigDetailActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import marketplace.MarketSignalAdapter
import unnamed.PelmelixHopper
import unnamed.MarketSignal

/**
 * Shares the signals list with its adapter. pendingItemId is empty when no detail screen is
 * waiting to be opened.
 */
class SignalConfigMainActivity : BaseActivity() {


    lateinit var backButton: ConstraintLayout
    lateinit var recycler: RecyclerView
    lateinit var emptyState : TextView

    lateinit var signalAdapter : MarketSignalAdapter
    var signals = mutableListOf<MarketSignal>()
    var pendingItemId : String = ""


    fun bindViews() {

        backButton = findViewById(R.id.backButton)
        emptyState = findViewById(R.id.signalEmptyStateText)
        backButton.setOnClickListener {
            super.onBackPressed()
        }

        recycler = findViewById(R.id.itemsRecyclerView)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        recycler.layoutManager  = layoutManager
    }

    /**
     * Despite the name, this only shows the loader, and unregisterBus only dismisses it.
     */
    fun registerBus(){
        LoaderManager.instance.showLoader(this)
    }
    fun unregisterBus() {
        LoaderManager.instance.dismissLoader()
    }

    /**
     * A new adapter is built on each call because loadSignals swaps signals for a new list, and an
     * older adapter would still point at the old one. The layout manager set here replaces the one
     * from bindViews.
     */
    fun setupAdapter() {

        this.signalAdapter = MarketSignalAdapter( this, this.signals)
        recycler.adapter = this.signalAdapter
        val l = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycler.layoutManager = l
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.signal_config_activitiy_layout)
        bindViews()
        loadSignals()
        // This is read after loadSignals has started, but the fetch is asynchronous and onStart
        // runs after onCreate, so the id is in place before openPendingItem checks it.
        val addId = intent.getStringExtra("itemID")
        this.pendingItemId = if (addId != null) addId else ""


    }

    override fun onStart() {
        super.onStart()
        openPendingItem()
    }
    fun openPendingItem() {
        if(this.pendingItemId != "") {
            val intent = Intent(this@SignalConfigMainActivity, SignalConfigDetailActivity::class.java)
            intent.putExtra("signalID", this.pendingItemId)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
            // Clearing the id means a later onStart, for example on returning from the detail
            // screen, does not open it again.
            this.pendingItemId = ""
        }

    }
    fun loadSignals() {
        this.registerBus()
        CoroutineScope(Dispatchers.IO).launch {
            // With no hopper in the session, the fetch uses the id "0".
            val id = HopperSession.instance.hopper?.id ?: "0"
            PelmelixHopper.getSignalsInHopper(id) { signalList, cHError ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (cHError != null) {
                        // On error the list and the empty-state visibility keep their old values,
                        // and the adapter below is still rebuilt over the previous list.
                        print(cHError)
                        FirebaseCrashlytics.getInstance().log(cHError.errMessage ?: "")
                    } else {
                        this@SignalConfigMainActivity.signals = signalList!!.toMutableList()

                        if(this@SignalConfigMainActivity.signals.isEmpty()) {
                            this@SignalConfigMainActivity.emptyState.visibility = View.VISIBLE
                        } else {
                            this@SignalConfigMainActivity.emptyState.visibility = View.GONE

                        }
                    }
                    // Runs on both success and error, so the loader is always dismissed once the
                    // request answers.
                    this@SignalConfigMainActivity.unregisterBus()
                    this@SignalConfigMainActivity.setupAdapter()
                }
            }
        }
    }

    fun openSignalDetail(item : MarketSignal) {
        val intent = Intent(this@SignalConfigMainActivity, SignalConfigDetailActivity::class.java)
        intent.putExtra("signalID", item.signalId)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }


}
