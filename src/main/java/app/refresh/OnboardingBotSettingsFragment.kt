/*
 * Lets the user pick a risk level during onboarding, maps that level to one of the built-in
 * strategies, and stores both in the shared TradingBotConfig. onCreateView sets things up in a
 * fixed order: it inflates the layout, sets the recycler and the analytics flow name, installs the
 * adapter's risk callback, then starts the strategy fetch. applyRiskLevelStrategy runs both after
 * a selection and after the fetch returns, so whichever of the two happens last decides the stored
 * strategy. The optional listener is refreshed after each selection.
 */
package app.refresh

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.API.apiv2.strategies.getstrategies.V2Strategy
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixV2Strategy
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.botconfig.TradingBotConfig
import onboarding.OnboardingAdapter

/**
 * The listener can be passed in the constructor or later through setListener. When it is null,
 * selections are still saved but nothing is refreshed.
 */
class OnboardingBotSettingsFragment(var listener: Refresher? = null) : Fragment() {

    lateinit var rootView: View
    lateinit var recycler: RecyclerView
    lateinit var botSettingsAdapter: OnboardingAdapter
    /**
     * Order matters: applyRiskLevelStrategy reads positions 0, 1 and 2 for low, medium and high.
     * The list stays empty until loadStrategies succeeds.
     */
    var strategies: List<V2Strategy> = emptyList()
    /**
     * Sent as "location" with every risk_level_selected event.
     */
    var flowName: String = ""

    private fun initRecyclerAndFlow() {
        recycler = rootView.findViewById(R.id.onboardingBotSettingsRecyclerView)
        val hoppers = HopperSession.getInstance().hoppers
        // A null or empty hopper list counts as the bot-builder flow, and any existing hopper
        // means onboarding.
        flowName = if (hoppers == null || hoppers.isEmpty()) {
            "botBuilder"
        } else {
            "onboarding"
        }
    }

    private fun setupAdapter() {
        botSettingsAdapter = OnboardingAdapter(context ?: requireContext())
        recycler.apply {
            layoutManager = LinearLayoutManager(context ?: requireContext(), LinearLayoutManager.VERTICAL, false)
            adapter = botSettingsAdapter
        }

        // Runs on each risk pick. It logs analytics, records the level in TradingBotConfig, and
        // applies the matching strategy before telling the listener, so the listener sees the
        // updated strategy when one is loaded.
        botSettingsAdapter.riskCallback = { riskLevel ->
            val properties = mapOf(
                "riskLevel" to riskLevel,
                "location" to flowName,
                "mobilePlatform" to "android"
            )

            // track risk level selection
            AnalyticsTracker.getInstance().logEvent("risk_level_selected", properties)

            when {
                // The trial event is logged only when autoSync is on, and it sends the risk level
                // as the signaller id.
                TradingBotConfig.getInstance().autoSync -> {
                    AnalyticsTracker.getInstance().logEvent(
                        "trial_user_strategy_selected",
                        mapOf(
                            "trial_selected_signaller_id" to riskLevel,
                            "mobilePlatform" to "android",
                        ),
                    )
                }
            }

            TradingBotConfig.getInstance().riskLevel = riskLevel
            applyRiskLevelStrategy()
            listener?.refresh()
        }
    }

    private fun applyRiskLevelStrategy() {
        var riskLevel = TradingBotConfig.getInstance().riskLevel
        // Any level other than low, medium or high leaves the stored strategy unchanged. For
        // example, with two strategies loaded, "high" needs a size above 2, so it only logs an
        // error.
        when (riskLevel) {
            "low" -> {
                if (strategies.isNotEmpty()) {
                    TradingBotConfig.getInstance().strategy = strategies[0]
                } else {
                    Log.e("OnboardingBotSettingsFragment", "No strategies available for low risk level.")
                }
            }
            "medium" -> {
                if (strategies.size > 1) {
                    TradingBotConfig.getInstance().strategy = strategies[1]
                } else {
                    Log.e("OnboardingBotSettingsFragment", "No strategies available for medium risk level.")
                }
            }
            "high" -> {
                if (strategies.size > 2) {
                    TradingBotConfig.getInstance().strategy = strategies[2]
                } else {
                    Log.e("OnboardingBotSettingsFragment", "No strategies available for high risk level.")
                }
            }
        }
    }

    fun loadStrategies() {
        // The loader shown here is dismissed first thing in the callback, whatever the outcome.
        LoaderManager.getInstance().showLoader(context ?: requireContext())

        CoroutineScope(Dispatchers.IO).launch {
            PelmelixV2Strategy.getBuiltinStrategies { result: List<V2Strategy>?, err: HopperAPIError? ->
                LoaderManager.getInstance().dismissLoader()

                if (err != null) {
                    // An error is only recorded in Crashlytics: strategies keeps its previous
                    // value and no strategy is applied.
                    FirebaseCrashlytics.getInstance().log(err.errMessage ?: "")
                } else if (result != null) {
                    strategies = result
                    // Re-applies the level already stored in TradingBotConfig, which covers a
                    // selection made before the list arrived.
                    applyRiskLevelStrategy()
                } else {
                    Log.e("OnboardingBotSettingsFragment", "Failed to fetch strategies.")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_onboarding_bot_settings, container, false)
        // Must run after rootView is inflated and before setupAdapter, which uses recycler.
        initRecyclerAndFlow()
        setupAdapter()
        loadStrategies()

        return rootView
    }

    override fun onResume() {
        super.onResume()
        AnalyticsTracker.getInstance().trackScreen("OnboardingStrategies")
    }

    /**
     * Attach a listener to the fragment
     * @param listener notified after a risk level is selected
     * @return this fragment
     */
    fun setListener(listener: Refresher) : OnboardingBotSettingsFragment {
        // Returns the fragment so the call can be chained where the fragment is built.
        this.listener = listener
        return this
    }
}
