/*
 * Shows the detail screen for an open position as a full-height bottom sheet with three tabs
 * (overview, settings and technical analysis) paged by a ViewPager2. Inflating the view binds the
 * widgets, installs the adapter and then the listeners, in that order. Tab taps only move the
 * pager, and the page-change callback restyles the tabs, so taps and swipes end in the same state.
 * Once the view exists, a background request loads the hopper config into the shared session while
 * a loader covers the screen.
 */
package app.ui.opendialog

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.mellavel.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import alert.AlertDialogManager
import app.auth.LoaderManager
import app.analytics.HopperSession
import app.openposition.OpenPositionSettingsFragment
import app.dca2.OpenPositionTechnicalAnalysisFragment as OpenPositionTaFragment
import app.openposition.PositionOverviewFragment
import app.model2.HopperStateHolder as PositionStateHolder
import dialog.DialogType
import unnamed.PelmelixHopper

/**
 * Hosts the tab pages as child fragments and sizes its own dialog once the dialog is shown.
 */
class OpenDialogDetailFragment : BottomSheetDialogFragment() {
    lateinit var rootView: View
    lateinit var overview: TextView
    lateinit var settings: TextView
    lateinit var ta: TextView
    lateinit var overviewLine: View
    lateinit var settingsLine: View
    lateinit var taLine: View
    lateinit var bottomCloseImage: ImageView
    lateinit var openDetailViewPager: ViewPager2
    /**
     * These three instances are created with the fragment and handed out by the adapter, so the
     * page fragments are the same objects the callback updates.
     */
    var taFragment = OpenPositionTaFragment()
    var overviewFragment = PositionOverviewFragment(this)
    var settingsFragment = OpenPositionSettingsFragment(this)

