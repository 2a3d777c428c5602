/*
 * Shows the user's own templates as a vertical list. onCreateView inflates the layout, fills a
 * local list with three identical NameTriple entries and binds it through MarketplaceListAdapter.
 */
package app.templates

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.marketplace.ui2.MarketplaceListAdapter
import app.model5.NameTriple

import com.mellavel.R

import java.util.ArrayList

class MyTemplatesFragment() : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        var rootView: View = inflater.inflate(R.layout.fragment_templates_my_templates, container, false)

        // The view and the list are local variables, so after onCreateView returns, only the
        // RecyclerView and its adapter keep references to them.
        var marketplaceMyTemplatesRecyclerView = rootView.findViewById<RecyclerView>(R.id.myTemplatesRecyclerView)
        val triples: MutableList<NameTriple> = ArrayList<NameTriple>()
        triples.add(NameTriple("Binance", "(12)", "FREE"))
        triples.add(NameTriple("Binance", "(12)", "FREE"))
        triples.add(NameTriple("Binance", "(12)", "FREE"))

        // The layout manager runs vertically and is not reversed, so the three rows appear from
        // the top in the order they were added.
        marketplaceMyTemplatesRecyclerView.layoutManager=LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        marketplaceMyTemplatesRecyclerView.adapter=MarketplaceListAdapter(triples)

        return rootView
    }
}
