/*
 * Lists a position's technical-analysis settings, or shows an empty view when there is no TAValue.
 * onCreateView inflates the layout, binds the views and builds the list. updateTaValue may arrive
 * before or after that, because setupAdapter waits for the recycler. Each refresh copies the
 * TAValue settings into a new map, drops a fixed set of keys and passes the map with the TAValue
 * to a new PositionsTaAdapter.
 */
package app.shortdialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import pelmelix.android.sdk.SharedModels.Hopper.Models.TAValue
import positions.ta.PositionsTaAdapter

class ShortDialogTAFragment : Fragment() {
    lateinit var rootView: View

    lateinit var recycler: RecyclerView
    /**
     * Nullable so updateEmptyView works before the view is bound.
     */
    var emptyView: LinearLayoutCompat? = null

    var taValue: TAValue? = null

    /**
     * Replaced by a new map whenever the TAValue holds a Map, so adapters built earlier keep the
     * previous one.
     */
    var settings = mutableMapOf<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? { // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_short_dialog_detail_t_a, container, false)
        initViews()
        updateEmptyView()

        return rootView
    }

    fun updateTaValue(taValue: TAValue?) {
        this.taValue = taValue
        updateEmptyView()

        setupAdapter()
    }

    fun updateEmptyView() {
        val settings = taValue?.settings
        // Any other settings value, including null, leaves the previous map in place.
        if (settings is Map<*, *>) {
            this.settings = mutableMapOf()
            settings.forEach { (key, value) -> putSetting(key, value) }

            this.settings.remove("advanced_ta_ema_disabled")
            this.settings.remove("advanced_ta_ema_necessary")
            this.settings.remove("advanced_ta_sma_necessary")
            this.settings.remove("advanced_ta_kama_necessary")
            this.settings.remove("advanced_ta_bbands_necessary")
            this.settings.remove("advanced_ta_stochrsi_necessary")
            this.settings.remove("advanced_ta_rsi_necessary")
            this.settings.remove("advanced_ta_macd_necessary")
            this.settings.remove("advanced_ta_stoch_slow_k_matype")
            this.settings.remove("advanced_ta_stoch_slow_d_matype")
            this.settings.remove("advanced_ta_stochrsi_fast_d_matype")
        }
        // The empty view is hidden only when there is a TAValue and a bound view, and before
        // binding nothing changes.
        if (taValue != null && this.emptyView != null) {
            this.emptyView!!.visibility = View.GONE
        } else {
            this.emptyView?.visibility = View.VISIBLE
        }
    }

    fun initViews() {
        recycler = rootView.findViewById(R.id.teldeMexTARecyclerView)
        emptyView = rootView.findViewById(R.id.teldeMexTAEmptyView)

        setupAdapter()
    }

    fun setupAdapter() {
        // Before onCreateView binds the recycler, updates only store state.
        if (!this::recycler.isInitialized) {
            return
        }

        recycler.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        val context: Context = this.context ?: requireContext()
        val adapter = PositionsTaAdapter(taValue, settings, context)
        // Passing true removes and recycles the old adapter's views.
        recycler.swapAdapter(adapter, true)
        adapter.rebuildCells()
    }

    private fun putSetting(elem: Any?, value: Any?) {
        // Throws if a key or value is null or not a String.
        settings[elem as String] = value as String
    }
}
