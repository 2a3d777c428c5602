/*
 * Shows a list of exchanges during onboarding, stores the chosen one in the shared
 * TradingBotConfig singleton, then looks up the user's country and the exchange's whitelist IPs
 * before telling the listener it is done. onCreateView inflates and binds the views; onResume
 * binds them again, builds a new adapter, observes the view model's LiveData and wires the next
 * button. A selection in the adapter writes the config, logs analytics and calls
 * fetchCountryAndWhitelist. That method starts two IO coroutines whose callbacks switch to Main,
 * and the whitelist callback calls onComplete. Loader, alert, analytics and bot config state are
 * all shared singletons.
 */
package onboarding.connectexchange

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.botconfig.TradingBotConfig
import app.exchange.onboarding.ExchangeListAdapter
import app.exchanges.ExchangeListViewModel
import app.onboarding.ConnectExchangeListener
import app.result.ApiResult
import app.ui.message.MessageType
import app.ui.alert.TopAlertManager
import com.mellavel.R
import com.mellavel.screens.tutorial.onboarding.choose_exchange.info_screen.OnboardingConnectToExchangeInformationScreen
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixExchange
import unnamed.PelmelixUser
import unnamed.Exchange

/**
 * The listener may come from the constructor or from setListener; it stays null when neither
 * supplies one, and the safe calls then skip onComplete.
 */
class OnboardingConnectToExchangeFragment(private var listener: ConnectExchangeListener? = null) : Fragment() {

    lateinit var rootView: View

    lateinit var recycler: RecyclerView
    lateinit var nextButton: CardView
    lateinit var infoButton: androidx.constraintlayout.widget.ConstraintLayout

    lateinit var viewModel: ExchangeListViewModel
    private lateinit var exchangesAdapter: ExchangeListAdapter

    var exchanges: List<Exchange> = ArrayList()
    /**
     * Set by bindViews and sent as the "location" value of the exchange_selected analytics event.
     */
    var location: String = ""

    /**
     * A new adapter is built on each call, and onResume calls this each time. Listeners are
     * attached afterwards because setupExchangeListeners reads the lateinit exchangesAdapter.
     */
    fun setupExchangeList() {
        exchangesAdapter = ExchangeListAdapter(context ?: requireContext())

        recycler.layoutManager = LinearLayoutManager(recycler.context ?: requireContext(), LinearLayoutManager.VERTICAL, false)
        recycler.adapter = exchangesAdapter

        setupExchangeListeners()
    }

    fun setListener(listener: ConnectExchangeListener): OnboardingConnectToExchangeFragment {
        this.listener = listener
        return this
    }

    /**
     * The view model is scoped to this fragment, so repeated resumes reuse one instance. Old
     * observers for viewLifecycleOwner are removed first so repeated onResume calls do not stack
     * duplicate observers. EmptyResult is treated as loading and shows the loader, ValueResult
     * submits the list, with null becoming empty, and ErrorResult shows an alert.
     */
    fun observeExchanges() {
        viewModel = ViewModelProvider(this)[ExchangeListViewModel::class.java]
        viewModel.getExchangesLiveData().removeObservers(viewLifecycleOwner)
        viewModel.getExchangesLiveData().observe(viewLifecycleOwner) { result ->
            CoroutineScope(Dispatchers.Main).launch {
                when (result) {
                    is ApiResult.ValueResult -> {
                        LoaderManager.instance.dismissLoader()
                        exchangesAdapter.submitExchanges(result.value ?: listOf())
                    }
                    is ApiResult.EmptyResult -> {
                        LoaderManager.instance.showLoader(context ?: requireContext())
                    }
                    is ApiResult.ErrorResult -> {
                        LoaderManager.instance.dismissLoader()

                        // The check ignores case: a message such as "403 Forbidden" lowercases to
                        // contain "forbidden", so the user sees "Please contact support" instead
                        // of the raw text.
                        if ((result.message ?: "").lowercase().contains("forbidden")) {
                            TopAlertManager.instance.show(MessageType.ERROR, context ?: requireContext(), "Please contact support")
                        } else {
                            TopAlertManager.instance.show(MessageType.ERROR, context ?: requireContext(), result.message.toString())
                        }
                    }
                }
            }
        }
    }

