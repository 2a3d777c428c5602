package com.mellavel.screens.edit_hopper.copy_hopper_config.exchange_screen.screens.choose_exchange_screen

import android.os.Bundle
import android.util.Log

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.auth.LoaderManager
import app.onboarding6.ExchangeAdapter
import app.session.ExchangeSession

import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.PelmelixExchange
import unnamed.Exchange

class CopyHopperChooseExchangeScreen: BaseActivity() {

    lateinit var backButton: ConstraintLayout
    lateinit var recycler: RecyclerView
    var exchanges: MutableList<Exchange> = mutableListOf()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.copy_hopper_choose_exchange_screen_activity)
        // Views must be bound before loading, because setupRecycler reads the lateinit recycler
        // and would throw if it were unset.
        bindViews()

        loadExchanges()
    }

    fun loadExchanges() {
        LoaderManager.getInstance().showLoader(this)

        CoroutineScope(Dispatchers.IO).launch {
            PelmelixExchange.getExchanges { exchange, hopperAPIError: HopperAPIError? ->
                when {
                    // On error, exchanges is left unchanged, so the list shows its earlier
                    // contents, which are empty on first load.
                    hopperAPIError != null -> {
                        FirebaseCrashlytics.getInstance().log("Get Exchanges ${hopperAPIError.errMessage}")
                        Log.d("err", hopperAPIError.toString())
                    }
                    else -> {
                        // A null result is stored as an empty list. The session and the screen
                        // each get their own copy.
                        ExchangeSession.getInstance().exchanges = exchange?.toMutableList() ?: mutableListOf()
                        exchanges = exchange?.toMutableList() ?: mutableListOf()
                    }
                }
            }

            // This runs after an error too, so the loader is always dismissed. View changes must
            // run on the main thread.
            CoroutineScope(Dispatchers.Main).launch {
                setupRecycler()

                LoaderManager.getInstance().dismissLoader()
            }
        }
    }

    fun setupRecycler() {
        recycler.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        val adapter = ExchangeAdapter(this, exchanges)
        recycler.adapter = adapter

    }

    fun bindViews() {
        backButton = findViewById(R.id.welvoRiaChooseExchangeBackButton)
        recycler = findViewById(R.id.welvoRiaChooseExchangeRecyclerView)
    }
}
