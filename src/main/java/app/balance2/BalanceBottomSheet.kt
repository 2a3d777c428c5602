/*
 * Shows a bottom sheet for editing a hopper's paper-trading balances, paging between
 * start-balance, deposit and withdraw forms built from the hopper held in
 * AppContainer.sharedHopperViewModel. onCreateView inflates the layout, binds views, builds the
 * page list into a BalanceAdapter, attaches it to a ViewPager2 and wires the tab labels, whose
 * colors are kept in step with the visible page. The coin picker swaps selectedCoin and rebuilds
 * the adapter. Each confirm method asks the user first, then calls PelmelixHopper on an IO
 * coroutine and returns to the main thread with a loader, an error dialog or, three seconds later,
 * a success dialog. After success it closes the sheet and refreshes the hopper and the positions
 * fragment.
 */
package app.balance2

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView

import androidx.viewpager2.widget.ViewPager2

import app.balance3.BalanceAdapter
import app.balance4.BalanceModel
import app.hopper.ui.PositionsDashboardFragment
import app.auth.LoaderManager
import alert.AlertDialogManager
import core.AppContainer

import dialog.DialogResult
import dialog.DialogType

import com.mellavel.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.PelmelixExchange
import unnamed.PelmelixHopper

/**
 * The host fragment can be passed in directly; with the default null, positionFragment is looked
 * up in the fragment manager instead.
 */
