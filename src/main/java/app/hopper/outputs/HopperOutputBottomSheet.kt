/*
 * Shows a bottom-sheet dialog listing hopper outputs fetched through PelmelixHopper.getOutput,
 * with three tabs that narrow the list to all, info or error entries. onCreateView binds the
 * views, attaches a HopperOutputAdapter over allOutputs and starts the first reloadOutputs. Each
 * tab tap restyles the tabs, stores the choice in currentFilter and reloads. reloadOutputs fetches
 * on the IO dispatcher, then on the main dispatcher runs the result through filterOutputs, which
 * reads currentFilter at that moment, and refills allOutputs in place. The sheet is stretched to
 * nearly the full screen height once the dialog is shown.
 */
package app.hopper.outputs

import ui.output.HopperOutputAdapter
import android.app.Activity
import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.HopperSession
import app.ui.utils.FocusHelper
import com.mellavel.BaseApplication
import com.mellavel.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperOutput
import filters.OutputFilter
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper
import unnamed.HopperSearchOptionsItemEntry
import unnamed.HopperSearchOptionsItemSortField
import unnamed.HopperSearchOptionsItemSortOrder

class HopperOutputBottomSheet : BottomSheetDialogFragment() {

    lateinit var rootView: View
    lateinit var closeButton: ImageView
    lateinit var title: TextView

    lateinit var allButton: ConstraintLayout
    lateinit var allText: TextView
    lateinit var allLine: CardView

    lateinit var infoButton: ConstraintLayout
    lateinit var infoText: TextView
    lateinit var infoLine: CardView

    lateinit var errorButton: ConstraintLayout
    lateinit var errorText: TextView
    lateinit var errorLine: CardView

    lateinit var progressBar: ProgressBar

    lateinit var recycler: RecyclerView

    /**
     * Selected tab, read by filterOutputs when a fetch result arrives. It starts at ALL, so the
     * first load is sorted rather than filtered, and tapping the All tab before any other tab is
     * ignored.
     */
    var currentFilter: OutputFilter = OutputFilter.ALL;

    /**
     * Set in onCreateView and replaced by refreshAdapter; reloadOutputs only builds a new one
     * through refreshAdapter when this is still null.
     */
    private var adapter: HopperOutputAdapter? = null

    /**
     * Backing list handed to the adapter. reloadOutputs clears and refills this same instance
     * rather than assigning a new list, so any reference the adapter holds to it sees the new
     * rows.
     */
    var allOutputs: MutableList<HopperOutput> = mutableListOf<HopperOutput>()
    var infoOutputs: MutableList<HopperOutput> = mutableListOf<HopperOutput>()
    var errorOutputs: MutableList<HopperOutput> = mutableListOf<HopperOutput>()

    lateinit var regularFont: Typeface
    lateinit var boldFont: Typeface

