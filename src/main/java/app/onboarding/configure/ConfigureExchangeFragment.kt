/*
 * A fragment in the onboarding flow lets the user choose between real and simulated funds for the
 * exchange held by the trading bot config singleton. It also lists the matching setup cells in a
 * vertical list. onCreateView inflates and binds the views, and onResume then runs the full setup
 * in a fixed order: bind, build the adapter, get the view model, observe it, set the title and
 * attach listeners. The wallet type observer and the two buttons both lead to selectRealFunds or
 * selectSimulatedFunds. Each of these restyles the buttons, clears the shared exchangeCells list,
 * refills it and hands it to the adapter.
 */
package app.onboarding.configure

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.botconfig.TradingBotConfig
import app.cell.CellItem
import app.cell.CellType
import app.exchange.setup.ExchangeCellAdapter
import app.viewmodel.WalletTypeViewModel
import com.mellavel.BaseApplication
import com.mellavel.R
import com.mellavel.screens.tutorial.onboarding.main_screen.OnboardingMainScreen
import pelmelix.android.sdk.API.apiv2.currencies.V2Currency
import pelmelix.android.sdk.API.apiv2.exchange.allv2exchange.V2Exchange
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixV2Currency

/**
 * When host is null, parentActivity falls back to casting the hosting activity, which throws
 * ClassCastException if that activity is another type.
 */
class ConfigureExchangeFragment(private val host: OnboardingMainScreen? = null) : Fragment() {

    // VIEWS
    lateinit var rootView: View
    /**
     * The view fields are filled by bindViews, so reading them before onCreateView has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var title: TextView
    lateinit var realFundsButton: CardView
    lateinit var simulatedFundsButton: CardView
    lateinit var realFundsText: TextView
    lateinit var simulatedFundsText: TextView
    lateinit var descriptionText: TextView
    lateinit var recycler: RecyclerView

    // PARAMS
    val parentActivity: OnboardingMainScreen get() = host ?: requireActivity() as OnboardingMainScreen

    // DATA
    var exchange: V2Exchange? = null
    /**
     * The adapter is created anew on each onResume by setupRecycler, so it must be built before
     * anything calls replaceItems.
     */
    lateinit var exchangeAdapter: ExchangeCellAdapter
    /**
     * Obtained with ViewModelProvider(this), so it is scoped to this fragment and kept across
     * configuration changes.
     */
    lateinit var viewModel: WalletTypeViewModel
    /**
     * Both select methods share this one list, clearing and refilling it before each replaceItems
     * call.
     */
    var exchangeCells: MutableList<CellItem> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(
     inflater: LayoutInflater,
     container: ViewGroup?,
     savedInstanceState: Bundle?
    ): View? {
     // attachToRoot is false because the fragment manager adds the returned view to the container
     // itself.
     rootView = inflater.inflate(R.layout.onboarding_connect_exchange_configuration_fragment, container, false)

        bindViews()
        return rootView
    }

    /**
     * The whole setup runs again on every resume, so coming back to this screen requests real
     * funds again through initViewModel. setupRecycler must come before observeFundsSelection,
     * because the observer calls replaceItems on the adapter.
     */
    override fun onResume() {
        super.onResume()

        // get views
        bindViews()

        // setup recycler view
        setupRecycler()

        //init view model
        initViewModel()

        // observe wallet type
        observeFundsSelection()

        // setup title
        updateTitle()

        // setup listeners
        setupListeners()

        // Track the screen view
        AnalyticsTracker.getInstance().trackScreen("OnboardingConfigureExchangeScreen")
    }

    fun bindViews() {
        // store main layout references
        title = rootView.findViewById(R.id.connectExchangeConfigurationTitleText)
        realFundsButton = rootView.findViewById(R.id.connectExchangeConfigurationRealFundsButton)
        simulatedFundsButton = rootView.findViewById(R.id.connectExchangeConfigurationSimulatedFundsButton)
        realFundsText = rootView.findViewById(R.id.connectExchangeConfigurationRealFundsText)
        simulatedFundsText = rootView.findViewById(R.id.connectExchangeConfigurationSimulatedFundsText)
        descriptionText = rootView.findViewById(R.id.connectExchangeConfigurationDescriptionText)
        recycler = rootView.findViewById(R.id.onboardingConnectExchangeRecyclerView)

        // store exchange ref
        exchange = TradingBotConfig.getInstance().exchange
    }

    fun initViewModel() {
        // This must run before observeFundsSelection, which reads the lateinit viewModel.
        viewModel = ViewModelProvider(this).get(WalletTypeViewModel::class.java)
        viewModel.postType("real_funds")
    }

    fun observeFundsSelection() {
        // Without this, each resume would attach one more observer lambda, and every type change
        // would run the selection once per resume so far.
        viewModel.getTypeData().removeObservers(this)
        // Only "sim_funds" picks simulated funds; "real_funds", null or any other value falls to
        // selectRealFunds.
        viewModel.getTypeData().observe(this) { type ->
            when (type) {

                "sim_funds" -> selectSimulatedFunds()

                else -> selectRealFunds()
            }
        }
    }

