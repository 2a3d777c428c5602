/*
 * Shows a full-height bottom sheet of coin names loaded from the exchange, with a search box that
 * narrows the list and a tap that picks a coin. onCreateView binds the views, attaches an adapter
 * over the still-empty filteredCoins and starts the load on an IO coroutine. CurrencyLoadCallback
 * then fills coinPairs, allCoins and filteredCoins on the main thread and rebuilds the adapter.
 * Tapped positions index into filteredCoins, which the search filter rewrites in place. A pick is
 * saved to HopperConfigStore, sent to the chart screen when selectOnly is set and to the trade
 * fragment otherwise, and then the sheet is dismissed.
 */
package currencyselect

import config.HopperConfigStore
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.order.TradeTabFragment
import app.selection.CurrencyAdapter
import alert.AlertDialogManager
import dialog.DialogType
import com.mellavel.R
import com.mellavel.screens.main_tab.trade_tab.screens.chart_orderbook.TradeTabChartAndOrderbookScreen
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import recyclertouch.RecyclerTouchListener
import unnamed.PelmelixExchange

class CurrencySelectDialog (private val trade: TradeTabFragment? = null, selectOnly: Boolean = false, private val chartScreen: TradeTabChartAndOrderbookScreen? = null) : BottomSheetDialogFragment() {

    // selectOnly goes in the arguments, which the system gives back to a recreated sheet; the hosts
    // are looked up again.
    init { arguments = Bundle().apply { putBoolean("selectOnly", selectOnly) } }
    /**
     * requireArguments throws if the arguments were cleared, so this holds only while the Bundle
     * from init is in place.
     */
    val selectOnly: Boolean get() = requireArguments().getBoolean("selectOnly")
    /**
     * When the constructor got no fragment, as on a sheet rebuilt with default arguments, the
     * first TradeTabFragment in the parent manager is used, or null if there is none.
     */
    val tradeFrag: TradeTabFragment? get() = trade ?: parentFragmentManager.fragments.filterIsInstance<TradeTabFragment>().firstOrNull()
    val chartAndOrderScreen: TradeTabChartAndOrderbookScreen? get() = chartScreen ?: activity as? TradeTabChartAndOrderbookScreen

    lateinit var rootView: View
    lateinit var recycler: RecyclerView
    /**
     * Assigned only in setupAdapter, so filterCoins called before it would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapterx: CurrencyAdapter
    lateinit var searchBar: EditText
    var coinPairs = mutableListOf<Pair<String,String>>()
    var allCoins = mutableListOf<String>()
    var filteredCoins = mutableListOf<String>()
    var userSelectedCurrency: String = ""
    /**
     * Read once when the sheet is built, with "0" when there is no hopper; loadCurrencies reads
     * its own copy with "" instead.
     */
    val baseCurrency: String = HopperSession.instance.getHopper()?.baseCurrency ?: "0"
    var selectedCurrency = "usdt"
    var selectedMarket = "chart"
    var filterString: String = ""
    var recentCurrencies = mutableListOf<String>()

