/*
 * Shows a MarketSignal's reviews with their replies in one list. updateSignal stores the signal
 * and rebuilds items as a flat list, with each review followed by its replies. Binding waits until
 * onCreateView has set recycler, so reviews received earlier are shown when the view is created.
 * Each bind swaps in a new ReviewAdapter on the main dispatcher.
 */
package app.signal.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters2.ReviewAdapter
import com.mellavel.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.MarketSignal
import unnamed.MarketSignalReviewData

class SignalReviewFragment : Fragment() {
    lateinit var recycler: RecyclerView
    lateinit var reviewsData: MarketSignalReviewData
    var items: MutableList<Any> = mutableListOf()
    lateinit var rootView: View

    /**
     * A null signal is ignored, keeping the previous signal and items.
     */
    fun updateSignal(signal: MarketSignal?) {
        signal?.let {
            this.marketSignal = it
            items.clear()
            // Flattens reviews and their replies into one list for the adapter
            marketSignal.reviews?.data?.forEach { review ->
                items.add(review)
                review.replies?.forEach { reply -> items.add(reply) }
            }
            if (this::recycler.isInitialized) {
                bindReviewAdapter()
            }
        }
    }

    /**
     * Only set by updateSignal; reading it earlier throws.
     */
    lateinit var marketSignal: MarketSignal
    fun bindReviewAdapter() {
        CoroutineScope(Dispatchers.Main).launch {
            if (!isAdded) return@launch

            recycler.layoutManager =(LinearLayoutManager(activity,  LinearLayoutManager.VERTICAL, false))
            // Passing true makes the RecyclerView drop the old adapter's views instead of reusing
            // them.
            recycler.swapAdapter(ReviewAdapter(activity ?: requireActivity(), items), true)
        }
    }

    fun initRecycler() {
        recycler = rootView.findViewById(R.id.signalReviewRecyclerView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_signal_detail_review, container, false)
        // recycler must be set before bindReviewAdapter, whose coroutine reads it.
        initRecycler()
        bindReviewAdapter()
        return rootView
    }
}
