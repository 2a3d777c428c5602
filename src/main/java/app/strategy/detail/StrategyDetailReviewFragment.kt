/*
 * Fragment that lists a MarketStrategy's reviews, each followed by its replies, in a vertical
 * RecyclerView. onCreateView finds the recycler and fills it if a strategy is already stored.
 * updateStrategy fills it if the recycler already exists, so whichever of the two comes second
 * triggers populateReviews. The prompt methods show or dismiss the shared LoaderManager loader.
 */
package app.strategy.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.LoaderManager
import app.marketplace.reviews.ReviewAdapter
import com.mellavel.R
import unnamed.MarketStrategy
import unnamed.MarketStrategyReviewData

/**
 * marketStrategy is set through updateStrategy; populateReviews reads it once both the strategy
 * and the view exist.
 */
class StrategyDetailReviewFragment : Fragment() {

    lateinit var marketStrategy: MarketStrategy

    lateinit var reviewsData: MarketStrategyReviewData
    lateinit var rootView: View
    lateinit var recycler: RecyclerView

    /**
     * Holds review and reply objects together; the same list instance is cleared and refilled on
     * every populate and is passed to the adapter.
     */
    var items = mutableListOf<Any>()
    var otherItems = mutableListOf<Any>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_strategy_detail_review, container, false)
        bindRecycler()
        if (::marketStrategy.isInitialized) populateReviews()

        return rootView
    }

    fun populateReviews() {
        // Clearing first keeps repeated updates from duplicating rows. For example, two reviews
        // where the first has two replies yield four entries: review1, reply, reply, review2. A
        // null reviews or data gives an empty list.
        items.clear()
        // Each review is followed by its replies in a flat list
        marketStrategy.reviews?.data?.forEach {
            items.add(it)
            it.replies?.forEach { reply ->
                items.add(reply)
            }
        }
        recycler.layoutManager = LinearLayoutManager(
                activity,
                LinearLayoutManager.VERTICAL,
                false
        )
        // A new adapter replaces the old one, and true removes and recycles the existing item
        // views; requireContext throws if the fragment is detached.
        recycler.swapAdapter(ReviewAdapter(requireContext(), items), true)
    }

    fun bindRecycler() {
        recycler = rootView.findViewById(R.id.strategyReviewRecyclerView)
    }

    fun updateStrategy(strategy: MarketStrategy?) {
        if (strategy == null) return
        marketStrategy = strategy
        // An initialized recycler means the view exists, so the list can be filled now.
        if (::recycler.isInitialized) populateReviews()
    }

    fun showLoginPrompt() {
        LoaderManager
                .getInstance()
                .showLoader(activity)
    }

    fun hideLoginPrompt() {
        LoaderManager
                .getInstance()
                .dismissLoader()
    }
}
