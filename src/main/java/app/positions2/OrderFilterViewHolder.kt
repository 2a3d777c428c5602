/*
 * Draws a row of four sort buttons and a search field inside a RecyclerView item, and reports the
 * user's choice to the positions dashboard fragment. Construction binds the views, styles the
 * filter passed in, and then wires the listeners. Each button click stores its filter in
 * selectedFilter, restyles the row through applyFilterSelection and calls
 * fragment.changeSortOrder. Every edit in the search field is sent to fragment.applySearch.
 * resetFilterStyles and applyFilterSelection work as a pair: the first paints every button as
 * unselected, and the second highlights the current one and sets the row height.
 */
package app.positions2

import android.graphics.Color
import android.graphics.PorterDuff
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import app.analytics.AnalyticsTracker
import app.hopper.ui.PositionsDashboardFragment

import com.mellavel.R

import types.OrderFilterType

/**
 * Holds the fragment, so every style change and search edit is routed straight to the dashboard
 * that owns this row.
 */
class OrderFilterViewHolder(
    view: View,
    selectedOrder: OrderFilterType,
    fragment: PositionsDashboardFragment
) : RecyclerView.ViewHolder(view) {

    /**
     * These lateinit view fields are assigned only in bindViews, and reading any of them earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var profitOrderButton: ConstraintLayout
    lateinit var dateOrderButton: ConstraintLayout
    lateinit var alphabeticOrderButton: ConstraintLayout
    lateinit var searchOrderButton: ConstraintLayout

    lateinit var orderViewHolderConstraintLayout: ConstraintLayout

    lateinit var searchBar: EditText
    lateinit var arrowIcon: ImageView
    lateinit var profitText: TextView
    lateinit var profitOrderText: TextView
    lateinit var dateOrderText: TextView
    lateinit var alphabeticOrderText: TextView
    lateinit var searchOrderText: TextView


    var rootView: View
    var fragment: PositionsDashboardFragment

    /**
     * Starts as the constructor's selectedOrder; each button click overwrites it before
     * applyFilterSelection reads it.
     */
    var selectedFilter: OrderFilterType

    /**
     * The order matters. Views must be bound before styling, and styling runs before the listeners
     * exist, so clearing the search text here never reaches fragment.applySearch.
     */
    init {
        this.rootView = view
        this.fragment = fragment
        selectedFilter = selectedOrder
        bindViews()
        bindViews()

        applyFilterSelection()
        setupListeners()

    }

    /**
     * setupListeners calls this first, so each button holds a single click handler; the search
     * field's TextWatcher is not removed here.
     */
    fun clearClickListeners() {
        profitOrderButton.setOnClickListener(null)
        dateOrderButton.setOnClickListener(null)
        alphabeticOrderButton.setOnClickListener(null)
        searchOrderButton.setOnClickListener(null)
    }

    /**
     * Sets the unselected look: a clear background on all four buttons and the same grey on the
     * labels and the arrow icon. applyFilterSelection depends on this to undo the previous
     * highlight, because it restyles only the selected button.
     */
    fun resetFilterStyles() {
        profitOrderButton.setBackgroundResource(R.drawable.positions_filter_clear_background)
        dateOrderButton.setBackgroundResource(R.drawable.positions_filter_clear_background)
        alphabeticOrderButton.setBackgroundResource(R.drawable.positions_filter_clear_background)
        searchOrderButton.setBackgroundResource(R.drawable.positions_filter_clear_background)

        arrowIcon.setColorFilter(Color.parseColor("#6D6C93"), PorterDuff.Mode.SRC_IN)

        profitText.setTextColor(Color.parseColor("#6D6C93"))
        dateOrderText.setTextColor(Color.parseColor("#6D6C93"))
        alphabeticOrderText.setTextColor(Color.parseColor("#6D6C93"))
        searchOrderText.setTextColor(Color.parseColor("#6D6C93"))
    }


    /**
     * Each button runs the same three steps in order: store the filter, restyle, then notify the
     * fragment. The fragment is therefore told only after the row already shows the new selection.
     */
    fun setupListeners() {
        clearClickListeners()
        profitOrderButton.setOnClickListener {
            selectedFilter = OrderFilterType.PROFIT
            applyFilterSelection()
            fragment.changeSortOrder(selectedFilter)
        }

        dateOrderButton.setOnClickListener {
            selectedFilter = OrderFilterType.DATE
            applyFilterSelection()
            fragment.changeSortOrder(selectedFilter)
        }

        alphabeticOrderButton.setOnClickListener {
            selectedFilter = OrderFilterType.ALPHABETICAL
            applyFilterSelection()
            fragment.changeSortOrder(selectedFilter)
        }

        searchOrderButton.setOnClickListener {
            selectedFilter = OrderFilterType.SEARCH
            applyFilterSelection()
            fragment.changeSortOrder(selectedFilter)
        }
        // Sends the whole current text on every edit; beforeTextChanged and afterTextChanged do
        // nothing. When the field holds text, the clear() in applyFilterSelection also triggers
        // this, so leaving search sends an empty query.
        searchBar.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                fragment.applySearch(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    /**
     * Resets all styles, then handles the selected filter: it sets the row height in dp converted
     * to pixels, turns that button's label white and logs one analytics event. The three
     * non-search filters use 45 dp and clear, hide and disable the search field; SEARCH shows the
     * field and keeps any text it already has.
     */
    fun applyFilterSelection() {
        resetFilterStyles()

        when (selectedFilter) {
            OrderFilterType.PROFIT -> {
                // The height is 45 dp times the display density: density 2.0 gives 90 px and 3.0
                // gives 135 px. Without a fragment context the density falls back to 0, which
                // makes the height 0 px.
                orderViewHolderConstraintLayout.layoutParams.height = (45 * (fragment.context?.resources?.displayMetrics?.density
                    ?: 0f)).toInt()
                profitOrderButton.setBackgroundResource(R.drawable.positions_filter_background_rounded)

                searchBar.text.clear()
                searchBar.visibility = View.GONE
                searchBar.isEnabled = false

                profitText.setTextColor(Color.parseColor("#FFFFFF"))
                arrowIcon.setColorFilter(Color.parseColor("#6D6C93"), PorterDuff.Mode.SRC_IN)
                AnalyticsTracker.getInstance().logEvent("order_filter_positions_dashboard", null)
            }

            OrderFilterType.DATE -> {
                orderViewHolderConstraintLayout.layoutParams.height = (45 * (fragment.context?.resources?.displayMetrics?.density
                    ?: 0f)).toInt()
                dateOrderButton.setBackgroundResource(R.drawable.positions_filter_background_rounded)

                searchBar.text.clear()
                searchBar.visibility = View.GONE
                searchBar.isEnabled = false

                dateOrderText.setTextColor(Color.parseColor("#FFFFFF"))
                arrowIcon.setColorFilter(Color.parseColor("#6D6C93"), PorterDuff.Mode.SRC_IN)
                AnalyticsTracker.getInstance().logEvent("order_filter_positions_dashboard", null)
            }

            OrderFilterType.ALPHABETICAL -> {
                orderViewHolderConstraintLayout.layoutParams.height = (45 * (fragment.context?.resources?.displayMetrics?.density
                    ?: 0f)).toInt()
                alphabeticOrderButton.setBackgroundResource(R.drawable.positions_filter_background_rounded)

                searchBar.text.clear()
                searchBar.visibility = View.GONE
                searchBar.isEnabled = false

                alphabeticOrderText.setTextColor(Color.parseColor("#FFFFFF"))
                // Only ALPHABETICAL tints the arrow icon white, matching the icon's alphabetical
                // id; every other branch leaves it grey.
                arrowIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN)
                AnalyticsTracker.getInstance().logEvent("order_filter_positions_dashboard", null)
            }

            OrderFilterType.SEARCH -> {
                orderViewHolderConstraintLayout.layoutParams.height =
                    (88 * (fragment.context?.resources?.displayMetrics?.density ?: 0f)).toInt()
                searchBar.visibility = View.VISIBLE
                searchBar.isEnabled = true
                searchOrderButton.setBackgroundResource(R.drawable.positions_filter_background_rounded)

                searchOrderText.setTextColor(Color.parseColor("#FFFFFF"))
                arrowIcon.setColorFilter(Color.parseColor("#6D6C93"), PorterDuff.Mode.SRC_IN)
                AnalyticsTracker.getInstance().logEvent("order_filter_positions_dashboard", null)
            }
            else -> {}
        }
    }

    /**
     * Looks up each view by id in rootView. The id must resolve to the declared field type, or the
     * assignment fails with a cast error.
     */
    fun bindViews() {
        profitOrderButton = rootView.findViewById(R.id.positionFilterProfitButton)
        dateOrderButton = rootView.findViewById(R.id.positionFilterDateButton)
        alphabeticOrderButton = rootView.findViewById(R.id.positionFilterAlphabeticalButton)
        searchOrderButton = rootView.findViewById(R.id.positionFilterSearchButton)

        orderViewHolderConstraintLayout = rootView.findViewById(R.id.orderViewHolderConstraintLayout)

        searchBar = rootView.findViewById(R.id.orderSearchEditText)
        arrowIcon = rootView.findViewById(R.id.alphabeticalArrowIcon)

        profitText = rootView.findViewById(R.id.positionFilterProfitText)
        dateOrderText = rootView.findViewById(R.id.positionFilterDateText)
        alphabeticOrderText = rootView.findViewById(R.id.positionFilterAlphabeticalText)
        searchOrderText = rootView.findViewById(R.id.positionFilterSearchText)

    }
}
