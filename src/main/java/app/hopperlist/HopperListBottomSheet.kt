/*
 * Shows the user's hoppers in a bottom sheet, with a "create new" row first, and stores the chosen
 * hopper in the shared HopperSession. onCreateView preselects a hopper from the cache, sets
 * whether the sheet can be dragged, binds views and listeners, and shows the session's current
 * hoppers. It then fetches fresh hoppers on an IO coroutine and rebuilds the list on Main. Because
 * row 0 is always the create entry, list position p maps to session hoppers[p - 1]. Picking a
 * hopper dismisses the sheet and then runs the callback.
 */
package app.hopperlist

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.analytics.MarketUtils
import app.auth.LoaderManager
import app.hopper.HopperState
import app.hopper.SettingEntry
import app.hopper.selection.CreateHopperAdapter
import app.progress.CallbackGate
import com.mellavel.R
import com.mellavel.screens.create_hopper.hopper_name.CreateHopperHopperNameActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.Hopper.Enums.HopperBotType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import recyclertouch.RecyclerTouchListener
import unnamed.PelmelixHopper
import unnamed.Hopper

/**
 * The constructor callback becomes onSelected, which runs after a hopper is picked and the sheet
 * is dismissed; by default it does nothing.
 */
class HopperListBottomSheet(callback: () -> Unit = {}) : BottomSheetDialogFragment() {
    var selectionState = CallbackGate()
    // buildItems clears and refills this same list, which is passed to each adapter, so the click
    // handler's index matches the rows on screen.
    val items = ArrayList<HopperState>()
    var summaries: List<SettingEntry> = ArrayList()
    lateinit var rootView: View
    lateinit var recycler: RecyclerView
    lateinit var closeButton: ImageView
    lateinit var title: TextView
    var onSelected: () -> Unit = callback

    // Sets the sheet to the screen height minus 50 px and expands it; on a 1920 px screen the
    // sheet becomes 1870 px. It runs from the show listener set in onCreateDialog.
    fun expandSheet(dialog: BottomSheetDialog) {
        // The !! throws if the dialog has no view with this id.
        val bottomSheet = dialog.findViewById<FrameLayout>(com.lokalise.sdk.R.id.design_bottom_sheet)!!
        val behavior = BottomSheetBehavior.from(bottomSheet)

        val layoutParams = bottomSheet.layoutParams
        val windowHeight = getScreenHeight()
        layoutParams?.height = windowHeight - 50
        bottomSheet.layoutParams = layoutParams
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun getScreenHeight(): Int {
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

    // Closing does nothing until the session holds a hopper, so the sheet stays open until one is
    // chosen.
    private fun onCloseClicked(view: View?) {
        if (HopperSession.instance.hopper != null)
            dismiss()
    }

    // Builds the create entry and then one entry per session hopper, in order; with no session
    // hoppers, only the create entry remains.
    private fun buildItems(): ArrayList<HopperState> {
        items.clear()
        items.add(HopperState(null, isNew = true))
        HopperSession.instance.hoppers?.forEach {
            items.add(HopperState(it, isNew = false))
        }
        return items
    }

    // The sheet cannot be dragged while no hopper is selected. It is checked only once, in
    // onCreateView, after preselectHopper.
    fun updateDraggable() {
        if (HopperSession.instance.hopper == null)
            (dialog as BottomSheetDialog).behavior.isDraggable = false
        else
            (dialog as BottomSheetDialog).behavior.isDraggable = true
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme)
        // A sheet the system recreates has no callback, so it closes itself.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener {
            onDialogShow(it)
        }
        return dialog
    }

    private fun onDialogShow(dialogInterface: DialogInterface) {
        val bottomSheetDialog = dialogInterface as BottomSheetDialog
        expandSheet(bottomSheetDialog)
    }
    
