package onboarding.botselection

import listeners.BotTypeListener
import app.analytics.AnalyticsTracker
import app.botconfig.TradingBotConfig
import app.onboarding.botselection.BotSelectionAdapter
import app.analytics.HopperSession
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

/**
 * Kotlin generates a no-arg constructor from the default, so a recreated fragment has a null
 * listener until setListener is called, and selections then skip the callback.
 */
class BotSelectionFragment(
    private var listener: BotTypeListener? = null
) : Fragment() {

    lateinit var rootView: View
    lateinit var recycler: RecyclerView

    // Adapter for RecyclerView
    lateinit var botTypeAdapter: BotSelectionAdapter

    // Track where this bot selection originated from
    var location: String = ""

    /**
     * Set listener for bot type selection callbacks
     */
    fun setListener(listener: BotTypeListener): BotSelectionFragment {
        this.listener = listener
        return this
    }

    private fun bindViewsAndLocation() {
        // Bind UI elements
        recycler = rootView.findViewById(R.id.evvaNiaRecyclerView)

        // Determine location based on whether user has hoppers
        location = if (HopperSession.instance.hoppers != null && HopperSession.instance.hoppers?.size != 0) {
            "onboarding"
        } else {
            "botBuilder"
        }
    }

    /**
     * Observe bot type selection from adapter
     */
    fun observeBotTypeSelection() {
        // Set callback for when a bot type is selected
        botTypeAdapter.listener = { botType ->
            // Save bot name to config
            TradingBotConfig.getInstance().botName = botType.botTypeLabel

            // Track selection analytics
            AnalyticsTracker.getInstance().logEvent(
                "bot_type_selected",
                mapOf(
                    "botType" to botType.botTypeLabel,
                    "location" to location,
                    "mobilePlatform" to "android"
                )
            )

            // Notify listener
            listener?.onBotTypeSelected()
        }
    }

    /**
     * Initialize RecyclerView with adapter and layout manager
     */
    private fun initRecycler() {
        // If context is null, requireContext() throws, so this only works while the fragment is
        // attached.
        val fragmentContext = context ?: requireContext()
        botTypeAdapter = BotSelectionAdapter(fragmentContext)

        // Setup RecyclerView, falling back to the fragment's context
        recycler.apply {
            // Inside apply, context resolves to the RecyclerView's own context.
            val recyclerContext = context ?: requireContext()
            layoutManager = LinearLayoutManager(recyclerContext, LinearLayoutManager.VERTICAL, false)
            adapter = botTypeAdapter
        }

        // Must follow adapter creation, since botTypeAdapter is lateinit and the callback goes
        // onto this new adapter.
        observeBotTypeSelection()
    }

    /* ----------------------
     * Lifecycle Methods
     * ---------------------- */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.onboarding_bot_selection_fragment, container, false)

        bindViewsAndLocation()

        return rootView
    }

    /**
     * Each resume builds a fresh adapter and clears strategy, signal and copy bot, so returning
     * here discards earlier choices.
     */
    override fun onResume() {
        super.onResume()

        // Runs again on every resume, so location follows the current hoppers. A non-empty list
        // gives "onboarding", and null or empty gives "botBuilder".
        bindViewsAndLocation()

        // Initialize RecyclerView
        initRecycler()

        // Reset strategy, signal, and copy bot config
        TradingBotConfig.getInstance().strategy = null
        TradingBotConfig.getInstance().signal = null
        TradingBotConfig.getInstance().copyBot = null

        // Track screen view
        AnalyticsTracker.getInstance().trackScreen("BotType")
    }
}
