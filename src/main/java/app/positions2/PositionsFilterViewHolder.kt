/*
 * Renders and drives a row of filter tabs for a positions dashboard inside a RecyclerView.
 * Construction binds the child views, styles the tab matching selectedTab, then wires click
 * handlers. Each click stores the new index, restyles the row through refresh and passes the same
 * index to the fragment's selectTab. The current bot type in HopperSession decides whether the
 * short and reserved tabs are shown. Each time a tab is styled as selected, an analytics event is
 * logged, including on construction.
 */
package app.positions2

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.hopper.ui.PositionsDashboardFragment
import com.mellavel.BaseApplication
import com.mellavel.R
import pelmelix.android.sdk.SharedModels.Hopper.Enums.HopperBotType

/**
 * Positions Dashboard filter tabs row: Open/Order/Short/Reserved/History.
 */
class PositionsFilterViewHolder(
    var view: View,
    var selectedTab: Int,
    var fragment: PositionsDashboardFragment
) : RecyclerView.ViewHolder(view) {

    /**
     * Tab labels: the selected one becomes teal semibold, and the rest get the reset color with
     * the regular font.
     */
    lateinit var openText: TextView
    lateinit var orderText: TextView
    lateinit var shortText: TextView
    lateinit var reservedText: TextView
    lateinit var outputText: TextView
    lateinit var historyText: TextView

    /**
     * Tappable containers that receive click handlers. The short and reserved ones are hidden or
     * shown by refresh according to bot type.
     */
    lateinit var openButton: ConstraintLayout
    lateinit var orderButton: ConstraintLayout
    lateinit var shortButton: ConstraintLayout
    lateinit var reservedButton: ConstraintLayout
    lateinit var outputButton: ConstraintLayout
    lateinit var historyButton: ConstraintLayout

    /**
     * Marker views: only the selected tab's marker is VISIBLE, and all others are INVISIBLE.
     */
    lateinit var filterOpenIndicatorView: View
    lateinit var filterOrderIndicatorView: View
    lateinit var filterShortIndicatorView: View
    lateinit var filterReservedIndicatorView: View
    lateinit var filterOutputIndicatorView: View
    lateinit var filterHistoryIndicatorView: View

    lateinit var horizontalScrollView: HorizontalScrollView

    lateinit var rightButton: ImageView

    /**
     * Both fonts are fetched again from application resources on every reset and select call
     * rather than cached once; the non-null assertion throws if getFont returns null.
     */
    lateinit var regularFont: Typeface
    lateinit var boldFont: Typeface

    /**
     * Order matters: bindViews must fill the lateinit views before refresh and setClickListeners
     * touch them, or an UninitializedPropertyAccessException is thrown.
     */
    init {
        bindViews()
        refresh()
        setClickListeners()
    }

    /**
     * Looks up each view by id in the row's root view; a missing id makes findViewById return
     * null, which fails when assigned to a non-null property.
     */
    fun bindViews() {
        openText = view.findViewById(R.id.filterOpenText)
        orderText = view.findViewById(R.id.filterOrderText)
        shortText = view.findViewById(R.id.filterShortText)
        reservedText = view.findViewById(R.id.filterReservedText)
        historyText = view.findViewById(R.id.filterHistoryText)

        orderButton = view.findViewById(R.id.filterOrderButton)
        openButton = view.findViewById(R.id.filterOpenButton)
        shortButton = view.findViewById(R.id.filterShortButton)
        reservedButton = view.findViewById(R.id.filterReservedButton)
        historyButton = view.findViewById(R.id.filterHistoryButton)

        horizontalScrollView = view.findViewById(R.id.filterHorizontalScrollView)

        filterOpenIndicatorView = view.findViewById(R.id.filterOpenIndicatorView)
        filterOrderIndicatorView = view.findViewById(R.id.filterOrderIndicatorView)
        filterShortIndicatorView = view.findViewById(R.id.filterShortIndicatorView)
        filterReservedIndicatorView = view.findViewById(R.id.filterReservedIndicatorView)
        filterHistoryIndicatorView = view.findViewById(R.id.filterHistoryIndicatorView)

    }

    /**
     * Highlights only the history tab. It assumes resetFilterStyles already cleared the other
     * tabs, which refresh guarantees.
     */
    fun selectHistoryTab() {
        val fontId: Int = R.font.sourcesans_pro_semibold
        this.boldFont = ResourcesCompat.getFont(BaseApplication.instance, fontId)!!
        this.filterHistoryIndicatorView.visibility = View.VISIBLE
        this.historyText.setTextColor(
            ContextCompat.getColor(
                BaseApplication.instance,
                R.color.authentication_teal_color
            )
        )
        this.historyText.typeface = this.boldFont

        // Because refresh calls this, the event fires on construction and on every click, not only
        // on user choice.
        AnalyticsTracker.instance.logEvent2("history_selected_positions_dashboard", null)

    }

    /**
     * Same pattern as the history tab: the marker is shown, the label turns teal and semibold, and
     * a tab-specific event is logged.
     */
    fun selectOpenTab() {
        val fontId: Int = R.font.sourcesans_pro_semibold
        this.boldFont = ResourcesCompat.getFont(BaseApplication.instance, fontId)!!
        this.filterOpenIndicatorView.visibility = View.VISIBLE
        this.openText.setTextColor(
            ContextCompat.getColor(
                BaseApplication.instance,
                R.color.authentication_teal_color
            )
        )
        this.openText.typeface = this.boldFont

        AnalyticsTracker.instance.logEvent2("open_selected_positions_dashboard", null)
    }

    fun selectOrdersTab() {
        val fontId: Int = R.font.sourcesans_pro_semibold
        this.boldFont = ResourcesCompat.getFont(BaseApplication.instance, fontId)!!
        this.filterOrderIndicatorView.visibility = View.VISIBLE
        this.orderText.setTextColor(
            ContextCompat.getColor(
                BaseApplication.instance,
                R.color.authentication_teal_color
            )
        )
        this.orderText.typeface = this.boldFont

        AnalyticsTracker.instance.logEvent2("orders_selected_positions_dashboard", null)
    }

    /**
     * Runs even when refresh has just hidden the short tab, so a hidden tab can carry the selected
     * styling.
     */
    fun selectShortTab() {
        val fontId: Int = R.font.sourcesans_pro_semibold
        this.boldFont = ResourcesCompat.getFont(BaseApplication.instance, fontId)!!
        this.filterShortIndicatorView.visibility = View.VISIBLE
        this.shortText.setTextColor(
            ContextCompat.getColor(
                BaseApplication.instance,
                R.color.authentication_teal_color
            )
        )
        this.shortText.typeface = this.boldFont

        AnalyticsTracker.instance.logEvent2("short_selected_positions_dashboard", null)
    }

    fun selectReservedTab() {
        val fontId: Int = R.font.sourcesans_pro_semibold
        this.boldFont = ResourcesCompat.getFont(BaseApplication.instance, fontId)!!
        this.filterReservedIndicatorView.visibility = View.VISIBLE
        this.reservedText.setTextColor(
            ContextCompat.getColor(
                BaseApplication.instance,
                R.color.authentication_teal_color
            )
        )
        this.reservedText.typeface = this.boldFont

        AnalyticsTracker.instance.logEvent2("reserved_selected_positions_dashboard", null)
    }

    /**
     * Puts every tab into its unselected look so that exactly one tab can be highlighted
     * afterward.
     */
    fun resetFilterStyles() {
        this.regularFont = ResourcesCompat.getFont(
            BaseApplication.instance,
            R.font.sourcesans_pro_regular
        )!!
        this.boldFont = ResourcesCompat.getFont(
            BaseApplication.instance,
            R.font.sourcesans_pro_semibold
        )!!

        // INVISIBLE rather than GONE keeps each marker's space, so the row's layout does not shift
        // when the selection changes.
        this.filterOpenIndicatorView.visibility = View.INVISIBLE
        this.filterOrderIndicatorView.visibility = View.INVISIBLE
        this.filterShortIndicatorView.visibility = View.INVISIBLE
        this.filterReservedIndicatorView.visibility = View.INVISIBLE
        this.filterHistoryIndicatorView.visibility = View.INVISIBLE
        // The same literal color string is parsed for each label on every call.
        this.openText.setTextColor(Color.parseColor("#6D6C93"))
        this.historyText.setTextColor(Color.parseColor("#6D6C93"))
        this.orderText.setTextColor(Color.parseColor("#6D6C93"))
        this.shortText.setTextColor(Color.parseColor("#6D6C93"))
        this.reservedText.setTextColor(Color.parseColor("#6D6C93"))
        this.openText.typeface = this.regularFont
        this.historyText.typeface = this.regularFont
        this.orderText.typeface = this.regularFont
        this.shortText.typeface = this.regularFont
        this.reservedText.typeface = this.regularFont
    }

    /**
     * Rebuilds the whole row state from selectedTab and the session's bot type. It is safe to call
     * repeatedly because it resets first.
     */
    fun refresh() {
        resetFilterStyles()
        // With no hopper in the session, botType is null, both comparisons are true and the tabs
        // are shown. For example, a COPY_TRADING_HOPPER makes the first comparison false, so the
        // tabs are hidden.
        val isReservedShowed =
            HopperSession.instance.hopper?.botType != HopperBotType.COPY_TRADING_HOPPER &&
            HopperSession.instance.hopper?.botType != HopperBotType.INDEX_FUND_HOPPER

        if (isReservedShowed) {
            this.shortButton.visibility = View.VISIBLE
            this.shortButton.isEnabled = true
            this.reservedButton.visibility = View.VISIBLE
            this.reservedButton.isEnabled = true
        } else {
            // The tabs are hidden but keep their layout space and are also disabled, so the row's
            // tab positions stay the same for every bot type.
            this.shortButton.visibility = View.INVISIBLE
            this.shortButton.isEnabled = false
            this.reservedButton.visibility = View.INVISIBLE
            this.reservedButton.isEnabled = false
        }

        // Tab indices: 0 open, 1 orders, 2 short, 3 reserved, 5 history
        when (this.selectedTab) {
            0 -> this.selectOpenTab()
            1 -> this.selectOrdersTab()
            2 -> this.selectShortTab()
            3 -> this.selectReservedTab()
            5 -> this.selectHistoryTab()
            else -> {}
        }
    }

    /**
     * Each handler sets selectedTab before refresh so the new tab is highlighted, then tells the
     * fragment. The indices here must match the when branches in refresh.
     */
    fun setClickListeners() {
        this.openButton.setOnClickListener {
            this.selectedTab = 0
            refresh()
            // The fragment is notified after the row restyles itself. This handler does not wait
            // for the fragment to confirm the selection.
            fragment.selectTab(0)
        }
        this.orderButton.setOnClickListener {
            this.selectedTab = 1
            refresh()
            fragment.selectTab(1)
        }
        this.shortButton.setOnClickListener {
            this.selectedTab = 2
            refresh()
            fragment.selectTab(2)
        }
        this.reservedButton.setOnClickListener {
            this.selectedTab = 3
            refresh()
            fragment.selectTab(3)
        }
        this.historyButton.setOnClickListener {
            this.selectedTab = 5
            refresh()
            fragment.selectTab(5)
        }
    }
}