    // The order matters: preselectHopper runs before updateDraggable so that a hopper taken from
    // the cache makes the sheet draggable. bindViews must come before setupListeners and
    // refreshList, which use its lateinit views. refreshList shows the session's hoppers until
    // loadHoppers replaces them.
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_create_hopper_your_hoppers_list, container, false)
        preselectHopper()
        updateDraggable()
        bindViews()
        setupListeners()
        refreshList()
        loadHoppers()

        //Track screen
        AnalyticsTracker.instance.trackScreen(screenName = "TelneRioScreen")
        return rootView
    }

    fun bindViews() {
        recycler = rootView.findViewById(R.id.createHopperTelneRioRecycler)
        closeButton = rootView.findViewById(R.id.yourHoppersListCloseButton)
    }

    fun setupListeners() {
        closeButton.setOnClickListener { onCloseClicked(it) }
        recycler.addOnItemTouchListener(
            RecyclerTouchListener(
                requireContext(),
                recycler,
                object : RecyclerTouchListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        if (items[position].isNew) {
                            //Track event
                            AnalyticsTracker.instance.logEvent("create_new_hopper_selected", null)
                            val intent = Intent(requireContext(), CreateHopperHopperNameActivity::class.java)
                            // REORDER_TO_FRONT brings an existing CreateHopperHopperNameActivity
                            // forward instead of stacking a new one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            startActivity(intent)
                        } else {
                            // Position 0 is the "create new hopper" entry, so hoppers start at 1
                            val hopper = HopperSession.instance.hoppers?.get(position - 1)
                            // Only hoppers that are neither market maker nor exchange arbitrage
                            // and that have a name or an exchange can be chosen; other taps leave
                            // the sheet open and the selection unchanged.
                            if (hopper?.botType != HopperBotType.MARKET_MAKER_HOPPER && hopper?.botType != HopperBotType.EXCHANGE_ARBITRAGE_HOPPER && (hopper?.name != null || hopper?.exchange != null)) {
                                HopperSession.instance.hopper = hopper
                                MarketUtils.setSelectedPair(hopper?.id ?: "")
                                // The sheet is dismissed before the callback runs.
                                dismiss()
                                onSelected()
                            }
                        }
                    }

                    override fun onItemLongPress(view: View?, position: Int) {
                    }
                })
        )
    }

    // Keeps the current hopper if it has both a name and an exchange and is neither market maker
    // nor arbitrage. Otherwise it selects the first cached hopper; with a null or empty cache, the
    // selection stays as it was.
    fun preselectHopper() {
        if (HopperSession.instance.hopper?.name != null && HopperSession.instance.hopper?.exchange != null && HopperSession.instance.hopper?.botType != HopperBotType.MARKET_MAKER_HOPPER && HopperSession.instance.hopper?.botType != HopperBotType.EXCHANGE_ARBITRAGE_HOPPER) {
            return
        }

        if ((HopperSession.instance.hopperCache?.size ?: 0) > 0) {
            HopperSession.instance.hopper = HopperSession.instance.hopperCache?.first()
        }
    }

    fun loadHoppers() {
        LoaderManager.getInstance().showLoader(activity)
        // The fetch starts on IO, and its result is handled on Main because it touches views and
        // session state.
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.getAllHoppers(null, null, null) { data, error ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (error != null) {
                        FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                        // On error the session list is emptied, so the refreshed list shows only
                        // the create entry.
                        HopperSession.instance.hoppers?.clear()
                        Log.e("Get Hopper error", error.errMessage ?: "")

                    } else {
                        // Cleared first, so empty or null data leaves no hoppers. For non-empty
                        // data, hoppers gets a copy of all of it and the cache gets the eligible
                        // subset: with three hoppers, one of them a market maker, hoppers holds 3
                        // and the cache holds 2.
                        HopperSession.instance.hoppers?.clear()
                        if ((data?.size ?: 0) > 0) {
                            val hoppersWithMarketData: ArrayList<Hopper> = arrayListOf();

                            data?.forEach {
                                if (it.name != null && it.exchange != null && it.botType != HopperBotType.MARKET_MAKER_HOPPER && it.botType != HopperBotType.EXCHANGE_ARBITRAGE_HOPPER) {
                                    hoppersWithMarketData.add(it)
                                }
                            }

                            HopperSession.instance.hoppers = data?.toMutableList()
                            HopperSession.instance.hopperCache = hoppersWithMarketData
                        }
                    }
                    // Runs on both branches; the loader is dismissed whether the fetch succeeded
                    // or not.
                    refreshList()
                    recycler.adapter?.notifyDataSetChanged()
                    LoaderManager.getInstance().dismissLoader()
                }
            }
        }
    }

    fun refreshList() {
        // The fetch result can arrive after the fragment is detached, when requireContext would
        // throw, so nothing is rebuilt then.
        if (isAdded) {
            val adapter = CreateHopperAdapter(requireContext(), buildItems(), summaries)
            // Each refresh installs a new layout manager and adapter instead of updating the old
            // ones.
            recycler.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            recycler.adapter = adapter
        }
    }
}
