/*
 * Displays a TAValue in a vertical RecyclerView with an empty view. updateTaValue stores the
 * value, updateEmptyState copies its settings minus a fixed set of keys and toggles the empty
 * view, and refreshAdapter builds a fresh PositionsTaAdapter from both; the updates are skipped
 * while the fragment is not added.
 */
package app.dca2

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.Hopper.Models.TAValue
import positions.ta.PositionsTaAdapter

class OpenPositionTechnicalAnalysisFragment : Fragment() {
    lateinit var rootView: View
    lateinit var recycler: RecyclerView
    var taValue: TAValue? = null
    var settings = mutableMapOf<String, String>()

    fun updateTaValue(taValue: TAValue?) {
        if (!isAdded)
            return

        this.taValue = taValue

        // Must run before refreshAdapter, which passes on the settings this call filters.
        updateEmptyState()
        refreshAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_open_position_detail_technical_analysis, container, false)

        bindRecyclerView()
        updateEmptyState()

        return rootView
    }

    fun updateEmptyState() {
        if (!isAdded)
            return

        try {
            val rawSettings = taValue?.settings
            // If settings is not a Map, including when taValue is null, the previously filtered
            // map is kept.
            if (rawSettings is Map<*, *>) {
                settings = (rawSettings as Map<String, String>).toMutableMap()

                // The keys are dropped from the copy only, so taValue's own map is unchanged and
                // the adapter gets the map without these keys.
                settings.remove("advanced_ta_ema_disabled")
                settings.remove("advanced_ta_ema_necessary")
                settings.remove("advanced_ta_sma_necessary")
                settings.remove("advanced_ta_kama_necessary")
                settings.remove("advanced_ta_bbands_necessary")
                settings.remove("advanced_ta_stochrsi_necessary")
                settings.remove("advanced_ta_rsi_necessary")
                settings.remove("advanced_ta_macd_necessary")

                settings.remove("advanced_ta_stoch_slow_k_matype")
                settings.remove("advanced_ta_stoch_slow_d_matype")
                settings.remove("advanced_ta_stochrsi_fast_d_matype")
            }

            if (taValue == null) {
                rootView.findViewById<ConstraintLayout>(R.id.openDetailTAEmptyView).visibility = View.VISIBLE
            } else {
                rootView.findViewById<ConstraintLayout>(R.id.openDetailTAEmptyView).visibility = View.GONE
            }
        } catch (e: Exception) {
            // Exceptions, such as reading rootView before onCreateView has inflated it, are logged
            // instead of propagated.
            FirebaseCrashlytics.getInstance().log(e.toString())
            Log.e("OpenPositionDetailTA", "Error setting up TA data: " + e.localizedMessage)
        }
    }

    fun bindRecyclerView() {
        recycler = rootView.findViewById<RecyclerView>(R.id.openDetailTARecyclerView)
        refreshAdapter()
    }

    fun refreshAdapter() {
        // updateTaValue can run before onCreateView has bound the recycler; the stored value is
        // then applied when bindRecyclerView calls this.
        if (this::recycler.isInitialized) {
            // Each call builds a new layout manager and adapter; swapAdapter with true recycles
            // the old adapter's views before rebuildCells runs on the new one.
            recycler.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            val adapter = PositionsTaAdapter(taValue, settings, context ?: requireContext())
            recycler.swapAdapter(adapter, true)
            adapter.rebuildCells()
        }
    }
}
