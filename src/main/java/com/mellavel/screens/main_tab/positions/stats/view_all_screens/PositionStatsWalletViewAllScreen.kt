/*
 * Shows a wallet stats screen that fetches the current hopper's stats on a background coroutine
 * and keeps them in the stats field. onCreate binds the three views first, because setTitleText
 * and setupBackButton read those lateinit fields and would throw if run earlier. loadStats runs
 * last. The loader appears before the request and is dismissed inside the request callback on both
 * the error and success paths.
 */
package com.mellavel.screens.main_tab.positions.stats.view_all_screens

import android.os.Bundle
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.analytics.HopperSession
import app.auth.LoaderManager
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.API.Hopper.Stats.GetStats.HopperStats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper

class PositionStatsWalletViewAllScreen: BaseActivity() {
    lateinit var title: TextView
    lateinit var backButton: ConstraintLayout
    lateinit var recycler: RecyclerView

    /**
     * Null until a getHopperStats callback with no error sets it; nothing else in this class
     * writes it.
     */
    var stats: HopperStats? = null

    fun setupBackButton() {
        backButton.setOnClickListener {
            finish()
        }
    }

    fun onSetupHook(){

    }

    fun setTitleText() {
        title.text = "In your wallet"
    }

    fun bindViews() {
        title = findViewById(R.id.walletViewAllTopTitle)
        backButton = findViewById(R.id.walletViewAllBackButton)
        recycler = findViewById(R.id.walletViewAllRecycler)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_position_stats_wallet_view_all_screen)

        bindViews()
        setTitleText()
        setupBackButton()
        loadStats()
    }


    fun loadStats(){
        LoaderManager.getInstance().showLoader(this)

        CoroutineScope(Dispatchers.IO).launch {
            // With no hopper in the session, the request is still sent, using an empty id instead
            // of being skipped.
            val hopperId = HopperSession.instance.hopper?.id ?: ""

            PelmelixHopper.getHopperStats(hopperId){ stats, err ->
                if(err != null){
                    FirebaseCrashlytics.getInstance().log("Pos Stats : ${err.errMessage}")
                    // The callback runs off the main thread, so the toast is posted to the main
                    // dispatcher before it is shown.
                    CoroutineScope(Dispatchers.Main).launch {
                        Toast.makeText(this@PositionStatsWalletViewAllScreen, "Could not load stats", Toast.LENGTH_SHORT).show()
                    }
                }else {
                    this@PositionStatsWalletViewAllScreen.stats = stats!!
                }

                if(stats != null){
                    CoroutineScope(Dispatchers.Main).launch {
                    }

                }else{
                    Log.d("err","err")
                }

                // Sits outside both branches so the loader shown at the start of loadStats is
                // closed whether the request failed or succeeded.
                LoaderManager.getInstance().dismissLoader()
            }
        }

    }
}