    class CurrencyLoadCallback(private val dialog: CurrencySelectDialog) : (Map<String, String>?, HopperAPIError?) -> Unit
    {
        override fun invoke(pairs: Map<String, String>?, error: HopperAPIError?) {
            // The result is handed to the main thread because it updates views and shows alerts.
            CoroutineScope(Dispatchers.Main).launch {
                // The loader is dismissed before the isAdded check, so it also goes away when the
                // sheet was closed during the load.
                LoaderManager.getInstance().dismissLoader()
                // A sheet closed before the load returned has no activity or views left to update.
                if (!dialog.isAdded) return@launch

                if (error != null) {
                    print(error)
                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                    AlertDialogManager.getInstance().show(DialogType.ERROR, dialog.requireActivity(), error.errMessage ?: "", "Close", "Close", { _ -> })
                } else {
                    // A null map with no error gives an empty list, so the sheet shows no coins.
                    dialog.coinPairs = pairs?.toList()?.toMutableList() ?: mutableListOf<Pair<String,String>>()
                    if (dialog.coinPairs.size > 1)
                        // Sorts by key, e.g. keys "eth" then "btc" become "btc", "eth"; allCoins
                        // follows that order.
                        dialog.coinPairs.sortWith(compareBy { it.first })
                    dialog.allCoins.clear()
                    for (pair in dialog.coinPairs)
                        dialog.allCoins.add(pair.first)
                    dialog.filteredCoins.clear()
                    for (coin in dialog.allCoins)
                        dialog.filteredCoins.add(coin)
                    // filteredCoins gets every coin here whatever is in the search box, and a new
                    // adapter is attached over it.
                    dialog.setupAdapter()
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The sheet can only be resized and expanded once its dialog is showing, so that work
        // waits for the show listener.
        dialog.setOnShowListener { onDialogShown(it) }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_elvavel_select_currency_dialog, container,false)
        bindViews()
        // An adapter over the empty list is attached first, so the recycler has one before the
        // load returns.
        setupAdapter()
        loadCurrencies()
        setupListeners()
        return rootView
    }

    private fun onDialogShown(dialogInterface: DialogInterface?) {
        val bottomSheetDialog = dialogInterface as BottomSheetDialog
        expandSheet(bottomSheetDialog)
    }

    private fun expandSheet(bottomSheetDialog: BottomSheetDialog) {
        // The !! throws if the dialog layout has no view with this id.
        val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(com.lokalise.sdk.R.id.design_bottom_sheet)!!
        val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(bottomSheet)
        val layoutParams = bottomSheet.layoutParams

        val windowHeight: Int = screenHeight()
        if (layoutParams != null)
            // Leaves 50 pixels above the sheet, e.g. a 2000 px display gives a 1950 px sheet; with
            // null layout params the height is left as it is.
            layoutParams.height = windowHeight - 50
        bottomSheet.layoutParams = layoutParams

        // Expanded state makes it open at full height rather than at its peek height.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun screenHeight(): Int {
        // Uses the default display of the hosting activity; the cast and !! throw when the context
        // is null or not an Activity.
        val displayMetrics = DisplayMetrics()
        (context as Activity?)!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

    fun selectCoinForTrade(coin : String) { //Takes selected currency and relays to main fragment
        // With no trade fragment found, the call is skipped and the sheet still closes.
        tradeFrag?.changeCoin(coin)
        dismiss()
    }

    fun selectCoinForChart(coin : String) { //Takes selected currency and relays to chart screen
        chartAndOrderScreen?.selectTargetCoin(coin)
        dismiss()
    }

    fun setupListeners() {

        // position is an index into filteredCoins, the list the adapter shows, so both must stay
        // the same list.
        recycler.addOnItemTouchListener(RecyclerTouchListener(getActivity(), recycler, object : RecyclerTouchListener.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {

                // Both branches save the coin first, then selectOnly sends it to the chart screen
                // instead of the trade fragment.
                if (selectOnly) {
                    selectedCurrency = filteredCoins[position]
                    HopperConfigStore.getInstance().saveSelectedCurrency(selectedCurrency)
                    selectCoinForChart(selectedCurrency)

                } else {
                    val coin = filteredCoins[position]
                    selectedCurrency = coin
                    HopperConfigStore.getInstance().saveSelectedCurrency(selectedCurrency)
                    selectCoinForTrade(coin)
                }



            }

            override fun onItemLongPress(view: View?, position: Int) {
            }
        }))

        searchBar.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            // The list is filtered again on each change to the text, not when typing ends.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { filterCoins(s.toString()) }
        })
    }

    fun setupAdapter() {
        recycler.layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)
        adapterx = CurrencyAdapter(filteredCoins, requireActivity())
        // Passing true removes and recycles the views of the old adapter.
        recycler.swapAdapter(adapterx, true)
    }

    fun bindViews() {

        recycler = rootView.findViewById(R.id.userSelectedCurrencyRecyclerView)
        searchBar = rootView.findViewById(R.id.selectCurrencySearchTextEdit)
    }

    fun showLoader() {
        LoaderManager.getInstance().showLoader(requireActivity())
    }

    /**
     * Empty text brings back the full list; otherwise a coin is kept when it contains the text in
     * any case, e.g. "BT" keeps "btc" and "wbtc".
     */
    fun filterCoins(text: String?) {
        if (text == "") {
            // The list is cleared and refilled in place rather than replaced, since the adapter
            // and the click handler hold this same list.
            filteredCoins.clear()
            //Fill filteredcoin with default list
            for (coin in allCoins)
                filteredCoins.add(coin)

            //Update adapter visually
            adapterx.updateCurrencies(filteredCoins)
        } else {
            //Clear the filtered list
            filteredCoins.clear()
            //Create filter set and populate
            for (coin in allCoins) {

                // A null text becomes "", which every coin contains, so null shows the full list.
                if ((coin ?: "").lowercase().contains((text ?: "").lowercase())) {
                    filteredCoins.add(coin)
                }
            }
            //Update adapter visually
            adapterx.updateCurrencies(filteredCoins)
        }
    }



    fun loadCurrencies() {
        // The loader is dismissed in CurrencyLoadCallback, on success and on error alike.
        LoaderManager.getInstance().showLoader(activity)
        CoroutineScope(Dispatchers.IO).launch {

            // With no hopper in the session, the exchange and base currency are sent as empty
            // strings.
            val exchange = HopperSession.instance.getHopper()?.exchange ?: ""
            val baseCurrency = HopperSession.instance.getHopper()?.baseCurrency ?: ""

            // The result comes back through the callback rather than as a return value, and the
            // callback changes this sheet's lists.
            PelmelixExchange.getBaseCurrencyFromExchange(exchange, baseCurrency, CurrencyLoadCallback(this@CurrencySelectDialog))
        }
    }

    fun hideLoader() {
        LoaderManager.getInstance().dismissLoader()
    }
}