class BalanceBottomSheet(
    private val host: PositionsDashboardFragment? = null
) : BottomSheetDialogFragment() {

    /**
     * Uses the passed host when present, otherwise the first PositionsDashboardFragment in
     * parentFragmentManager; first() throws NoSuchElementException if none is found, so this
     * getter must only be read while such a fragment is attached.
     */
    val positionFragment: PositionsDashboardFragment get() = host ?: parentFragmentManager.fragments.filterIsInstance<PositionsDashboardFragment>().first()

    /**
     * Coin the pages operate on: the hopper's base currency, or "BTC" when there is no hopper or
     * it has no base currency. It is read again in onCreateView and replaced by the coin picker.
     */
    var selectedCoin : String = AppContainer.sharedHopperViewModel.hopper?.baseCurrency ?: "BTC"

    lateinit var root: View
    /**
     * Tab label row and indicator row; buildPages shows them for the three-page paper-trading
     * layout and hides them when only the start-balance page exists.
     */
    lateinit var selectionLinearLayout: LinearLayout
    lateinit var selectionLineLinearLayout: LinearLayout

    // PAGER
    lateinit var balanceViewPager: ViewPager2
    /**
     * Placeholder with no pages until buildPages replaces it; buildPages creates a new adapter
     * instance each time rather than updating this one.
     */
    private var adapter: BalanceAdapter = BalanceAdapter(this, selectedCoin, emptyList())

    // TABS
    lateinit var startBalanceText: TextView
    lateinit var depositText: TextView
    lateinit var withdrawText: TextView

    lateinit var startBalanceLine: View
    lateinit var depositLine: View
    lateinit var withdrawLine: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate because the style must be in place before the dialog is created, which
        // happens later in the fragment lifecycle.
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Re-read here so a sheet created before the hopper loaded still picks up its base
        // currency.
        selectedCoin =
            AppContainer.sharedHopperViewModel.hopper?.baseCurrency ?: "BTC"
        root = inflater.inflate(
            R.layout.positions_balance_fragment,
            container,
            false
        )

        bindViews()
        // These two must be bound before setupPager, since setupPager calls buildPages, which sets
        // their visibility; reading them earlier would throw UninitializedPropertyAccessException.
        selectionLinearLayout = root.findViewById(R.id.linearLayout16)
        selectionLineLinearLayout = root.findViewById(R.id.linearLayout17)
        setupPager()
        // Rebinds the pages of the adapter just attached by setupPager.
        refreshCurrentPage()
        bindTabClicks()

        return root
    }

    // =====================================================
    // BIND VIEWS
    // =====================================================
    fun bindViews() {
        balanceViewPager = root.findViewById(R.id.balanceViewPager)
        startBalanceText = root.findViewById(R.id.startBalanceText)
        depositText = root.findViewById(R.id.depositText)
        withdrawText = root.findViewById(R.id.withdrawText)

        startBalanceLine = root.findViewById(R.id.startBalanceLine)
        depositLine = root.findViewById(R.id.depositLine)
        withdrawLine = root.findViewById(R.id.withdrawLine)
    }

    // =====================================================
    // PAGER SETUP
    // =====================================================
    fun setupPager() {
        // buildPages replaces the adapter field, so it has to run before the field is attached to
        // the pager.
        buildPages()
        balanceViewPager.adapter = adapter
        // The close button simply dismisses the sheet; no pending request is cancelled.
        root.findViewById<ImageView>(R.id.balanceBottomCloseButton)
            .setOnClickListener {
                dismiss()
            }

        // Sync tab highlight and refresh on page change
        balanceViewPager.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            // Fires for swipes and for programmatic setCurrentItem calls that change the page, so
            // it is the place where the tab colors finally settle.
            override fun onPageSelected(position: Int) {

                super.onPageSelected(position)

                // Branches on the pager's current item rather than the position argument;
                // positions 1 and 2 only exist in paper-trading mode, so in the one-page layout
                // only the first branch can run.
                if(balanceViewPager.currentItem == 0) {
                    // Rebinds every page on each selection so a page shows current data when it
                    // becomes visible.
                    balanceViewPager.adapter?.notifyDataSetChanged()
                    startBalanceText.setTextColor(Color.parseColor("#00B2C8"))
                    depositText.setTextColor(Color.parseColor("#9B9AC0"))
                    withdrawText.setTextColor(Color.parseColor("#9B9AC0"))

                    startBalanceLine.setBackgroundColor(Color.parseColor("#00B2C8"))
                    depositLine.setBackgroundColor(Color.parseColor("#33686A83"))
                    withdrawLine.setBackgroundColor(Color.parseColor("#33686A83"))
                } else if(balanceViewPager.currentItem == 1) {
                    balanceViewPager.adapter?.notifyDataSetChanged()
                    // Asks the pager to show the page it is already on; this does not change the
                    // selection.
                    balanceViewPager.setCurrentItem(1, true)
                    startBalanceText.setTextColor(Color.parseColor("#9B9AC0"))
                    depositText.setTextColor(Color.parseColor("#00B2C8"))
                    withdrawText.setTextColor(Color.parseColor("#9B9AC0"))

                    startBalanceLine.setBackgroundColor(Color.parseColor("#33686A83"))
                    depositLine.setBackgroundColor(Color.parseColor("#00B2C8"))
                    withdrawLine.setBackgroundColor(Color.parseColor("#33686A83"))
                } else if(balanceViewPager.currentItem == 2) {
                    balanceViewPager.adapter?.notifyDataSetChanged()
                    balanceViewPager.setCurrentItem(2, true)
                    startBalanceText.setTextColor(Color.parseColor("#9B9AC0"))
                    depositText.setTextColor(Color.parseColor("#9B9AC0"))
                    withdrawText.setTextColor(Color.parseColor("#00B2C8"))

                    startBalanceLine.setBackgroundColor(Color.parseColor("#33686A83"))
                    depositLine.setBackgroundColor(Color.parseColor("#33686A83"))
                    withdrawLine.setBackgroundColor(Color.parseColor("#00B2C8"))
                }
            }
        })
    }

    // =====================================================
    // TAB CLICKS
    // =====================================================
    fun bindTabClicks() {
        // Each tap moves the pager and paints the tabs directly. When the page actually changes,
        // onPageSelected then fires and repaints them with its own inactive colors; the values set
        // here only remain when the tapped tab was already selected.
        startBalanceText.setOnClickListener {
            balanceViewPager.setCurrentItem(0, true)
            startBalanceText.setTextColor(Color.parseColor("#00B2C8"))
            depositText.setTextColor(Color.parseColor("#5A5B72"))
            withdrawText.setTextColor(Color.parseColor("#5A5B72"))

            startBalanceLine.setBackgroundColor(Color.parseColor("#00B2C8"))
            depositLine.setBackgroundColor(Color.parseColor("#EDEDF2"))
            withdrawLine.setBackgroundColor(Color.parseColor("#EDEDF2"))
        }

        depositText.setOnClickListener {
            balanceViewPager.setCurrentItem(1, true)
            startBalanceText.setTextColor(Color.parseColor("#5A5B72"))
            depositText.setTextColor(Color.parseColor("#00B2C8"))
            withdrawText.setTextColor(Color.parseColor("#5A5B72"))

            startBalanceLine.setBackgroundColor(Color.parseColor("#EDEDF2"))
            depositLine.setBackgroundColor(Color.parseColor("#00B2C8"))
            withdrawLine.setBackgroundColor(Color.parseColor("#EDEDF2"))
        }

        withdrawText.setOnClickListener {
            balanceViewPager.setCurrentItem(2, true)
            startBalanceText.setTextColor(Color.parseColor("#5A5B72"))
            depositText.setTextColor(Color.parseColor("#5A5B72"))
            withdrawText.setTextColor(Color.parseColor("#00B2C8"))

            startBalanceLine.setBackgroundColor(Color.parseColor("#EDEDF2"))
            depositLine.setBackgroundColor(Color.parseColor("#EDEDF2"))
            withdrawLine.setBackgroundColor(Color.parseColor("#00B2C8"))

        }
    }

    // =====================================================
    // PAGES DATA
    // =====================================================
    fun buildPages() {
        // Paper-trading mode is on only when the hopper's paperTrading value equals 1; a missing
        // hopper counts as off.
        val bUsePaperTrading =
            (AppContainer.sharedHopperViewModel.hopper?.paperTrading == 1)
        if (bUsePaperTrading) {
            selectionLinearLayout.visibility = View.VISIBLE
            selectionLineLinearLayout.visibility = View.VISIBLE
            // Three pages in tab order: start balance, deposit, withdraw. Their positions 0, 1 and
            // 2 must match the tab handlers and onPageSelected. The params tag of each page is
            // passed through to BalanceAdapter.
            val pages = listOf(
                BalanceModel(
                    title = context?.getString(R.string.edit_start_balance) ?: requireActivity().getString(R.string.edit_start_balance),
                    buttonTitle = context?.getString(R.string.start_balance) ?: requireActivity().getString(R.string.start_balance),
                    spinnerTitle = context?.getString(R.string.submit) ?: requireActivity().getString(R.string.submit),
                    params = "start-balance"
                ),
                BalanceModel(
                    title = context?.getString(R.string.deposit) ?: requireActivity().getString(R.string.deposit),
                    buttonTitle = context?.getString(R.string.deposit) ?: requireActivity().getString(R.string.deposit),
                    spinnerTitle = context?.getString(R.string.deposit) ?: requireActivity().getString(R.string.deposit),
                    params = "deposit"
                ),
                BalanceModel(
                    title = context?.getString(R.string.withdraw) ?: requireActivity().getString(R.string.withdraw),
                    buttonTitle = context?.getString(R.string.withdraw) ?: requireActivity().getString(R.string.withdraw),
                    spinnerTitle = context?.getString(R.string.withdraw) ?: requireActivity().getString(R.string.withdraw),
                    params = "withdraw"
                )
            )
            // The adapter captures selectedCoin at this moment, so a later coin change only
            // reaches the pages through another buildPages call.
            adapter = BalanceAdapter(this, selectedCoin, pages)
        } else {
            // Outside paper trading only the start-balance page exists, so deposit and withdraw
            // cannot be reached.
            val pages = listOf(
                BalanceModel(
                    title = context?.getString(R.string.edit_start_balance) ?: requireActivity().getString(R.string.edit_start_balance),
                    buttonTitle = context?.getString(R.string.start_balance) ?: requireActivity().getString(R.string.start_balance),
                    spinnerTitle = context?.getString(R.string.submit) ?: requireActivity().getString(R.string.submit),
                    params = "start-balance"
                )
            )

            adapter = BalanceAdapter(this, selectedCoin, pages)

            // With a single page there is nothing to switch to, so both the labels and the
            // indicator lines are hidden.
            selectionLinearLayout.visibility = View.GONE
            selectionLineLinearLayout.visibility = View.GONE
        }
    }

    // =====================================================
    // REFRESH
    // =====================================================
    fun refreshPages() {
        // Rebuilds with the current selectedCoin and paper-trading flag. The new adapter must then
        // be attached to the pager, or the pager would keep showing the old instance.
        buildPages()
        balanceViewPager.adapter = adapter
        adapter.notifyDataSetChanged()
    }

    /**
     * Rebinds all pages of the attached adapter; the current position does not affect what is
     * refreshed.
     */
    fun refreshCurrentPage() {
        val position = balanceViewPager.currentItem
        adapter.notifyDataSetChanged()
    }

    // QUICK ACTIONS
    fun reloadCoins() {
        // Entry point for reopening the coin picker; it always fetches the coin list again.
        loadAvailableCoins()
    }

    fun loadAvailableCoins() {
        // The loader stays up until the callback below dismisses it on the main thread.
        LoaderManager.getInstance().showLoader(activity)

        // The exchange name comes from the hopper, or an empty string when there is no hopper.
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixExchange.getAvailableCurrenciesForExchange(
                AppContainer.sharedHopperViewModel.hopper?.exchange ?: "",
                { items, err ->

                    CoroutineScope(Dispatchers.Main).launch {
                        // Dismissed before inspecting the result, so the loader is cleared on both
                        // success and failure.
                        LoaderManager.getInstance().dismissLoader()

                        val coins = mutableListOf<String>()

                        // On an error or a null result the list stays empty, and the picker is
                        // still shown with a single blank entry.
                        if (err == null && items != null) {
                            // Only the first component of each entry, its key, is kept as a coin
                            // name.
                            for ((key) in items) {
                                coins.add(key)
                            }
                        }

                        // Sorted alphabetically, so the picker order does not depend on the order
                        // the exchange returns.
                        showCoinPicker(coins.sorted().toMutableList())
                    }
                }
            )
        }
    }

    fun showCoinPicker(coins: List<String>) {
        // A plain Dialog with its own layout, separate from the bottom sheet; it lives until Apply
        // or Cancel is tapped.
        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.number_picker_dialog)

        val picker = dialog.findViewById<NumberPicker>(R.id.alertNumberPicker)
        picker.minValue = 0
        // Keeps the range valid when the list is empty: size 0 gives max 0 rather than -1, and one
        // blank displayed value fills that single slot.
        picker.maxValue = maxOf(coins.size - 1, 0)
        picker.displayedValues = if (coins.isEmpty()) arrayOf("") else coins.toTypedArray()

        // Preselects the hopper's base currency, e.g. coins [BTC, ETH, USDT] with base ETH gives
        // index 1. If the base is missing from the list, or there is no hopper, index 0 is used;
        // if a name appeared twice, the last match would win.
        var defaultIndex = 0
        coins.forEachIndexed { index, coin ->
            if (coin == (AppContainer.sharedHopperViewModel.hopper?.baseCurrency ?: "")) {
                defaultIndex = index
            }
        }
        picker.value = defaultIndex
        // Stops the picker's text field from taking focus, so values can only be scrolled and not
        // typed.
        picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

        // Copies the dialog's current window attributes so only the width changes.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)

        val dm = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(dm)
        // Integer division happens before the multiply, e.g. a width of 1081 px gives 1081 / 5 =
        // 216, then 216 * 4 = 864. This requires the fragment's context to be an Activity; the
        // cast throws ClassCastException otherwise.
        lp.width = (dm.widthPixels / 5 * 4)

        dialog.window?.attributes = lp

        dialog.findViewById<TextView>(R.id.numberPickerApplyButton).setOnClickListener {
            // getOrNull guards the empty list, where picker.value 0 has no coin; in that case
            // selectedCoin is kept unchanged and the pages are still rebuilt.
            selectedCoin = coins.getOrNull(picker.value) ?: selectedCoin
            dialog.dismiss()
            refreshPages()
        }

        dialog.findViewById<TextView>(R.id.numberPickerCancelButton).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    fun confirmDeposit(coin: String, amount: Double) {
        // The prompt ends with the amount and coin, e.g. 0.5 and "ETH" append " 0.5 ETH ?". A
        // whole amount prints with its decimal, e.g. "100.0".
        val dialog = AlertDialogManager.getInstance()
        dialog.show(DialogType.WARNING,
            activity,
            (context?.getString(R.string.do_you_want_to_deposit) ?: requireActivity().getString(R.string.do_you_want_to_deposit)) + " $amount $coin ?",
            context?.getString(R.string.deposit) ?: requireActivity().getString(R.string.deposit),
            context?.getString(R.string.cancel) ?: requireActivity().getString(R.string.cancel)) {
                // Only the action button proceeds; any other result leaves the balance untouched
                // and shows nothing further.
                result ->
            if(result == DialogResult.ACTION_TAPPED) {
                // Shown before the request and cleared either in the error branch or after the
                // three-second delay in the success branch.
                LoaderManager.getInstance().showLoader(activity)
                CoroutineScope(Dispatchers.IO).launch {
                    // An empty hopper id is sent when there is no hopper; how the service treats
                    // it is up to PelmelixHopper.
                    PelmelixHopper.depositPapertradingAccount(
                        AppContainer.sharedHopperViewModel.hopper?.id ?: "",
                        coin,
                        amount
                    ) { results, error ->
                        CoroutineScope(Dispatchers.Main).launch {
                            // On failure the message is logged to Crashlytics and shown in an
                            // error dialog whose callback does nothing, so the sheet stays open
                            // for another try.
                            if (error != null) {
                                LoaderManager.getInstance().dismissLoader()
                                FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                                AlertDialogManager.getInstance().show(
                                    DialogType.ERROR,
                                    activity,
                                    error.errMessage ?: "",
                                    context?.getString(R.string.close) ?: requireActivity().getString(R.string.close),
                                    context?.getString(R.string.close) ?: requireActivity().getString(R.string.close))
                                {

                                }
                            } else {
                                // A one-thread scheduler is created per request to run the success
                                // handling three seconds later.
                                val scheduler = Executors.newSingleThreadScheduledExecutor()
                                scheduler.schedule({
                                    CoroutineScope(Dispatchers.Main).launch {
                                        LoaderManager.getInstance().dismissLoader()
                                        // The loader is dismissed first so it is cleared even when
                                        // the sheet has already gone; the success dialog is only
                                        // shown while the fragment is still attached.
                                        if (!isAdded) return@launch
                                        AlertDialogManager.getInstance()
                                            .show(
                                                DialogType.SUCCESS,
                                                activity,
                                                context?.getString(R.string.succesfully_deposit_paper_trade) ?: requireActivity().getString(R.string.succesfully_deposit_paper_trade),
                                                context?.getString(R.string.ok) ?: requireActivity().getString(R.string.ok),
                                                context?.getString(R.string.ok) ?: requireActivity().getString(R.string.ok)
                                            ) {
                                                // Closes the sheet, asks the shared view model to
                                                // fetch the hopper again, and has the positions
                                                // fragment reload through onHopperSelected.
                                                dismiss()
                                                //sync hopper again
                                                AppContainer.sharedHopperViewModel.fetchHopper()
                                                positionFragment.onHopperSelected()
                                            }
                                    }
                                }, 3, TimeUnit.SECONDS)
                                // Shutting down right after scheduling still lets the already
                                // scheduled delayed task run, since that is the executor's
                                // default, and then the thread ends.
                                scheduler.shutdown()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same confirm, request and delayed-success flow as confirmDeposit, calling
     * withdrawPapertradingAccount with the chosen coin and amount.
     */
    fun confirmWithdraw(coin: String, amount: Double) {
        val dialog = AlertDialogManager.getInstance()
        dialog.show(DialogType.WARNING,
            activity,
            (context?.getString(R.string.do_you_want_to_withdraw) ?: requireActivity().getString(R.string.do_you_want_to_withdraw)) + " $amount $coin ?",
            context?.getString(R.string.withdraw) ?: requireActivity().getString(R.string.withdraw),
            context?.getString(R.string.cancel) ?: requireActivity().getString(R.string.cancel)) {
                // Only the action button starts the withdrawal.
                result ->
            if(result == DialogResult.ACTION_TAPPED) {
                LoaderManager.getInstance().showLoader(activity)
                CoroutineScope(Dispatchers.IO).launch {
                    // Uses the hopper id, or an empty string when there is no hopper, together
                    // with the coin and amount from the withdraw page.
                    PelmelixHopper.withdrawPapertradingAccount(
                        AppContainer.sharedHopperViewModel.hopper?.id ?: "",
                        coin,
                        amount
                    ) { results, error ->
                        CoroutineScope(Dispatchers.Main).launch {
                            if (error != null) {
                                LoaderManager.getInstance().dismissLoader()
                                FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                                AlertDialogManager.getInstance().show(
                                    DialogType.ERROR,
                                    activity,
                                    error.errMessage ?: "",
                                    context?.getString(R.string.close) ?: requireActivity().getString(R.string.close),
                                    context?.getString(R.string.close) ?: requireActivity().getString(R.string.close))
                                {

                                }
                            } else {
                                // The success dialog and the refresh of the hopper and positions
                                // run three seconds after the reply, and only if the fragment is
                                // still added.
                                val scheduler = Executors.newSingleThreadScheduledExecutor()
                                scheduler.schedule({
                                    CoroutineScope(Dispatchers.Main).launch {
                                        LoaderManager.getInstance().dismissLoader()
                                        if (!isAdded) return@launch
                                        AlertDialogManager.getInstance()
                                            .show(
                                                DialogType.SUCCESS,
                                                activity,
                                                context?.getString(R.string.succesful_withdraw_paper) ?: requireActivity().getString(R.string.succesful_withdraw_paper),
                                                context?.getString(R.string.ok) ?: requireActivity().getString(R.string.ok),
                                                context?.getString(R.string.ok) ?: requireActivity().getString(R.string.ok)
                                            ) {
                                                dismiss()
                                                //sync hopper again
                                                AppContainer.sharedHopperViewModel.fetchHopper()
                                                positionFragment.onHopperSelected()
                                            }
                                    }
                                }, 3, TimeUnit.SECONDS)
                                scheduler.shutdown()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Start balance takes no coin: the prompt appends only the amount, e.g. " 250.0 ?", and the
     * request sends only the hopper id and amount.
     */
    fun confirmStartBalanceEdit(amount: Double) {
        val dialog = AlertDialogManager.getInstance()
        // The action button is labelled with the submit string; any other result cancels.
        dialog.show(DialogType.WARNING,
            activity,
            (context?.getString(R.string.do_you_want_edit_start_balance_to) ?: requireActivity().getString(R.string.do_you_want_edit_start_balance_to)) + " $amount ?",
            context?.getString(R.string.submit) ?: requireActivity().getString(R.string.submit),
            context?.getString(R.string.cancel) ?: requireActivity().getString(R.string.cancel)) {
                result ->
            if(result == DialogResult.ACTION_TAPPED) {
                LoaderManager.getInstance().showLoader(activity)
                CoroutineScope(Dispatchers.IO).launch {
                    // Uses the hopper id, or an empty string when there is no hopper.
                    PelmelixHopper.editStartBalance(
                        AppContainer.sharedHopperViewModel.hopper?.id ?: "",
                        amount
                    ) { results, error ->
                        CoroutineScope(Dispatchers.Main).launch {
                            if (error != null) {
                                LoaderManager.getInstance().dismissLoader()
                                FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                                AlertDialogManager.getInstance().show(
                                    DialogType.ERROR,
                                    activity,
                                    error.errMessage ?: "",
                                    context?.getString(R.string.close) ?: requireActivity().getString(R.string.close),
                                    context?.getString(R.string.close) ?: requireActivity().getString(R.string.close))
                                {

                                }
                            } else {
                                // Shares the deposit flow's three-second delay, attachment check
                                // and follow-up refresh of the hopper and positions fragment.
                                val scheduler = Executors.newSingleThreadScheduledExecutor()
                                scheduler.schedule({
                                    CoroutineScope(Dispatchers.Main).launch {
                                        LoaderManager.getInstance().dismissLoader()
                                        if (!isAdded) return@launch
                                        AlertDialogManager.getInstance()
                                            .show(
                                                DialogType.SUCCESS,
                                                activity,
                                                context?.getString(R.string.successfully_changed_start_balance) ?: requireActivity().getString(R.string.successfully_changed_start_balance),
                                                context?.getString(R.string.ok) ?: requireActivity().getString(R.string.ok),
                                                context?.getString(R.string.ok) ?: requireActivity().getString(R.string.ok)
                                            ) {
                                                dismiss()
                                                //sync hopper again
                                                AppContainer.sharedHopperViewModel.fetchHopper()
                                                positionFragment.onHopperSelected()
                                            }
                                    }
                                }, 3, TimeUnit.SECONDS)
                                scheduler.shutdown()
                            }
                        }
                    }
                }
            }
        }
    }
}
