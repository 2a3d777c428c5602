/*
 * Row holder for an order search box; every change to the box's text is forwarded to the dashboard
 * fragment's applySearch.
 */
package app.positions2

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

import androidx.recyclerview.widget.RecyclerView

import app.hopper.ui.PositionsDashboardFragment
import types.OrderFilterType

import com.mellavel.R

class OrderSearchViewHolder(
    view: View,
    selectedOrder : OrderFilterType,
    fragment: PositionsDashboardFragment
) : RecyclerView.ViewHolder(view) {

    lateinit var searchBar: EditText
    var rootView: View = view
    lateinit var fragment: PositionsDashboardFragment
    lateinit var selectedOrder: OrderFilterType

    /**
     * Both fields are assigned before initSearchBar and addSearchListener run, and the listener
     * needs searchBar to be found first, or the lateinit access throws.
     */
    init {
        this.fragment = fragment
        this.selectedOrder = selectedOrder
        initSearchBar()
        addSearchListener()
    }

    fun addSearchListener() {
        searchBar.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                // This runs after every edit, so each keystroke triggers a search with the full
                // current text; a null Editable becomes the string "null" through Kotlin's
                // nullable toString.
                fragment.applySearch(editable.toString())
            }
        })
    }


    fun initSearchBar() {
        searchBar = rootView.findViewById(R.id.historyOrderSearchEditText)
    }

}
