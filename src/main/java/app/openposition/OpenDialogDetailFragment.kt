/*
 * Shows a TAValue's settings in a vertical list through PositionsTaAdapter, with an empty view
 * shown when no value is set. Callers push data with updateTaValue, which first copies the value's
 * settings into settingsMap without a fixed set of keys and sets the empty view, then builds a new
 * adapter. Views are created in onCreateView, so adapter binding before then is skipped.
 */
package app.openposition

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import pelmelix.android.sdk.SharedModels.Hopper.Models.TAValue
import com.mellavel.R
import positions.ta.PositionsTaAdapter

class OpenDialogDetailFragment : Fragment() {
    lateinit var rootView: View
    lateinit var recycler: RecyclerView
    var emptyView: LinearLayoutCompat? = null
    var taValue: TAValue? = null
    /**
     * Filtered copy handed to each new adapter; it keeps its last contents when the next value has
     * no string-map settings.
     */
    var settingsMap: MutableMap<String, String> = mutableMapOf()

    fun bindAdapter() {
        // Guards calls made before onCreateView has assigned recycler.
        if (::recycler.isInitialized) {
            recycler.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            val adapter = PositionsTaAdapter(taValue, settingsMap, context ?: requireContext())
            // A fresh adapter is built on each call; passing true to swapAdapter removes and
            // recycles the existing item views.
            recycler.swapAdapter(adapter, true)
            adapter.rebuildCells()
        }
    }

    fun updateTaValue(taValue: TAValue?) {
        this.taValue = taValue
        // Runs before bindAdapter so the adapter receives the settingsMap filtered for this value.
        updateEmptyViewVisibility()
        bindAdapter()
    }

    fun updateEmptyViewVisibility() {
        (taValue?.settings as? Map<String, String>)?.let { settings ->
            settingsMap = settings.toMutableMap()
            // Keys are removed from the copy only, leaving the TAValue's own settings as they
            // were; a key that is absent is simply ignored.
            settingsMap.remove("advanced_ta_ema_disabled")
            settingsMap.remove("advanced_ta_ema_necessary")
            settingsMap.remove("advanced_ta_sma_necessary")
            settingsMap.remove("advanced_ta_kama_necessary")
            settingsMap.remove("advanced_ta_bbands_necessary")
            settingsMap.remove("advanced_ta_stochrsi_necessary")
            settingsMap.remove("advanced_ta_rsi_necessary")
            settingsMap.remove("advanced_ta_macd_necessary")
            settingsMap.remove("advanced_ta_stoch_slow_k_matype")
            settingsMap.remove("advanced_ta_stoch_slow_d_matype")
            settingsMap.remove("advanced_ta_stochrsi_fast_d_matype")
        }
        // The empty view is shown when there is no value; when emptyView itself is null the safe
        // calls do nothing.
        if (taValue == null || emptyView == null) {
            emptyView?.visibility = LinearLayoutCompat.VISIBLE
        } else {
            emptyView?.visibility = LinearLayoutCompat.GONE
        }
    }

    fun initViews() {
        recycler = rootView.findViewById(R.id.openDialogTARecyclerView)
        emptyView = rootView.findViewById(R.id.openDialogTAEmptyView)
        bindAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_open_dialog_detail_t_a, container, false)
        // initViews binds the adapter before the settings are re-derived below, so it uses
        // whatever settingsMap an earlier updateTaValue left.
        initViews()
        updateEmptyViewVisibility()
        return rootView
    }
}
