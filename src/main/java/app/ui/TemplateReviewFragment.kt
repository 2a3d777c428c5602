/*
 * Shows a marketplace template's reviews as one flat list, where each review is followed by its
 * replies, and hands that list to ReviewAdapter. updateTemplate can arrive before or after the
 * view exists. onCreateView populates from whatever template is stored at that point.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.LoaderManager
import app.marketplace.ReviewAdapter
import com.mellavel.R
import unnamed.MarketplaceTemplate
import unnamed.MarketplaceTemplateReviewData

class TemplateReviewFragment : Fragment() {

    lateinit var rootView: View
    lateinit var reviewsData: MarketplaceTemplateReviewData
    lateinit var recycler: RecyclerView
    var template: MarketplaceTemplate? = null
    var items = mutableListOf<Any>()

    fun reload() {
        LoaderManager.instance.dismissLoader()
    }

    fun updateTemplate(t: MarketplaceTemplate?) {
        if (t != null) {
            template = t
            // Before onCreateView has run, recycler is still uninitialized and populateItems would
            // throw. The stored template is picked up later by onCreateView. A null argument keeps
            // the previous template.
            if(this::rootView.isInitialized) populateItems()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView =
            inflater.inflate(R.layout.fragment_template_detail_review, container, false)

        // This must run before populateItems, because it assigns the lateinit recycler.
        bindRecycler()
        populateItems()
        return rootView
    }

    fun populateItems() {
        // The list is cleared so that repeated calls do not duplicate rows, since the same list
        // instance is reused.
        items.clear()

        // Each review is followed by its replies in the flat list
        template?.reviews?.data?.let {
            // For example, reviews A (with reply a1) and B (with no replies) give [A, a1, B].
            for(review in it) {
                items.add(review)
                review.replies?.let { replies ->
                    for(reply in replies)
                        items.add(reply)
                }
            }
        }

        recycler.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

        // Passing true removes and recycles the existing views when the new adapter replaces the
        // old one.
        recycler.swapAdapter(ReviewAdapter(requireActivity(), items), true)
    }

    fun bindRecycler() {
        recycler = rootView.findViewById(R.id.templateReviewRecyclerView)
    }

    fun openReviewActions() {
        LoaderManager.instance.showLoader(activity)
    }
}
