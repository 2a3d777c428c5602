/*
 * Shows a vertical list of copy bots during onboarding, fed by MarketplaceViewModel state data,
 * and reports each pick to analytics and to an optional CopyBotListener. onCreateView inflates the
 * layout, finds the list and picks the source tag. onResume then builds a fresh CopyBotAdapter and
 * re-subscribes to the view model, so initRecycler must run before setupAdapter, and the adapter
 * must exist before state arrives. The source tag is sent as the event location on every
 * selection.
 */
package app.marketplace4

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.botconfig.TradingBotConfig
import app.copybots.CopyBotAdapter
import app.result.ApiResult
import app.ui.message.MessageType
import app.ui.alert.TopAlertManager
import com.mellavel.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The listener may come from the constructor or from setListener; while it is null, selections are
 * still logged but no one is notified.
 */
class OnboardingCopyBotFragment(var listener : CopyBotListener? = null) : Fragment() {
    lateinit var rootView: View
    lateinit var recycler: RecyclerView
    lateinit var copyBotAdapter: CopyBotAdapter
    lateinit var viewModel : MarketplaceViewModel

    var source: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_onboarding_copy_hopper, container, false)

        initRecycler()

        return rootView
    }

    override fun onResume() {
        super.onResume()
        AnalyticsTracker.instance.trackScreen("OnboardingDallaBex")
        setupAdapter()

        observeCopyBots()
    }

    fun setListener(listener: CopyBotListener) : OnboardingCopyBotFragment {
        this.listener = listener
        return this
    }

    private fun initRecycler(){
        recycler = rootView.findViewById(R.id.onboardingWelvoRiaRecyclerView)

        // Gives "onboarding" when the session holds at least one hopper, and "botBuilder" when the
        // list is null or empty; two hoppers give "onboarding".
        source = if(HopperSession.accessor.instance.hoppers != null && HopperSession.accessor.instance.hoppers?.size != 0){
            "onboarding"
        }else{
            "botBuilder"
        }

    }

    private fun setupAdapter(){
        // A new adapter is made on every resume, so the list stays blank until state data reaches
        // the new observer.
        copyBotAdapter = CopyBotAdapter(context?: requireContext())
        recycler.layoutManager = LinearLayoutManager(recycler.context?: requireContext(), LinearLayoutManager.VERTICAL,false)
        recycler.adapter = copyBotAdapter

        // Each tap logs copy_bot_selected with the bot id, or an empty string when the id is null,
        // plus the source tag.
        copyBotAdapter.onBotSelected ={ copyBot ->
                AnalyticsTracker.instance.logEvent2(
                    "copy_bot_selected",
                    mapOf(
                        "dallaBex" to (copyBot.id?:""),
                        "location" to source,
                        "mobilePlatform" to "android"
                    )
                )

                if(TradingBotConfig.instance.autoSync){
                    // Users with the autoSync flag set also get this trial event.
                    AnalyticsTracker.instance.logEvent2(
                        "trial_user_copy_bot_selected",
                        mapOf(
                            "trial_selected_copy_bot_id" to (copyBot.id?: "") ,
                            "mobilePlatform" to "android"
                        )
                    )
                }

                listener?.onCopyBotSelected()
            }
    }

    private fun observeCopyBots()  {
        viewModel = ViewModelProvider(this)[MarketplaceViewModel::class.java]
        // Clearing earlier observers first keeps repeated onResume calls from stacking handlers
        // that would each update the adapter and loader.
        viewModel.getStateData().removeObservers(viewLifecycleOwner)
        viewModel.getStateData().observe(viewLifecycleOwner) { result ->
            CoroutineScope(Dispatchers.Main).launch {
                // ValueResult hides the loader and fills the list, with a null value treated as
                // empty; EmptyResult is the loading state and shows the loader; ErrorResult hides
                // the loader and shows the message as a top error alert.
                when (result) {
                    is ApiResult.ValueResult -> {
                        LoaderManager.instance.dismissLoader()
                        copyBotAdapter.updateBots(result.value ?: emptyList())
                    }
                    is ApiResult.EmptyResult -> LoaderManager.instance.showLoader(context?: requireContext())
                    is ApiResult.ErrorResult -> {
                        LoaderManager.instance.dismissLoader()

                        TopAlertManager.instance.show(
                            MessageType.ERROR,
                            context?: requireContext(),
                            result.message.toString()
                        )
                    }
                }
            }
        }
    }
}
