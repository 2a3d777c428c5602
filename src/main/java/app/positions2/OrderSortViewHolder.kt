/*
 * Shows a row of sort-order buttons and a search field for the positions dashboard inside a
 * RecyclerView. Construction looks up the views, styles the row for the starting order, then wires
 * the listeners. A button click stores the new order in selectedOrder, restyles the row through
 * applySelection, and only then calls fragment.changeSortOrder. Text typed into the search bar
 * goes to fragment.applySearch after each edit. The views are lateinit, so bindViews has to run
 * before any other method touches them.
 */
package app.positions2

import types.OrderFilterType
import app.analytics.AnalyticsTracker
import app.hopper.ui.PositionsDashboardFragment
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
import com.mellavel.R

/**
 * selectedOrder starts as the order passed in by the caller and is overwritten by each button
 * click, so it always holds the order last shown as selected.
 */
class OrderSortViewHolder(view: View, var selectedOrder: OrderFilterType, var fragment: PositionsDashboardFragment): RecyclerView.ViewHolder(view) {
    /**
     * Holds the inflated row, and bindViews resolves all child views from it.
     */
    var rootView: View
    lateinit var cell: ConstraintLayout
    lateinit var resultOrderButton: ConstraintLayout
    lateinit var actualOrderButton: ConstraintLayout
    lateinit var ageOrderButton: ConstraintLayout
    lateinit var alphabeticOrderButton: ConstraintLayout
    lateinit var searchOrderButton: ConstraintLayout
    lateinit var resultOrderText: TextView
    lateinit var actualOrderText: TextView
    lateinit var ageOrderText: TextView
    lateinit var alphabeticOrderText: TextView
    lateinit var searchOrderText: TextView
    lateinit var arrowIcon: ImageView
    lateinit var searchBar: EditText
    /**
     * The order here matters: the lateinit views must be bound before styling. Styling also runs
     * before the search watcher is attached, so clearing the bar during setup sends no search to
     * the fragment.
     */
    init {
        this.rootView = view
        bindViews()
        applySelection()
        bindListeners()
    }

    fun bindViews() {
        cell = rootView.findViewById(R.id.shortOrderCellParentView)
        resultOrderButton = rootView.findViewById(R.id.shortOrderResultButton)
        actualOrderButton = rootView.findViewById(R.id.shortOrderActualButton)
        ageOrderButton = rootView.findViewById(R.id.shortOrderDateButton)
        alphabeticOrderButton = rootView.findViewById(R.id.shortOrderAlphabeticalButton)
        searchOrderButton = rootView.findViewById(R.id.shortOrderSearchButton)
        resultOrderText = rootView.findViewById(R.id.shortOrderResultText)
        actualOrderText = rootView.findViewById(R.id.shortOrderActualText)
        ageOrderText = rootView.findViewById(R.id.shortOrderDateText)
        alphabeticOrderText = rootView.findViewById(R.id.shortOrderAlphabeticalText)
        searchOrderText = rootView.findViewById(R.id.shortOrderSearchText)
        arrowIcon = rootView.findViewById(R.id.shortOrderArrowIcon)
        searchBar = rootView.findViewById(R.id.shortOrderSearchEditText)
    }

