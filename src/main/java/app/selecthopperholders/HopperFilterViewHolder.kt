/*
 * Drives one filter row shown in a RecyclerView: four tappable segments (all, enabled, disabled,
 * search) and a text field. Construction binds the child views, paints the current selectedOrder
 * and then attaches listeners, in that order, because the later two steps read the lateinit view
 * fields. A tap stores the new HopperFilter in selectedOrder, repaints through updateSelection and
 * hands the filter to the fragment's applyFilter. Typing forwards the text to applySearch. The
 * holder keeps the chosen filter itself, so the fragment learns of changes only through these two
 * calls.
 */
package app.selecthopperholders

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.filter.HopperFilter
import app.selecthopper.SelectHopperDialogFragment
import com.mellavel.R

class HopperFilterViewHolder(
        view: View,
        var selectedOrder: HopperFilter,
        var fragment: SelectHopperDialogFragment
        ) : RecyclerView.ViewHolder(view) {

    /**
     * Filled in by bindViews; touching any of these before it runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mainCell : ConstraintLayout
    lateinit var allOrderButton : ConstraintLayout
    lateinit var enabledOrderButton : ConstraintLayout
    lateinit var disabledOrderButton : ConstraintLayout
    lateinit var searchOrderButton : ConstraintLayout
    lateinit var allText : TextView
    lateinit var enabledText : TextView
    lateinit var disabledText : TextView
    lateinit var searchText: TextView
    lateinit var searchBar: EditText
    /**
     * Kept so bindViews can look up the children after the constructor's view parameter goes out
     * of scope.
     */
    var rootView = view

    /**
     * bindViews must come first, since updateSelection and bindListeners both dereference the
     * lateinit views.
     */
    init {
        bindViews()
        updateSelection()
        bindListeners()
    }

    /**
     * Each segment handler does the same three steps in order: store the filter, repaint, then
     * notify the fragment, so the row already shows the new choice when applyFilter runs.
     */
    fun bindListeners() {
        clearListeners()

        allOrderButton.setOnClickListener {
            selectedOrder = HopperFilter.ALL
            updateSelection()
            fragment.applyFilter(HopperFilter.ALL)
        }
        enabledOrderButton.setOnClickListener {
            selectedOrder = HopperFilter.ENABLED
            updateSelection()
            fragment.applyFilter(HopperFilter.ENABLED)
        }
        disabledOrderButton.setOnClickListener {
            selectedOrder = HopperFilter.DISABLED
            updateSelection()
            fragment.applyFilter(HopperFilter.DISABLED)
        }
        searchOrderButton.setOnClickListener {
            selectedOrder = HopperFilter.SEARCH
            updateSelection()
            fragment.applyFilter(HopperFilter.SEARCH)
        }

        // Only afterTextChanged acts, sending the whole current text after each edit; the other
        // two callbacks are left empty.
        searchBar.addTextChangedListener(object: TextWatcher
        {
            override fun afterTextChanged(s: Editable?)
            {
                fragment.applySearch(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
            {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
            {

            }
        })
    }

    // Highlights the selected filter; the cell grows to show the search bar only for SEARCH
    public fun updateSelection() {
        // Puts every segment back to the unselected look first, so only the branch below leaves
        // one highlighted.
        resetButtonColors()
        // Null when the fragment has no context, in which case the heights below fall back to 0.
        val scale = fragment.context?.resources?.displayMetrics?.density

        when (selectedOrder) {
            HopperFilter.ALL -> {
                // Height in dp converted to pixels, e.g. density 2.0 gives 50 × 2 = 100 px; SEARCH
                // uses 88 dp (176 px) to make room for the search bar.
                mainCell.layoutParams.height = (50 * (scale ?: 0f)).toInt()
                allOrderButton.setBackgroundResource(R.drawable.positions_filter_background_rounded)
                searchBar.visibility = android.view.View.GONE
                searchBar.isEnabled = false
                allText.setTextColor(Color.parseColor("#FFFFFF"))
                // Logged on each call, including the one from init, so creating a holder also
                // records an event.
                AnalyticsTracker.getInstance().logEvent2("select_hopper_filter_all", null)
            }
            HopperFilter.ENABLED -> {
                mainCell.layoutParams.height = (50 * (scale ?: 0f)).toInt()
                enabledOrderButton.setBackgroundResource(R.drawable.positions_filter_background_rounded)
                searchBar.visibility = android.view.View.GONE
                searchBar.isEnabled = false
                enabledText.setTextColor(Color.parseColor("#FFFFFF"))
                AnalyticsTracker.getInstance().logEvent2("select_hopper_filter_enable", null)
            }
            HopperFilter.DISABLED -> {
                mainCell.layoutParams.height = (50 * (scale ?: 0f)).toInt()
                disabledOrderButton.setBackgroundResource(R.drawable.positions_filter_background_rounded)
                searchBar.visibility = android.view.View.GONE
                searchBar.isEnabled = false
                disabledText.setTextColor(Color.parseColor("#FFFFFF"))
                AnalyticsTracker.getInstance().logEvent2("select_hopper_filter_disable", null)
            }
            HopperFilter.SEARCH -> {
                mainCell.layoutParams.height = (88 * (scale ?: 0f)).toInt()
                searchBar.visibility = android.view.View.VISIBLE
                searchBar.isEnabled = true
                searchOrderButton.setBackgroundResource(R.drawable.positions_filter_background_rounded)
                searchText.setTextColor(Color.parseColor("#FFFFFF"))
                AnalyticsTracker.getInstance().logEvent2("select_hopper_filter_search", null)
            }
        }
    }

    /**
     * Looks up every child id once on rootView; the other methods rely on these fields instead of
     * searching again.
     */
    fun bindViews() {
        mainCell = rootView.findViewById(R.id.cyvaToFilterCellMainView)
        allOrderButton = rootView.findViewById(R.id.cyvaToFilterAllButton)
        enabledOrderButton = rootView.findViewById(R.id.cyvaToFilterEnabledButton)
        disabledOrderButton = rootView.findViewById(R.id.cyvaToFilterDisabledButton)
        searchOrderButton = rootView.findViewById(R.id.cyvaToFilterSearchButton)

        allText = rootView.findViewById(R.id.cyvaToFilterAllText)
        enabledText = rootView.findViewById(R.id.cyvaToFilterEnabledText)
        disabledText = rootView.findViewById(R.id.cyvaToFilterDisabledText)
        searchText = rootView.findViewById(R.id.cyvaToFilterSearchText)
        searchBar = rootView.findViewById(R.id.cyvaToSearchEditText)
    }

    /**
     * Detaches the four segment click handlers so bindListeners starts from no handlers.
     */
    fun clearListeners(){
        allOrderButton.setOnClickListener(null)
        enabledOrderButton.setOnClickListener(null)
        disabledOrderButton.setOnClickListener(null)
        searchOrderButton.setOnClickListener(null)
    }

    /**
     * Sets the unselected background and text colour on all four segments; updateSelection then
     * overrides exactly one.
     */
    fun resetButtonColors() {
        allOrderButton.setBackgroundResource(R.drawable.select_hopper_filter_background_rounded)
        enabledOrderButton.setBackgroundResource(R.drawable.select_hopper_filter_background_rounded)
        disabledOrderButton.setBackgroundResource(R.drawable.select_hopper_filter_background_rounded)
        searchOrderButton.setBackgroundResource(R.drawable.select_hopper_filter_background_rounded)

        allText.setTextColor(Color.parseColor("#6D6C93"))
        enabledText.setTextColor(Color.parseColor("#6D6C93"))
        disabledText.setTextColor(Color.parseColor("#6D6C93"))
        searchText.setTextColor(Color.parseColor("#6D6C93"))
    }
}