    /**
     * If the fragment is detached, context is null and requireContext throws
     * IllegalStateException.
     */
    fun setupRecycler() {
        // setup adapter
        exchangeAdapter = ExchangeCellAdapter(context ?: requireContext())

        // set up recycler
        recycler.layoutManager = LinearLayoutManager(recycler.context ?: requireContext(), LinearLayoutManager.VERTICAL, false)
        recycler.adapter = exchangeAdapter
    }

    /**
     * With a connect string of "Connect" and a config label of "X", the title reads "Connect X".
     */
    @SuppressLint("SetTextI18n")
    fun updateTitle() {

        // verify that the fragment is added
        if (isAdded) {

            // update title
            title.text = (context ?: requireContext()).getString(R.string.connect) + " " + TradingBotConfig.getInstance().label
        }
    }

    /**
     * This selection shows one cell per quote currency of the stored exchange; if exchange or its
     * quoteCurrencies is null, the list ends up empty.
     */
    fun selectSimulatedFunds() {
        // verify that the fragment is added
        if (isAdded) {

            // update simulated funds button appearance
            simulatedFundsButton.setCardBackgroundColor(ContextCompat.getColor(context ?: requireContext(), R.color.trade_limit_market_selected_background_color))
            simulatedFundsText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.white))

            // update real funds button appearance
            realFundsButton.setCardBackgroundColor(ContextCompat.getColor(context ?: requireContext(), R.color.background_color))
            realFundsText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.select_hopper_inactive_color))

            // update description text
            descriptionText.text = (context ?: requireContext()).getString(R.string.onboarding_simulated_desc)

            // udpate adapter to contain quote currencies of the given exchange
            exchangeCells.clear()

            // fetch the currencies in the background and log the first ticker
            CoroutineScope(Dispatchers.IO).launch {
                // The fetched currencies are only written to the log; the cells below are built
                // from exchange.quoteCurrencies, not from this result.
                PelmelixV2Currency.getCurrencies { currencies: List<V2Currency>?, error: HopperAPIError? ->
                    if (error != null) {
                        Log.i("v2Currencies", error.errMessage.toString())
                    } else if (currencies != null) {
                        // This logs an empty string when the list is empty or the first ticker is
                        // null.
                        Log.i("v2Currencies", currencies.firstOrNull()?.ticker ?: "")
                    }
                }
            }

            // Each currency serves as both the cell's value and its text, and a null currency gets
            // the text "".
            exchange?.quoteCurrencies?.forEach {
                exchangeCells.add(
                        CellItem(
                                CellType.QUOTE_CURRENCY_CELL,
                                it,
                                it ?: ""
                        )
                )
            }
            // The list is handed over only after it is fully rebuilt.
            exchangeAdapter.replaceItems(exchangeCells)
        }
    }


    fun setupListeners() {

        // setup click listeners
        bindClickListeners()
    }

    /**
     * The clicks call the select methods directly and post nothing to the view model, so its
     * stored type stays as last posted.
     */
    fun bindClickListeners(){
        realFundsButton.setOnClickListener { selectRealFunds() }
        simulatedFundsButton.setOnClickListener { selectSimulatedFunds() }
    }

    /**
     * This mirrors selectSimulatedFunds with the colours swapped, but builds API input cells
     * instead of currency cells.
     */
    fun selectRealFunds() {

        // verify that the fragment is added
        if (isAdded) {

            // update real funds button appearance
            realFundsButton.setCardBackgroundColor(ContextCompat.getColor(context ?: requireContext(), R.color.trade_limit_market_selected_background_color))
            realFundsText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.white))

            // update simulated funds button appearance
            simulatedFundsButton.setCardBackgroundColor(ContextCompat.getColor(context ?: requireContext(), R.color.background_color))
            simulatedFundsText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.select_hopper_inactive_color))

            // update description text
            descriptionText.text = (context ?: requireContext()).getString(R.string.onboarding_safe_exchange)

            // udpate adapter to contain api cells of the given exchange
            exchangeCells.clear()

            // Known field keys become API cells in the exchange's own order, and unknown keys are
            // skipped. For example, ["api_key", "foo", "api_secret"] gives two cells, "API Key"
            // then "API Secret"; both passphrase keys get the label "API Passphrase".
            exchange?.apiConfigFields?.forEach {

                // create type
                when (it) {
                    "extra_api_key" -> exchangeCells.add(CellItem(CellType.API_CELL, "extra_api_key", "Extra API Key"))
                    "api_passphrase" -> exchangeCells.add(CellItem(CellType.API_CELL, "api_passphrase", "API Passphrase"))
                    "gdax_api_passphrase" -> exchangeCells.add(CellItem(CellType.API_CELL, "gdax_api_passphrase", "API Passphrase"))
                    "api_key" -> exchangeCells.add(CellItem(CellType.API_CELL, "api_key", "API Key"))
                    "gdax_post_only" -> exchangeCells.add(CellItem(CellType.API_CELL, "gdax_post_only", "Post Only"))
                    "extra_api_secret" -> exchangeCells.add(CellItem(CellType.API_CELL, "extra_api_secret", "Extra API Secret"))
                    "api_secret" -> exchangeCells.add(CellItem(CellType.API_CELL, "api_secret", "API Secret"))
                    else -> {
                    }
                }
            }
            exchangeAdapter.replaceItems(exchangeCells)
        }
    }
}
