/*
 * Shows a vertical list of MarketSignalPerformance entries. Data can arrive through
 * updatePerformances before or after the view exists, so it is kept in performances and only
 * pushed to the list once recycler has been set. onCreateView inflates the layout, binds the list
 * with whatever data is held, then queues a rebuild on the main dispatcher. Each refresh builds a
 * new adapter over the current list.
 */
package app.signal.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters2.SignalPerformanceAdapter
import com.mellavel.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.MarketSignalPerformance

class SignalPerformanceFragment : Fragment() {

    lateinit var root: View
    lateinit var recycler: RecyclerView
    var performances: MutableList<MarketSignalPerformance> = mutableListOf()

    /**
     * Keeps a mutable copy of the input; if the view is not yet created, setupRecyclerView picks
     * it up later.
     */
    fun updatePerformances(signalPerformance: List<MarketSignalPerformance>) {
        performances = signalPerformance.toMutableList()
        if (this::recycler.isInitialized) {
            refreshAdapter()
        }
    }

    fun refreshAdapter() {
        // The scope is not tied to the fragment lifecycle, so the coroutine may run after detach;
        // the isAdded and context checks stop it touching a detached fragment.
        CoroutineScope(Dispatchers.Main).launch {
            if (!isAdded) return@launch
            // Looks the list up again from the root view instead of using the stored recycler
            val recyclerView =
                    root.findViewById<RecyclerView>(R.id.signalPerformanceRecyclerView)
            if (recyclerView == null || !isAdded) return@launch
            // With no context the data stays stored but the list is left unchanged.
            val ctx = context ?: return@launch
            recyclerView.apply {
                layoutManager =
                        LinearLayoutManager(
                                ctx,
                                LinearLayoutManager.VERTICAL,
                                false
                        )
                adapter = SignalPerformanceAdapter(ctx, performances)
                adapter?.notifyDataSetChanged()
            }
        }
    }

    fun setupRecyclerView() {
        // Setting recycler here is what lets updatePerformances start refreshing directly.
        recycler = root.findViewById(R.id.signalPerformanceRecyclerView)
        // When context is missing, recycler is set but gets no adapter until refreshAdapter runs.
        val ctx = context ?: return
        recycler.apply {
            layoutManager =
                    LinearLayoutManager(
                            ctx,
                            LinearLayoutManager.VERTICAL,
                            false
                    )
            adapter = SignalPerformanceAdapter(ctx, performances)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_signal_detail_performance, container, false)
        setupRecyclerView()
        // Runs after root is assigned, since the queued coroutine reads root.
        refreshAdapter()
        return root
    }
}
