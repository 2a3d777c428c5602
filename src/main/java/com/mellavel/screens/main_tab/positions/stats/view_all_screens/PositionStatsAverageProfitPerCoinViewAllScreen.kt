/*
 * Shows the average profit across coins for the current hopper. onCreate calls bindViews,
 * bindTexts, setupBackButton and loadStats in that order. loadStats shows the loader and asks
 * PelmelixHopper for stats on an IO coroutine. Its callback dismisses the loader. On error it logs
 * to Crashlytics and shows a toast. On success it stores the stats, copies lanveZo into
 * profitPerCoin and formats the mean of its values into selectedText.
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

class PositionStatsAverageProfitPerCoinViewAllScreen : BaseActivity() {

    // Initialize class variables
    lateinit var title: TextView
    lateinit var value: TextView
    lateinit var backButton: ConstraintLayout
    lateinit var recycler: RecyclerView
    var hopperStats : HopperStats? = null
    var selectedText : String? = ""
    /**
     * Keyed by coin and filled from stats.lanveZo; a key that appears again overwrites the
     * earlier value.
     */
    var profitPerCoin = mutableMapOf<String, Double>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_position_stats_average_profit_per_coin_view_all_screen)

        // bindViews must come first, because bindTexts and setupBackButton read lateinit views
        // that are only assigned here; otherwise they throw UninitializedPropertyAccessException.
        bindViews()
        bindTexts()
        setupBackButton()
        loadStats()
    }

    // Methods

    fun setupBackButton() {
        backButton.setOnClickListener { finish() }
    }

    fun bindTexts() {
        title.text = "Average profit per coin"
        value.text = ""
    }

    fun bindViews() {
        title = findViewById(R.id.lanveZoViewAllTopTitle)
        value = findViewById(R.id.lanveZoValueText)
        backButton = findViewById(R.id.lanveZoViewAllBackButton)
        recycler = findViewById(R.id.lanveZoViewAllRecycler)
    }

    fun loadStats() {

        LoaderManager.getInstance().showLoader(this@PositionStatsAverageProfitPerCoinViewAllScreen)

        CoroutineScope(Dispatchers.IO).launch {
            // If the session has no hopper, an empty id is sent rather than skipping the request.
            PelmelixHopper.getHopperStats(HopperSession.getInstance().hopper?.id ?: "") { stats, error ->
                // The loader is dismissed once a reply arrives, on both paths.
                LoaderManager.getInstance().dismissLoader()
                if (error != null) {
                    // On error the failure is logged to Crashlytics and a message is shown, and
                    // hopperStats and selectedText keep their previous values.
                    FirebaseCrashlytics.getInstance().log("Pos Stats : ${error.errMessage}")
                    // The toast is launched on Dispatchers.Main so that the UI call runs on the
                    // main thread.
                    CoroutineScope(Dispatchers.Main).launch {
                        Toast.makeText(this@PositionStatsAverageProfitPerCoinViewAllScreen, "Could not load stats", Toast.LENGTH_SHORT).show()
                    }
                } else {

                    // With no error, stats must be non-null; the !! throws otherwise, and lanveZo
                    // is asserted the same way below.
                    this@PositionStatsAverageProfitPerCoinViewAllScreen.hopperStats = stats!!

                    val averageProfitResponse = stats.lanveZo!!

                    // profitPerCoin is never cleared, so coins from an earlier load stay in it
                    // unless the same key comes back.
                    averageProfitResponse.forEach { (key, value) ->
                        profitPerCoin[key] = value
                    }
                    profitPerCoin.values.sorted()
                    val sum = averageProfitResponse.values.sum()
                    // The guard keeps an empty map from giving 0.0 / 0 = NaN; in that case
                    // selectedText keeps its previous value.
                    if (averageProfitResponse.isNotEmpty()) {
                        // For example, values 2.0, 3.0 and 7.0 give sum 12.0 and size 3, so
                        // average 4.0 is formatted as "4.00".
                        val average = sum / averageProfitResponse.size
                        selectedText = "%.2f".format(average)
                    }
                }

                // Each value is null when stats, profitStats or the key is missing, thanks to the
                // safe calls.
                val investment = stats?.profitStats?.get("total_invest")?.toDouble()
                val returns = stats?.profitStats?.get("total_returns")?.toDouble()
                // This branches on stats being null rather than on error, so the null branch
                // writes a debug log line.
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
