/*
 * Fetches statistics for the hopper in the current session and turns them into an ordered list of
 * cell kinds, one or more per section that has data. onCreate inflates the layout, binds views,
 * wires the back button and then calls loadStats. loadStats shows the loader and runs the fetch on
 * an IO coroutine. The callback moves back to the main-dispatched scope, where it hides the
 * loader, switches the empty view and rebuilds cells. onDestroy cancels that scope and hides the
 * loader.
 */
package com.mellavel.screens.main_tab.positions.stats.main_screen

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.models.StatsCell
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.API.Hopper.Stats.GetStats.HopperStats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper

class PositionsStatisticsScreen: BaseActivity() {

    // MARK: - UI Components
    lateinit var recycler: RecyclerView
    lateinit var emptyView: LinearLayout
    lateinit var backButton: ConstraintLayout

    /**
     * Set only when a fetch succeeds, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var statsData: HopperStats
    /**
     * Cleared and refilled on every fetch result; the order of the add calls sets the order of the
     * sections.
     */
    var cells: ArrayList<StatsCell> = ArrayList<StatsCell>()
    /**
     * SupervisorJob keeps one failing child from cancelling the others, and the Main dispatcher
     * makes plain launches run on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)


    // MARK: - Click Handlers
    private fun onBackClicked(view: View) {
        onBackPressed()
    }



    // MARK: - Setup
    fun bindViews() {
        recycler = findViewById(R.id.positionsStatisticsRecyclerView)
        emptyView = findViewById(R.id.emptyView)
        backButton = findViewById(R.id.statisticsBackButton)
    }

    fun setupBackButton() {
        backButton.setOnClickListener { view: View -> onBackClicked(view) }
    }

    fun onCleanup() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_positions_statistics_screen)

        // Must follow setContentView because findViewById only finds views in the inflated layout,
        // and setupBackButton needs backButton already set.
        bindViews()
        setupBackButton()
        loadStats()
    }

    override fun onStart() {
        super.onStart()

        AnalyticsTracker.getInstance().trackScreen("HopperStatisticsScreen")
    }

    override fun onDestroy() {
        // Cancelling the scope stops callbacks that are still queued from touching views after the
        // activity is gone.
        scope.cancel()
        LoaderManager.getInstance().dismissLoader()
        super.onDestroy()
    }



    // MARK: - UI Updates
    fun loadStats() {
        LoaderManager.getInstance().showLoader(this)
        scope.launch(Dispatchers.IO) {

            // With no hopper in the session, an empty string is sent as the id.
            PelmelixHopper.getHopperStats(HopperSession.accessor.getInstance().getHopper()?.id ?:"") { stats, pelmelixError ->
                scope.launch {
                    LoaderManager.getInstance().dismissLoader()
                    if (pelmelixError !=null) {
                        FirebaseCrashlytics.getInstance().log("Pos Stats : "+pelmelixError?.errMessage)
                        emptyView.visibility = View.VISIBLE

                    } else {
                        statsData = stats!!
                        emptyView.visibility = View.INVISIBLE
                    }


                    cells.clear()
                    // A missing key or a null stats object gives 0.0, so an error result leaves
                    // both totals at zero.
                    var totalInvest = stats?.profitStats?.get("total_invest")?.toDouble()?:0.0
                    var totalReturns = stats?.profitStats?.get("total_returns")?.toDouble()?:0.0


                    var buysSell = stats?.buysSells as? List<*>

                    // On an error stats is null, so cells stays empty and the empty view set above
                    // stays visible.
                    if (stats != null) {

                        // A zero total investment shows the empty view even after a successful
                        // fetch, but later sections can still be added. For example, total_invest
                        // 0 with one asset adds only the wallet header, wallet and separator
                        // cells.
                        if (totalInvest == 0.0) {
                            emptyView.visibility = View.VISIBLE
                        } else {
                            emptyView.visibility = View.INVISIBLE
                            cells.add(StatsCell.TITLECELL)
                        }


                        if (totalReturns != 0.0) {
                            cells.add(StatsCell.RETURNCELL)
                        }


                        // Sections with a header add three cells: a header, a content cell and a
                        // separator. Each is added only when its map or list has at least one
                        // entry.
                        if ((stats.assets?.keys?.size ?: 0) > 0) {
                            cells.add(StatsCell.INYOURWALLETHEADERCELL)
                            cells.add(StatsCell.INYOURWALLETCELL)
                            cells.add(StatsCell.SEPERATORCELL)
                        }


                        if ((stats.mostTraded?.size ?: 0) > 0) {
                            cells.add(StatsCell.MOSTTRADEDHEADERCELL)
                            cells.add(StatsCell.MOSTTRADEDCOINCELL)
                            cells.add(StatsCell.SEPERATORCELL)
                        }

                        if ((stats.lanveZo?.keys?.size ?: 0) > 0) {
                            cells.add(StatsCell.AVERAGEPROFITPERCOINHEADER)
                            cells.add(StatsCell.AVERAGEPROFITPERCOINCELL)
                            cells.add(StatsCell.SEPERATORCELL)
                        }

                        if ((stats.allocationOfFunds?.keys?.size ?: 0) > 0) {
                            cells.add(StatsCell.ALLOCATIONOFFUND)
                        }

                        if ((stats.profitSellTriggers?.keys?.size ?: 0) > 0) {
                            cells.add(StatsCell.SELLTRIGGERCELL)
                        }

                        if ((stats.profitBuyTriggers?.keys?.size ?: 0) > 0) {
                            cells.add(StatsCell.BUYTRIGGERCELL)
                        }


                        stats.statsOpenPositions?.data?.size


                        // Needs a non-empty list whose first element is not null, so a list like
                        // [null, x] adds no cell.
                        if ((buysSell?.size ?: 0) > 0 && buysSell?.get(0) != null) {
                            cells.add(StatsCell.BUYSANDCELLS)
                        }


                        // A null statsOpenPositions or null data counts as zero positions, so no
                        // cell is added.
                        val totalPositionsSize = stats.statsOpenPositions?.data?.size ?: 0
                        if (totalPositionsSize > 0) {
                            cells.add(StatsCell.TOTALCURRENTPOSITIONSCELL)
                        }


                        CoroutineScope(Dispatchers.Main).launch {
                        }


                    } else {


                        CoroutineScope(Dispatchers.Main).launch {
                        }
                    }

                }


            }
        }

    }




}