    /**
     * Each click handler follows the same steps: store the order, restyle, then tell the fragment.
     */
    fun bindListeners() {
        // setOnClickListener already replaces an earlier listener. The search-bar watcher is not
        // removed here, so it is added again on every call.
        clearClickListeners()
        resultOrderButton.setOnClickListener {
            selectedOrder = OrderFilterType.RESULT
            applySelection()
            fragment.changeSortOrder(selectedOrder)
        }
        actualOrderButton.setOnClickListener {
            selectedOrder = OrderFilterType.ACTUAL
            applySelection()
            fragment.changeSortOrder(selectedOrder)
        }
        ageOrderButton.setOnClickListener {
            selectedOrder = OrderFilterType.DATE
            applySelection()
            fragment.changeSortOrder(selectedOrder)
        }
        alphabeticOrderButton.setOnClickListener {
            selectedOrder = OrderFilterType.ALPHABETICAL
            applySelection()
            fragment.changeSortOrder(selectedOrder)
        }
        searchOrderButton.setOnClickListener {
            selectedOrder = OrderFilterType.SEARCH
            applySelection()
            fragment.changeSortOrder(selectedOrder)
        }
        // Only afterTextChanged acts. When a non-search button is clicked and the bar holds text,
        // applySelection clears it. That edit fires this watcher with an empty string before
        // changeSortOrder runs.
        searchBar.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                fragment.applySearch(s.toString())
            }
        })
    }

    fun clearClickListeners() {
        resultOrderButton.setOnClickListener(null)
        actualOrderButton.setOnClickListener(null)
        ageOrderButton.setOnClickListener(null)
        alphabeticOrderButton.setOnClickListener(null)
        searchOrderButton.setOnClickListener(null)
    }

    /**
     * Resets all five buttons to the clear background and all labels and the arrow to the same
     * grey. A branch in applySelection then highlights only one button.
     */
    fun applyDefaultStyles() {
        resultOrderButton.setBackgroundResource(R.drawable.positions_filter_clear_background)
        actualOrderButton.setBackgroundResource(R.drawable.positions_filter_clear_background)
        ageOrderButton.setBackgroundResource(R.drawable.positions_filter_clear_background)
        alphabeticOrderButton.setBackgroundResource(R.drawable.positions_filter_clear_background)
        searchOrderButton.setBackgroundResource(R.drawable.positions_filter_clear_background)

        resultOrderText.setTextColor(Color.parseColor("#6D6C93"))
        actualOrderText.setTextColor(Color.parseColor("#6D6C93"))
        ageOrderText.setTextColor(Color.parseColor("#6D6C93"))
        alphabeticOrderText.setTextColor(Color.parseColor("#6D6C93"))
        searchOrderText.setTextColor(Color.parseColor("#6D6C93"))
        arrowIcon.setColorFilter(Color.parseColor("#6D6C93"), PorterDuff.Mode.SRC_IN)
    }

    /**
     * Always resets to the default styles first, so the previous highlight never remains. Every
     * handled order logs the same analytics event, including the call made during construction.
     * Any other value leaves every button in default style, keeps the cell height and logs
     * nothing.
     */
    fun applySelection() {
        applyDefaultStyles()
        // Cell height is given in dp and scaled by screen density; the search mode is taller to show the search bar
        when (selectedOrder) {
            OrderFilterType.RESULT -> {
                // If the fragment has no context, the density falls back to 0, and the cell height
                // below becomes 0 pixels.
                val scale = fragment.context?.resources?.displayMetrics?.density ?: 0f
                // For example, at density 2.0 the cell height is 45 × 2 = 90 pixels, and toInt
                // truncates fractions.
                cell.layoutParams.height = (45 * scale).toInt()
                resultOrderButton.setBackgroundResource(R.drawable.positions_filter_background_rounded)
                // Leaving search mode empties and hides the bar, so an earlier query does not stay
                // on the screen or stay in effect.
                searchBar.text.clear()
                searchBar.visibility = View.GONE
                searchBar.isEnabled = false
                resultOrderText.setTextColor(Color.parseColor("#FFFFFF"))
                AnalyticsTracker.getInstance().logEvent2("order_filter_positions_dashboard",null)
            }
            OrderFilterType.ACTUAL -> {
                val scale = fragment.context?.resources?.displayMetrics?.density ?: 0f
                cell.layoutParams.height = (45 * scale).toInt()
                actualOrderButton.setBackgroundResource(R.drawable.positions_filter_background_rounded)
                searchBar.text.clear()
                searchBar.visibility = View.GONE
                searchBar.isEnabled = false
                actualOrderText.setTextColor(Color.parseColor("#FFFFFF"))
                AnalyticsTracker.getInstance().logEvent2("order_filter_positions_dashboard",null)
            }
            OrderFilterType.DATE -> {
                val scale = fragment.context?.resources?.displayMetrics?.density ?: 0f
                cell.layoutParams.height = (45 * scale).toInt()
                ageOrderButton.setBackgroundResource(R.drawable.positions_filter_background_rounded)
                searchBar.text.clear()
                searchBar.visibility = View.GONE
                searchBar.isEnabled = false
                ageOrderText.setTextColor(Color.parseColor("#FFFFFF"))
                AnalyticsTracker.getInstance().logEvent2("order_filter_positions_dashboard",null)
            }
            OrderFilterType.ALPHABETICAL -> {
                val scale = fragment.context?.resources?.displayMetrics?.density ?: 0f
                cell.layoutParams.height = (45 * scale).toInt()
                alphabeticOrderButton.setBackgroundResource(R.drawable.positions_filter_background_rounded)
                searchBar.text.clear()
                searchBar.visibility = View.GONE
                searchBar.isEnabled = false
                alphabeticOrderText.setTextColor(Color.parseColor("#FFFFFF"))
                // Alphabetical is the only order that turns the arrow icon white. In every other
                // order it keeps the grey set by applyDefaultStyles.
                arrowIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN)
                AnalyticsTracker.getInstance().logEvent2("order_filter_positions_dashboard",null)
            }
            OrderFilterType.SEARCH -> {
                val scale = fragment.context?.resources?.displayMetrics?.density ?: 0f
                // At density 2.0 this is 88 × 2 = 176 pixels, which leaves room for the visible
                // search bar. The text is not cleared, so an existing query stays in the bar.
                cell.layoutParams.height = (88 * scale).toInt()
                searchOrderButton.setBackgroundResource(R.drawable.positions_filter_background_rounded)
                searchBar.visibility = View.VISIBLE
                searchBar.isEnabled = true
                searchOrderText.setTextColor(Color.parseColor("#FFFFFF"))
                AnalyticsTracker.getInstance().logEvent2("order_filter_positions_dashboard",null)
            }
            else -> {

            }
        }
    }
}
