/*
 * Shows a list screen for the most traded coins of the current hopper. onCreate binds views, wires
 * the back button to finish, then calls loadStats. loadStats shows the loader, launches an IO
 * coroutine and asks PelmelixHopper for stats using the session's hopper id. Its callback
 * dismisses the loader, then either logs the error to Crashlytics and toasts on the main thread,
 * or stores the result in hopperStats.
 */
package com.mellavel.screens.main_tab.positions.stats.view_all_screens

import android.os.Bundle
import android.util.Log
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

class PositionStatsMostTradedCoinsViewAllScreen : BaseActivity() {

    // Initialize class variables
    lateinit var recycler: RecyclerView
    lateinit var backButton: ConstraintLayout
    var hopperStats : HopperStats? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_position_stats_most_traded_coins_view_all_screen)

        // bindViews must run before setupBackButton, which reads the lateinit backButton.
        bindViews()
        setupBackButton()
        loadStats()
    }

    // Methods

    fun bindViews() {
        recycler = findViewById(R.id.mostTradedAllItemsCellRecycler)
        backButton = findViewById(R.id.mostTradedViewAllBackButton)
    }

    fun setupBackButton() {
        backButton.setOnClickListener { finish() }
    }

    fun loadStats() {

        LoaderManager.getInstance().showLoader(this@PositionStatsMostTradedCoinsViewAllScreen)

        CoroutineScope(Dispatchers.IO).launch {
            // An empty id is passed when the session has no hopper.
            PelmelixHopper.getHopperStats(HopperSession.getInstance().hopper?.id ?: "") { stats, error ->
                // The loader is dismissed once a reply arrives, on both paths.
                LoaderManager.getInstance().dismissLoader()
                if (error != null) {
                    // Errors are logged and a message is shown; hopperStats keeps its previous value.
                    FirebaseCrashlytics.getInstance().log("Pos Stats : ${error.errMessage}")
                    CoroutineScope(Dispatchers.Main).launch {
                        Toast.makeText(this@PositionStatsMostTradedCoinsViewAllScreen, "Could not load stats", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // The !! makes a success reply with null stats throw NullPointerException
                    // instead of storing null.
                    this@PositionStatsMostTradedCoinsViewAllScreen.hopperStats = stats!!
                }
                // Checked on stats rather than error; a null result only writes a debug log line.
                stats?.let {
                    CoroutineScope(Dispatchers.Main).launch {
                    }
                } ?: run {
                    Log.d("err", "err")
                }
            }
        }
    }
}