    /**
     * The cast fails if context is null or not an Activity; the result is the display height in
     * raw pixels.
     */
    private fun getScreenHeight(): Int {
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

    /**
     * Runs from the show listener, and the !! throws if the design_bottom_sheet container is not
     * found. The height is the screen height minus 50 raw pixels, so a 2400-pixel display gives a
     * 2350-pixel sheet. The behavior is then forced to STATE_EXPANDED so the sheet opens at that
     * height instead of a collapsed peek height.
     */
    private fun applyBottomSheetHeight(dialog: BottomSheetDialog) {
        val bottomSheet = dialog
            .findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
        val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(bottomSheet!!)
        val layoutParams = bottomSheet.layoutParams
        val windowHeight: Int = getScreenHeight()
        val topOffset =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                30f,
                (context ?: requireContext()).resources.displayMetrics
            )
        if (layoutParams != null) {
            // Nearly the full screen height, leaving a small gap at the top
            layoutParams.height = windowHeight - 50
        }
        // Reassigning layoutParams makes the view request a new layout, which changing the height
        // field alone would not trigger.
        bottomSheet.layoutParams = layoutParams

        // Setting the state of the bottomSheet to BottomSheetBehavior.STATE_EXPANDED
        // will show the full bottomSheet
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Shows the spinner, then fetches on a background thread; the callback hops back to
     * Dispatchers.Main because it touches views and the adapter.
     */
    fun reloadOutputs() {
        showProgress()

        CoroutineScope(Dispatchers.IO).launch {
            val currentDate = Date()

            // Request outputs from one month ago up to two days ahead
            val endDate = Calendar.getInstance();
            endDate.add(Calendar.MONTH, -1);

            val startDate = Calendar.getInstance();
            startDate.add(Calendar.DATE, 2);

            val cdDateStart: java.util.Date = startDate.getTime();
            val cdDateEnd: java.util.Date = endDate.getTime();
            // With no current hopper, the id falls back to an empty string rather than skipping
            // the request.
            var hopperId = HopperSession.getInstance().getHopper()?.id ?: ""
            // endDate (now minus one calendar month) is passed before startDate (now plus two
            // days). The entry kind, sort field, sort order and the two trailing numbers are
            // fixed, so switching tabs changes only the client-side filtering in filterOutputs,
            // not the request.
            PelmelixHopper.getOutput(
                hopperId,
                cdDateEnd,
                cdDateStart,
                HopperSearchOptionsItemEntry.INFO,
                HopperSearchOptionsItemSortField.ENTRY_DATE,
                HopperSearchOptionsItemSortOrder.DESCENDING,
                1,
                20
            ) { hopperOutput, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    // On error the message is only printed and the spinner hidden; the rows
                    // already shown stay as they were.
                    if (error != null) {
                        println(error)
                        hideProgress()
                    } else {
                        // A null result is treated as an empty list.
                        val hopperOutpuList = hopperOutput ?: listOf<HopperOutput>()
                        val list = hopperOutpuList.toMutableList();
                        // Skips applying the result if the fragment was detached while the request
                        // was in flight, since refreshAdapter needs an attached fragment;
                        // hideProgress below still runs.
                        if (this@HopperOutputBottomSheet.isAdded) {
                            // An empty result leaves allOutputs and the adapter untouched, so the
                            // rows from the previous load remain visible.
                            if (list.isNotEmpty()) {
                                val dataList = this@HopperOutputBottomSheet.filterOutputs(list)
                                // Both branches refill allOutputs in place. They differ only in
                                // whether refreshAdapter builds a fresh adapter or the existing
                                // one is told to redraw everything.
                                if (adapter == null) {
                                    // Initialize the adapter if it hasn't been initialized yet
                                    allOutputs.clear()
                                    allOutputs.addAll(dataList)
                                    refreshAdapter()
                                } else {
                                    // Update the data set and notify the adapter
                                    allOutputs.clear()
                                    allOutputs.addAll(dataList)
                                    adapter?.notifyDataSetChanged()
                                }
                            }

                        }
                        // Runs whether or not the fragment is still added, relying on progressBar
                        // having been bound in onCreateView.
                        hideProgress()
                    }
                }
            }
        }
    }

    /**
     * This and hideProgress require bindViews to have run, because progressBar is lateinit and
     * throws if read earlier.
     */
    fun showProgress() {
        this@HopperOutputBottomSheet.progressBar.visibility = View.VISIBLE
    }

    fun hideProgress() {
        this@HopperOutputBottomSheet.progressBar.visibility = View.GONE
    }

    /**
     * Does nothing if INFO is already selected, so a repeated tap does not start another fetch.
     * Otherwise it gives the Info tab the bold font, teal text and a teal indicator, and resets
     * the other two tabs to regular gray text with the faint line color. Only then does it set
     * currentFilter and reload, so filterOutputs sees INFO when the new result arrives.
     */
    public fun selectInfoFilter() {
        if (currentFilter !== OutputFilter.INFO) {
            allText.typeface = regularFont
            infoText.typeface = boldFont
            errorText.typeface = regularFont

            allText.setTextColor(
                ContextCompat.getColor(
                    BaseApplication.instance,
                    R.color.positions_open_gray_title_color
                )
            )

            infoText.setTextColor(
                ContextCompat.getColor(
                    BaseApplication.instance, R.color.authentication_teal_color
                )
            )

            errorText.setTextColor(
                ContextCompat.getColor(
                    BaseApplication.instance,
                    R.color.positions_open_gray_title_color
                )
            )

            allLine.setBackgroundColor(
                ContextCompat.getColor(
                    BaseApplication.instance,
                    R.color.background_line_with_opacity_color
                )
            )

            infoLine.setBackgroundColor(
                ContextCompat.getColor(
                    BaseApplication.instance, R.color.authentication_teal_color
                )
            )

            errorLine.setBackgroundColor(
                ContextCompat.getColor(
                    BaseApplication.instance,
                    R.color.background_line_with_opacity_color
                )
            )

            currentFilter = OutputFilter.INFO
            reloadOutputs()
        }
    }

