package com.mellavel.screens.edit_hopper.base_config.exchange_settings

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.analytics.AppConfig
import com.mellavel.BaseActivity
import com.mellavel.BaseApplication
import com.mellavel.R
import adapters.ExchangeListAdapter
import config.HopperConfigStore

class PositionsEditHopperChooseExchangeActivity : BaseActivity() {
    lateinit var topTitle: TextView
    lateinit var backButton: ConstraintLayout
    lateinit var saveButton: TextView
    lateinit var recycler: RecyclerView
    /**
     * Empty until loaded from config, and stays empty when the config has no exchange.
     */
    var exchange: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.positions_edit_hopper_choose_exchange_activity)
        // Views bind first, and the exchange loads before the adapter is built from it.
        bindViews()
        loadExchange()
        setupRecycler()
        setTitleText()
        initClickListeners()
    }

    fun bindViews() {
        topTitle = findViewById(R.id.prideNexChooseExchangeTopViewTitleText)
        saveButton = findViewById(R.id.prideNexChooseExchangeSaveButton)
        recycler = findViewById(R.id.prideNexChooseExchangeRecyclerView)
        backButton = findViewById(R.id.prideNexChooseExchangeBackButton)
    }

    fun initClickListeners() {
        saveButton.setOnClickListener { saveExchange() }
        backButton.setOnClickListener { finish() }
    }

    fun setupRecycler() {
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = ExchangeListAdapter(this, exchange)
    }

    fun setTitleText() {
        topTitle.text = getString(R.string.exchange)
    }

    fun loadExchange() {
        val configState = HopperConfigStore.getInstance()
        // A missing key gives an empty string; a non-string value fails the cast.
        val currentExchange = configState.getValues()["exchange"] as String? ?: ""
        exchange = currentExchange
    }

    fun updateExchange(newExchange: String) {
        exchange = newExchange
        // The new adapter carries the changed selection; false keeps current item views for reuse.
        recycler.swapAdapter(ExchangeListAdapter(this, exchange), false)
    }

    fun saveExchange() {
        val configState = HopperConfigStore.getInstance()
        // Config is written before the broadcast so receivers reading the store see the new
        // exchange.
        configState.getValues()["exchange"] = exchange
        this.onBackPressed()
        LocalBroadcastManager.getInstance(BaseApplication.getInstance())
            .sendBroadcast(Intent(AppConfig.getExchangeChangedEvent()))
    }
}