    fun bindViews() {
        recycler = rootView.findViewById(R.id.onboardingConnectToExchangeRecyclerView) as RecyclerView
        nextButton = rootView.findViewById(R.id.onboardingConnectToExchangeNextButton) as CardView
        infoButton = rootView.findViewById(R.id.onboardingConnectToExchangeInfoButton) as ConstraintLayout

        // Clear bot config
        TradingBotConfig.instance.label = ""
        // Because onCreateView and onResume both call this, any earlier selection is reset
        // whenever the screen comes back into view.
        TradingBotConfig.instance.exchange = null

        // A non-null, non-empty hoppers list gives "onboarding"; a null or empty list gives
        // "botBuilder". The null check comes first because hoppers?.size != 0 alone would be true
        // for null.
        location = (HopperSession.instance.hoppers != null && HopperSession.instance.hoppers?.size != 0).let {
            if (it) {
                "onboarding"
            } else {
                "botBuilder"
            }
        }
    }

    fun showLoading() {
        LoaderManager.instance.showLoader(context ?: requireContext())
    }

    fun setupExchangeListeners() {

        // The label becomes "" when the name is null. botActive is true only when fastApiHook is
        // neither null nor "".
        exchangesAdapter.onExchangeSelected = { exchange ->
            TradingBotConfig.instance.label = exchange.name ?: ""
            TradingBotConfig.instance.exchange = exchange
            TradingBotConfig.instance.botActive = exchange.fastApiHook != null && exchange.fastApiHook != ""

            AnalyticsTracker.instance.logEvent("exchange_selected", mapOf(
                "exchange" to exchange.name.toString(),
                "location" to location,
                "mobilePlatform" to "android"
            ))

            if (TradingBotConfig.instance.autoSync) {
                // Sent only when autoSync is set, in addition to the general selection event.
                AnalyticsTracker.instance.logEvent("trial_user_exchange_selected", mapOf(
                    "trial_selected_exchange_name" to exchange.name.toString(),
                    "mobilePlatform" to "android"
                ))
            }

            fetchCountryAndWhitelist()
        }

        exchangesAdapter.onPelmelixSelected = {
        }
    }

    /**
     * Both lookups run at the same time. The country result is only logged, so the listener's
     * onComplete depends only on the whitelist lookup.
     */
    fun fetchCountryAndWhitelist() {
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixUser.getCountryAllowExchange { data, err ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (err != null) {
                        FirebaseCrashlytics.getInstance().log(err.errMessage ?: "")
                        hideLoading()
                    } else if (data != null) {
                        Log.d("countriessss1", data.ipCountry ?: "")
                        Log.d("countriessss2", (data.countrySettings ?: "").toString())
                        Log.d("countriessss3", data.toString());

                        hideLoading()
                    }
                }
            }
        }

        showLoading()
        CoroutineScope(Dispatchers.IO).launch {

            // With no selected exchange or key, an empty string is passed.
            PelmelixExchange.getExchangeWhitelistIps(TradingBotConfig.instance.exchange?.key?.lowercase() ?: "") { data, err ->
                CoroutineScope(Dispatchers.Main).launch {
                    // The listener proceeds in all three branches. An error or a null
                    // copyIPAddresses leaves filterText as "".
                    if (err != null) {
                        FirebaseCrashlytics.getInstance().log(err.errMessage ?: "")
                        TradingBotConfig.instance.filterText = ""
                        listener?.onComplete()
                    } else if (data != null) {
                        TradingBotConfig.instance.filterText = data.copyIPAddresses ?: ""
                        listener?.onComplete()
                    } else {
                        listener?.onComplete()
                    }

                    hideLoading()
                }
            }
        }
    }

    fun hideLoading() {
        LoaderManager.instance.dismissLoader()
    }

    /**
     * Despite its name, the button opens the information screen activity. The isAdded check makes
     * sure a context is available before starting it.
     */
    fun setupNextButton() {
        nextButton.setOnClickListener {
            if (isAdded) {
                if (TradingBotConfig.instance.autoSync) {
                    AnalyticsTracker.instance.logEvent("trial_user_exchange_info_tapped", mapOf(
                        "mobilePlatform" to "android"
                    ));
                }

                val intent = Intent(context ?: requireContext(), OnboardingConnectToExchangeInformationScreen::class.java)
                startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Binding here makes the lateinit views ready before onResume rebinds them.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.onboarding_connect_to_exchange_fragment, container, false)

        bindViews()

        return rootView
    }

    /**
     * The order matters: bindViews sets recycler before setupExchangeList uses it, and the adapter
     * must exist before observeExchanges submits data into it. Each resume also clears settingsMap
     * and forces tradingMode to "real".
     */
    override fun onResume() {
        super.onResume()

        bindViews()
        setupExchangeList()
        observeExchanges()
        setupNextButton()

        TradingBotConfig.instance.settingsMap.clear()
        TradingBotConfig.instance.tradingMode = "real"

        AnalyticsTracker.instance.trackScreen("SelectExchange")
    }


}