    /**
     * Changes the filter and reloads without restyling the tabs. It also skips the
     * already-selected check the select methods use, so it always starts a fetch.
     */
    fun setFilter(order: OutputFilter) {
        currentFilter = order
        reloadOutputs()
    }

    /**
     * ALL returns every entry sorted newest first by logTime. INFO and ERROR keep the order
     * getOutput returned and keep only entries whose logType contains the lowercase word, matched
     * case-sensitively; entries with a null logType are dropped. For example, logType "info" and
     * "debug-info" pass INFO, while "Info" does not.
     */
    public fun filterOutputs(dataList: List<HopperOutput>): List<HopperOutput> {
        val output = when (currentFilter) {
            OutputFilter.ALL -> {
                dataList.sortedByDescending { it.logTime }
            }

            OutputFilter.INFO -> {
                dataList.filter { it.logType?.contains("info") ?: false }
            }

            OutputFilter.ERROR -> {
                dataList.filter { it.logType?.contains("error") ?: false }
            }
        }

        return output
    }

    /**
     * Same pattern as selectInfoFilter, for the All tab. Since currentFilter starts at ALL, this
     * does nothing until another tab has been chosen.
     */
    public fun selectAllFilter() {
        if (currentFilter !== OutputFilter.ALL) {
            allText.setTypeface(boldFont);
            infoText.setTypeface(regularFont);
            errorText.setTypeface(regularFont);

            allText.setTextColor(
                ContextCompat.getColor(
                    BaseApplication.instance,
                    R.color.authentication_teal_color
                )
            )
            infoText.setTextColor(
                ContextCompat.getColor(
                    BaseApplication.instance,
                    R.color.positions_open_gray_title_color
                )
            )
            errorText.setTextColor(
                ContextCompat.getColor(
                    BaseApplication.instance,
                    R.color.positions_open_gray_title_color
                )
            )

            allLine.setBackgroundColor(
                ContextCompat.getColor(
                    BaseApplication.instance,
                    R.color.authentication_teal_color
                )
            )
            infoLine.setBackgroundColor(
                ContextCompat.getColor(
                    BaseApplication.instance,
                    R.color.background_line_with_opacity_color
                )
            )
            errorLine.setBackgroundColor(
                ContextCompat.getColor(
                    BaseApplication.instance,
                    R.color.background_line_with_opacity_color
                )
            )

            currentFilter = OutputFilter.ALL
            reloadOutputs()
        }
    }

    /**
     * Same pattern as selectInfoFilter, highlighting errorText and errorLine for the Error tab.
     */
    public fun selectErrorFilter() {
        if (currentFilter !== OutputFilter.ERROR) {
            allText.typeface = regularFont
            infoText.typeface = regularFont
            errorText.typeface = boldFont

            allText.setTextColor(
                ContextCompat.getColor(
                    BaseApplication.instance,
                    R.color.positions_open_gray_title_color
                )
            )

            infoText.setTextColor(
                ContextCompat.getColor(
                    BaseApplication.instance,
                    R.color.positions_open_gray_title_color
                )
            )

            errorText.setTextColor(
                ContextCompat.getColor(
                    BaseApplication.instance, R.color.authentication_teal_color
                )
            )

            allLine.setBackgroundColor(
                ContextCompat.getColor(
                    BaseApplication.instance,
                    R.color.background_line_with_opacity_color
                )
            )

            infoLine.setBackgroundColor(
                ContextCompat.getColor(
                    BaseApplication.instance,
                    R.color.background_line_with_opacity_color
                )
            )

            errorLine.setBackgroundColor(
                ContextCompat.getColor(
                    BaseApplication.instance, R.color.authentication_teal_color
                )
            )

            currentFilter = OutputFilter.ERROR
            reloadOutputs()
        }
    }