    /**
     * Reads the display height in pixels; the cast throws if the fragment's context is not an
     * Activity.
     */
    private fun getScreenHeight(): Int {
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

    /**
     * Runs from the show listener, when the dialog's bottom-sheet container exists and can be
     * resized.
     */
    private fun onDialogShow(dialog: DialogInterface) {
        setBottomSheetHeight(dialog as BottomSheetDialog)
    }

    private fun setBottomSheetHeight(
        dialog: BottomSheetDialog
    ) {
        // The non-null assertion on the next line throws if the dialog has no bottom-sheet
        // container.
        val bottomSheetContainer = dialog.findViewById<FrameLayout>(com.lokalise.sdk.R.id.design_bottom_sheet)
        val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetContainer!!)
        val layoutParams = bottomSheetContainer.layoutParams
        val screenHeight = getScreenHeight()

        // Leave a 50px gap at the top of the screen
        layoutParams?.let {
            // On a 2000px-tall screen the sheet becomes 1950px tall.
            it.height = screenHeight - 50
        }

        bottomSheetContainer.layoutParams = layoutParams
        // Without the expanded state the sheet could open at its peek height rather than the
        // height set above.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * The tab handlers only set the pager page (0 overview, 1 settings, 2 TA); styling follows in
     * onPageSelected.
     */
    private fun onOverviewClick(view: View) {
        val ft = childFragmentManager.beginTransaction()
        openDetailViewPager.setCurrentItem(0, true)
        ft.commit()
    }

    private fun onSettingsClick(view: View) {
        val ft = childFragmentManager.beginTransaction()
        openDetailViewPager.setCurrentItem(1, true)
        ft.commit()
    }

    private fun onTaClick(view: View) {
        val ft = childFragmentManager.beginTransaction()
        openDetailViewPager.setCurrentItem(2, true)
        ft.commit()
    }

    /**
     * Closes the bottom sheet through the dialog fragment.
     */
    private fun onCloseClick(view: View) {
        dismiss()
    }

    /**
     * Must run before setupListeners, since the listeners use these lateinit views and throw if
     * they are unset.
     */
    fun bindViews() {
        overview = rootView.findViewById(R.id.openDialogOverviewButton)
        settings = rootView.findViewById(R.id.openDialogSettingsButton)
        ta = rootView.findViewById(R.id.openDialogTaButton)
        overviewLine = rootView.findViewById(R.id.openDetailOverviewLine)
        settingsLine = rootView.findViewById(R.id.openDetailSettingsLine)
        taLine = rootView.findViewById(R.id.openDetailTALine)
        bottomCloseImage = rootView.findViewById(R.id.openDetailBottomCloseButton)
        openDetailViewPager = rootView.findViewById(R.id.openDetailViewPager)
        // The adapter is scoped to this fragment, so the pages are child fragments of the sheet.
        val adapter = OpenDialogPagerAdapter(requireActivity())
        openDetailViewPager.adapter = adapter
    }

    fun setupListeners() {
        // Both fonts are loaded once here and captured by the page callback below.
        val regularFont =
            ResourcesCompat.getFont(requireActivity(), R.font.sourcesans_pro_regular)
        val semiboldFont =
            ResourcesCompat.getFont(requireActivity(), R.font.sourcesans_pro_semibold)

        overview.setOnClickListener {
            onOverviewClick(it)
        }

        settings.setOnClickListener {
            onSettingsClick(it)
        }

        ta.setOnClickListener {
            onTaClick(it)
        }

        // This callback drives tab styling for taps and swipes alike: the selected tab gets the
        // semibold font and the highlight colour on its text and underline, and the other two are
        // reset.
        openDetailViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                // The branch is chosen from the pager's currentItem, not the position argument.
                if (openDetailViewPager.currentItem == 0) {
                    overview.typeface = semiboldFont
                    overview.setTextColor(Color.parseColor("#00B2C8"))
                    overviewLine.setBackgroundColor(Color.parseColor("#00B2C8"))
                    settings.typeface = regularFont
                    settings.setTextColor(Color.parseColor("#FFFFFF"))
                    settingsLine.setBackgroundColor(Color.parseColor("#454666"))
                    ta.typeface = regularFont
                    ta.setTextColor(Color.parseColor("#FFFFFF"))
                    taLine.setBackgroundColor(Color.parseColor("#454666"))
                } else if (openDetailViewPager.currentItem == 1) {
                    settings.typeface = semiboldFont
                    settings.setTextColor(Color.parseColor("#00B2C8"))
                    settingsLine.setBackgroundColor(Color.parseColor("#00B2C8"))
                    overview.typeface = regularFont
                    overview.setTextColor(Color.parseColor("#FFFFFF"))
                    overviewLine.setBackgroundColor(Color.parseColor("#454666"))
                    ta.typeface = regularFont
                    ta.setTextColor(Color.parseColor("#FFFFFF"))
                    taLine.setBackgroundColor(Color.parseColor("#454666"))
                } else if (openDetailViewPager.currentItem == 2) {
                    ta.typeface = semiboldFont
                    ta.setTextColor(Color.parseColor("#00B2C8"))
                    taLine.setBackgroundColor(Color.parseColor("#00B2C8"))
                    overview.typeface = regularFont
                    overview.setTextColor(Color.parseColor("#FFFFFF"))
                    overviewLine.setBackgroundColor(Color.parseColor("#454666"))
                    settings.typeface = regularFont
                    settings.setTextColor(Color.parseColor("#FFFFFF"))
                    settingsLine.setBackgroundColor(Color.parseColor("#454666"))
                    // Each time the TA page is selected, it is refreshed from the shared position
                    // state; a missing position passes null along.
                    val hopperPosition = PositionStateHolder.getInstance().position
                    taFragment.updateTaValue(hopperPosition?.taValues)
                }
            }
        })

        bottomCloseImage.setOnClickListener {
            onCloseClick(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the app's bottom-sheet theme before the dialog is created.
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme);
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Sizing is deferred to the show listener, because the container is not available while
        // the dialog is being created.
        dialog.setOnShowListener {
            onDialogShow(it)
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(
            R.layout.fragment_open_dialog_detail,
            container,
            false
        )

        // Binding has to come before the listeners; both run before the view is returned.
        bindViews()
        setupListeners()

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Config loading starts only after the view exists, so the loader and any error alert have
        // a screen to attach to.
        loadConfig()
    }

    fun loadConfig() {
        // The loader shown here is dismissed on the main thread on both the error path and the
        // success path.
        LoaderManager.getInstance().showLoader(this.activity)
        CoroutineScope(Dispatchers.IO).launch {
            val hopper = HopperSession.getInstance().getHopper()
            // When the session has no hopper, the request is still sent, using the empty fallback
            // id.
            val hopperId = hopper?.id ?: ""
            PelmelixHopper.getConfig(hopperId) { result, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (error != null) {
                        System.out.println(error)
                        FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                        // If the fragment has been detached, context is null and the alert is
                        // skipped, but the loader is still dismissed.
                        val ctx = this@OpenDialogDetailFragment.context
                        if (ctx != null) {
                            AlertDialogManager.getInstance().show(
                                DialogType.ERROR,
                                this@OpenDialogDetailFragment.activity,
                                error.errMessage ?: "",
                                ctx.getString(R.string.close),
                                ctx.getString(R.string.close)
                            ) { }
                        }
                    } else {
                        // On success the config is stored in the shared session for other screens
                        // to read.
                        HopperSession.getInstance().setConfig(result)
                    }
                    LoaderManager.getInstance().dismissLoader()
                }
            }
        }
    }

    inner class OpenDialogPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(this@OpenDialogDetailFragment) {
        /**
         * Three pages, matching the tab indices used by the click handlers and the page callback.
         */
        override fun getItemCount(): Int = 3

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> {
                    overviewFragment
                }
                1 -> {
                    settingsFragment
                }
                2 -> {
                    taFragment
                }
                else -> {
                    overviewFragment
                }
            }
        }
    }
}
