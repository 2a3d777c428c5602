/*
 * Lets the user pick a portfolio bot from a vertical list. The layout is inflated once in
 * onCreateView, but every onResume clears the stored portfolio bot in TradingBotConfig, looks up
 * views again, builds a fresh PortfolioBotAdapter and subscribes to the bots that
 * PortfolioBotsViewModel refreshes. ApiResult values from that source drive a shared loader, an
 * error alert or the adapter's list. A tap on a bot logs analytics events and then hands control
 * to the optional BotSelectionCallback.
 */
package onboarding.portfolio

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import com.mellavel.R

import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.botconfig.TradingBotConfig
import app.botselection.BotSelectionCallback
import app.coins.PortfolioBotAdapter
import app.portfolio2.PortfolioBotsViewModel
import app.result.ApiResult
import app.ui.message.MessageType
import app.ui.alert.TopAlertManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OnboardingPortfolioBotFragment: Fragment {

    private lateinit var rootView: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var portfolioBotAdapter: PortfolioBotAdapter
    private lateinit var viewModel: PortfolioBotsViewModel

    private lateinit var nextButton: MaterialButton

    /**
     * May stay null; a selection is then still logged, but no one is notified.
     */
    var listener: BotSelectionCallback? = null

    private var location: String = ""

    constructor() : super()
    constructor(listener: BotSelectionCallback?) : super() {
        this.listener = listener
    }

    /**
     * Returns this so the call can be chained right after construction.
     */
    fun setListener(listener: BotSelectionCallback): OnboardingPortfolioBotFragment {
        this.listener = listener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(
            R.layout.onboarding_portfolio_bot_fragment,
            container,
            false
        )

        bindViews()

        return rootView
    }

    override fun onResume() {
        super.onResume()

        // Any earlier portfolio bot choice is reset each time the screen returns to the
        // foreground.
        TradingBotConfig.getInstance().portfolioBot = null

        // Order matters: views must be bound before the adapter is attached, and the adapter must
        // exist before the observer writes bots into it.
        bindViews()
        initRecyclerView()
        observeViewModel()

        AnalyticsTracker.getInstance().trackScreen("PortfolioBot")
    }

    /**
     * Reads from rootView, so it can run only after onCreateView. It also derives location: a null
     * or empty hopper list gives "botBuilder", while a list with one entry gives "onboarding".
     */
    private fun bindViews() {
        recyclerView = rootView.findViewById(R.id.onboardingPortfolioBotRecyclerView)
        nextButton = rootView.findViewById(R.id.onboardingPortfolioBotScreenNextButton)

        // Users without any hopper come from the bot builder
        location = if (HopperSession.instance.hoppers != null && HopperSession.instance.hoppers?.size != 0) {
            "onboarding"
        } else {
            "botBuilder"
        }
    }

    private fun initRecyclerView() {
        // Skips setup when detached, since requireContext would throw.
        if (!isAdded || context == null) {
            return
        }

        // A new adapter is made on each resume, so the list starts empty until the observer
        // delivers bots.
        portfolioBotAdapter = PortfolioBotAdapter(this.requireContext())
        recyclerView.layoutManager = LinearLayoutManager(
            this.requireContext(), RecyclerView.VERTICAL, false
        )
        recyclerView.adapter = portfolioBotAdapter

        // The label lets return leave only this lambda once the fragment is detached.
        portfolioBotAdapter.selectionListener = setSelectionListener@{ portfolioBot ->
            if(!isAdded){
                return@setSelectionListener
            }

            // A null bot id is sent as an empty string.
            AnalyticsTracker.getInstance().logEvent(
                "portfolio_bot_selected",
                mapOf(
                    "portfolio_bot" to (portfolioBot.id ?: ""),
                    "location" to location,
                    "mobilePlatform" to "android"
                )
            )

            // The trial event is added only when autoSync is on.
            if (TradingBotConfig.getInstance().autoSync) {
                AnalyticsTracker.getInstance().logEvent(
                    "trial_user_portfolio_bot_selected",
                    mapOf(
                        "trial_selected_portfolio_bot_id" to (portfolioBot.id ?: ""),
                        "mobilePlatform" to "android"
                    )
                )
            }

            listener?.onBotSelected()
        }
    }

    private fun observeViewModel() {
        // Scoped to this fragment, so later resumes get the same view model instance.
        viewModel = ViewModelProvider(this).get(PortfolioBotsViewModel::class.java)
        viewModel.checkCredentials()
        val bots = viewModel.refreshBots()
        // If refreshBots returns the same source again, this drops observers from earlier resumes
        // so each result is handled once.
        bots.removeObservers(viewLifecycleOwner)
        bots.observe(viewLifecycleOwner, Observer { result ->
            if (!isAdded || context == null) return@Observer
            // The block runs later on the main thread, so each branch checks again that the
            // fragment is still attached.
            CoroutineScope(Dispatchers.Main).launch {
                when (result) {
                    is ApiResult.ValueResult -> {
                        if (!isAdded || context == null) return@launch
                        LoaderManager.getInstance().dismissLoader()
                        // A null list is shown as an empty list.
                        portfolioBotAdapter.updateBots(result.value ?: emptyList())
                    }
                    is ApiResult.ErrorResult -> {
                        if (!isAdded || context == null) return@launch
                        LoaderManager.getInstance().dismissLoader()
                        TopAlertManager.getInstance().show(MessageType.ERROR, this@OnboardingPortfolioBotFragment.requireContext(), result.message.toString())
                    }
                    is ApiResult.EmptyResult -> {
                        if (!isAdded || context == null) return@launch
                        // EmptyResult is treated as loading: the loader shown here is dismissed by
                        // a later value or error.
                        LoaderManager.getInstance().showLoader(this@OnboardingPortfolioBotFragment.requireContext())
                    }
                }
            }
        })
    }
}