    /**
     * The style must be set here, before onCreateDialog builds the dialog, for the theme to apply
     * to it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            STYLE_NORMAL,
            R.style.AppBottomSheetDialogTheme
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // The height is applied once the dialog is shown, after the fragment's view has been
        // placed in it, so applyBottomSheetHeight can find the design_bottom_sheet container.
        dialog.setOnShowListener {
            applyBottomSheetHeight(it as BottomSheetDialog)
        }

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because DialogFragment adds the returned view to the dialog
        // itself.
        rootView =
            inflater.inflate(
                R.layout.fragment_hopper_output_bottom_sheet_screen,
                container,
                false
            )

        // bindViews must run before bindClickListeners and everything below, since they read the
        // lateinit view fields.
        bindViews()
        bindClickListeners()

        // The cast relies on the superclass onCreateDialog returning a BottomSheetDialog. A
        // DialogFragment has already created its dialog by the time onCreateView runs.
        val sheetDialog : BottomSheetDialog = dialog as BottomSheetDialog
        sheetDialog.getBehavior().setDraggable(true);
        if (rootView is ViewGroup) {
            FocusHelper.makeTextViewsNonEditable(rootView as ViewGroup)
        }

        this.recycler.layoutManager =
            LinearLayoutManager(context ?: requireContext(), LinearLayoutManager.VERTICAL, false)
        // Clearing first means a recreated view starts empty instead of showing rows the fragment
        // kept from an earlier view.
        allOutputs.clear()

        adapter = HopperOutputAdapter(context ?: requireContext(), allOutputs)
        this.recycler.adapter = adapter

        // Because adapter is already set here, the first result goes through the
        // notifyDataSetChanged branch of reloadOutputs.
        reloadOutputs()

        return rootView
    }


    /**
     * Replaces both the layout manager and the adapter over allOutputs. It is skipped when the
     * fragment isn't added, because requireContext would throw.
     */
    fun refreshAdapter() {
        if (this@HopperOutputBottomSheet.isAdded) {
            this@HopperOutputBottomSheet.recycler.layoutManager =
                LinearLayoutManager(
                    context ?: requireContext(),
                    LinearLayoutManager.VERTICAL,
                    false
                )
            adapter =
                HopperOutputAdapter(context ?: requireContext(), allOutputs)
            this@HopperOutputBottomSheet.recycler.adapter = adapter
        }
    }

    /**
     * Each tab routes to its select method, which ignores taps on the already-selected tab; the
     * close button just dismisses the dialog.
     */
    fun bindClickListeners() {
        allButton.setOnClickListener { selectAllFilter() }
        infoButton.setOnClickListener { selectInfoFilter() }
        errorButton.setOnClickListener { selectErrorFilter() }

        closeButton.setOnClickListener { dismiss() }
    }

    /**
     * Every id must exist in the inflated layout, because a missing view puts a null into a
     * non-null lateinit field and fails at that assignment.
     */
    fun bindViews() {
        this.title = rootView.findViewById(R.id.outputsScreenTitleText)

        this.recycler = rootView.findViewById(R.id.outputRecyclerView)

        this.progressBar = rootView.findViewById(R.id.outputProgressBar)

        this.closeButton = rootView.findViewById(R.id.outputCloseButton)

        this.allButton = rootView.findViewById(R.id.outputFilterAllButton)
        this.infoButton = rootView.findViewById(R.id.outputFilterInfoButton)
        this.errorButton = rootView.findViewById(R.id.outputFilterErrorButton)

        this.allText = rootView.findViewById(R.id.outputFilterAllText)
        this.infoText = rootView.findViewById(R.id.outputFilterInfoText)
        this.errorText = rootView.findViewById(R.id.outputFilterErrorText)

        this.allLine = rootView.findViewById(R.id.outputFilterAllIndicatorView)
        this.infoLine = rootView.findViewById(R.id.outputFilterInfoIndicatorView)
        this.errorLine = rootView.findViewById(R.id.outputFilterErrorIndicatorView)

        // getFont returns null when the font can't be loaded, and the !! turns that into an
        // exception while the views are being bound.
        regularFont = ResourcesCompat.getFont(
            context ?: requireContext(), R.font.sourcesans_pro_regular
        )!!


        boldFont = ResourcesCompat.getFont(
            context ?: requireContext(), R.font.sourcesans_pro_semibold
        )!!
    }
}
