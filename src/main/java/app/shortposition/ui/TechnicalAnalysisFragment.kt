/*
 * Shows a position's technical-analysis settings as a vertical list, or an empty view when no
 * TAValue is set. A TAValue arrives through setTaValueAndRefresh, which filters its settings map
 * into the settings field and then rebuilds the adapter from that field. The order matters:
 * refreshEmptyState must run before rebuildList so the adapter gets the filtered map. Both methods
 * check whether the views are bound, so calls made before onCreateView only store the value and
 * the settings.
 */
package app.shortposition.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import com.mellavel.screens.main_tab.positions.detail_screens.short_detail.screen.ShortPositionDetailScreen
import pelmelix.android.sdk.SharedModels.Hopper.Models.TAValue
import positions.ta.PositionsTaAdapter

class TechnicalAnalysisFragment(private val host: ShortPositionDetailScreen? = null) : Fragment() {
    /**
     * Uses the constructor host when one is given, otherwise casts the activity; requireActivity
     * throws if the fragment is detached, and the cast fails for any other activity type.
     */
    val parent: ShortPositionDetailScreen get() = host ?: requireActivity() as ShortPositionDetailScreen
    lateinit var rootView: View
    lateinit var recycler: RecyclerView
    lateinit var emptyView: ConstraintLayout

    var taValue: TAValue? = null
    /**
     * Filtered copy of taValue.settings that is handed to the adapter; it stays empty until a
     * TAValue carrying a map is set.
     */
    var settings = mutableMapOf<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(
            R.layout.fragment_short_position_detail_technical_analysis, container, false)

        bindViews()
        refreshEmptyState()
        return rootView
    }

    fun setTaValueAndRefresh(taValue: TAValue?) {
        this.taValue = taValue
        this.refreshEmptyState()
        this.rebuildList()
    }

    fun rebuildList() {
        if (this::recycler.isInitialized) {
            recycler.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            // Each call builds a fresh adapter from the current taValue and settings; passing true
            // to swapAdapter removes and recycles the old adapter's views.
            val adapter = PositionsTaAdapter(taValue, this.settings, context ?: requireContext())
            recycler.swapAdapter(adapter, true)
            adapter.rebuildCells()
        }
    }

    /**
     * Updates emptyView only once bindViews has run; earlier calls only filter the settings.
     */
    fun refreshEmptyState() {
        // If the settings are null or not a map, the previous settings are kept. The cast is
        // unchecked, so non-String entries fail only when they are read. toMutableMap copies the
        // map, so the removals leave taValue's own map intact.
        if (this.taValue?.settings is Map<*, *>) {
            @Suppress("UNCHECKED_CAST")
            this.settings = (this.taValue?.settings as Map<String, String>).toMutableMap()
            // Drop flag and MA-type entries before the settings are listed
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
        // Before bindViews has run, there is no view to update.
        if (!this::emptyView.isInitialized) return
        if (this.taValue != null) {
            emptyView.visibility = View.GONE
        } else {
            emptyView.visibility = View.VISIBLE
        }
    }

    fun bindViews() {
        // Reads from rootView, so this must run after the inflate in onCreateView.
        recycler = rootView.findViewById(R.id.shortDetailTARecyclerView)
        emptyView = rootView.findViewById(R.id.shortDetailTAEmptyView)
    }
}
