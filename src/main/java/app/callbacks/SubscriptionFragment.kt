/*
 * Shows a vertical list of subscription plans. When the user picks a plan, it calls an optional
 * Trigger, stores the plan id on the shared TradingBotConfig and logs analytics events.
 * onCreateView inflates the layout and wires the list. onResume repeats that wiring with a fresh
 * adapter and also records the screen view. The Trigger is supplied either through the secondary
 * constructor or through setListener.
 */
package app.callbacks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.botconfig.TradingBotConfig
import app.onboarding.SubscriptionAdapter
import com.mellavel.R

class SubscriptionFragment() : Fragment() {
    /**
     * Stores a listener that may be null; every use of it goes through a safe call.
     */
    constructor(listener: Trigger?) : this() {
        this.listener = listener
    }

    lateinit var rootView: View
    private var listener : Trigger? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var subscriptionsAdapter: SubscriptionAdapter

    private fun initRecyclerView() {
        recyclerView = rootView.findViewById(R.id.onboardingSubscriptionRecyclerView)
    }

    private fun bindSubscriptions() {
        // Each call creates a new adapter, so a later call replaces both the adapter and its
        // selection handler.
        subscriptionsAdapter = SubscriptionAdapter(context ?: requireContext())
        recyclerView.layoutManager =
            LinearLayoutManager(recyclerView.context ?: requireContext(), LinearLayoutManager.VERTICAL, false)

        // On selection the handler runs the Trigger, stores the plan and logs
        // "subscription_purchased_initiated". It logs a second, trial-specific event only when
        // autoSync is true.
        recyclerView.adapter = subscriptionsAdapter

        // The listener fires before subscriptionPlanId is set to the selected plan.
        subscriptionsAdapter.onSelectListener = { submodel ->
            listener?.execute()
            TradingBotConfig.getInstance().subscriptionPlanId = submodel
            AnalyticsTracker.getInstance().logEvent2(
                "subscription_purchased_initiated", mapOf(
                    "planName" to submodel,
                    "mobilePlatform" to "android"
                )
            )
            if (TradingBotConfig.getInstance().autoSync)
                AnalyticsTracker.getInstance().logEvent2("trial_user_subscription_initiated", mapOf(
                    "trial_selected_plan" to submodel,
                    "mobilePlatform" to "android"
                ))
        }
    }

    /**
     * Returns this so it can be chained after construction, as in
     * SubscriptionFragment().setListener(trigger).
     */
    fun setListener(listener: Trigger):SubscriptionFragment{
        this.listener = listener
        return this
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_onboarding_subscription, container, false)
        // This must run before bindSubscriptions, which reads the lateinit recyclerView and would
        // throw if it were unset.
        initRecyclerView()
        bindSubscriptions()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Rebinds on every resume, so selections are handled by the newest adapter.
        initRecyclerView()
        bindSubscriptions()

        AnalyticsTracker.getInstance().trackScreen("BotSubscription")
    }
}
