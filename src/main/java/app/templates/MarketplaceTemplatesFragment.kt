/*
 * Lists marketplace templates in a vertical RecyclerView. onCreateView inflates the layout, builds
 * a fixed in-memory list of ten identical TextTriple entries and hands it to MarketplaceAdapter.
 * Nothing here loads data or uses the fragment arguments.
 */
package app.templates

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.marketplace.ui2.MarketplaceAdapter
import app.model5.TextTriple

import com.mellavel.R

import java.util.ArrayList

class MarketplaceTemplatesFragment() : Fragment() {

    lateinit var rootView: View
    lateinit var marketplaceAllItemsRecyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.fragment_templates_marketplace_layout, container, false)

        // The RecyclerView is kept in a lateinit field that is assigned only here, so it stays
        // unset until onCreateView runs.
        marketplaceAllItemsRecyclerView = rootView.findViewById(R.id.marketplaceTemplatesRecyclerView)
        // Each entry repeats the same three literal strings, so the list shows ten identical rows
        // in insertion order.
        val triples: MutableList<TextTriple> = ArrayList<TextTriple>()
        triples.add(TextTriple("Binance USDT - SN ", "(12)", "FREE"))
        triples.add(TextTriple("Binance USDT - SN ", "(12)", "FREE"))
        triples.add(TextTriple("Binance USDT - SN ", "(12)", "FREE"))
        triples.add(TextTriple("Binance USDT - SN ", "(12)", "FREE"))
        triples.add(TextTriple("Binance USDT - SN ", "(12)", "FREE"))
        triples.add(TextTriple("Binance USDT - SN ", "(12)", "FREE"))
        triples.add(TextTriple("Binance USDT - SN ", "(12)", "FREE"))
        triples.add(TextTriple("Binance USDT - SN ", "(12)", "FREE"))
        triples.add(TextTriple("Binance USDT - SN ", "(12)", "FREE"))
        triples.add(TextTriple("Binance USDT - SN ", "(12)", "FREE"))

        // A vertical, non-reversed LinearLayoutManager stacks the rows from the top; it is set
        // before the adapter so the list can lay out as soon as items are bound.
        marketplaceAllItemsRecyclerView.layoutManager=LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        marketplaceAllItemsRecyclerView.adapter=MarketplaceAdapter(triples)

        return rootView
    }
}
