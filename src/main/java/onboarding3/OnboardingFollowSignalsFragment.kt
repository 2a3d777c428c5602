/*
 * Shows an onboarding screen that lists signals in a RecyclerView, with a next button that hands
 * control back to the host through the listener. Each onResume clears the signal stored in the
 * shared TradingBotConfig, binds the views, builds a fresh adapter and then starts observing the
 * SignalsViewModel. Signal results from the view model drive the loader, the adapter contents and
 * error alerts. Picking a signal logs analytics, asks the view model to refresh its connected
 * state and restyles the next button from that state.
 */
package onboarding3

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.alert.TopAlertManager
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.botconfig.TradingBotConfig
import com.mellavel.R
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.ui.message.MessageType
import app.result.ApiResult
import app.onboarding7.SignalsAdapter
import app.signals.SignalsViewModel

class OnboardingFollowSignalsFragment(var listener: FollowSignalsListener? = null) :
    Fragment() {

    lateinit var recycler: RecyclerView
    lateinit var  nextButton: MaterialButton
    lateinit var rootView : View
    lateinit var signalAdapter : SignalsAdapter
    lateinit var viewModel : SignalsViewModel
    var flowType : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Views are looked up right after inflating, so the lateinit view fields are set before
        // onResume uses them.
        rootView = inflater.inflate(R.layout.onboarding_follow_signals_fragment, container, false)
        setupViews()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Clears any previously chosen signal every time the screen comes back, so the config
        // starts with no signal on each visit.
        TradingBotConfig.getInstance().signal = null
        AnalyticsTracker.getInstance().trackScreen("OnboardingFollowSignals")
        setupViews()
        // setupRecycler must run before observeSignals, because the observer writes results into
        // signalAdapter.
        setupRecycler()
        observeSignals()
    }

    /**
     * Returns this so the listener can be set in the same expression that creates the fragment.
     */
    fun setListener(listener: FollowSignalsListener): OnboardingFollowSignalsFragment {
        this.listener = listener
        return this
    }

    private fun setupViews() {
        recycler = rootView.findViewById(R.id.onboardingFollowSignalsRecyclerView)
        nextButton = rootView.findViewById(R.id.onboardingFollowSignalsScreenNextButton)
        // The click only notifies the listener; whether the button can be pressed is decided in
        // updateNextButton.
        nextButton.setOnClickListener { onNextClicked(it) }
        // Without any hoppers the user goes through the bot builder flow
        if (HopperSession.getInstance().hoppers == null || HopperSession.getInstance().hoppers?.size == 0) {
            // A null hopper list or an empty one, size 0, both lead to "botBuilder"; any non-empty
            // list leads to "onboarding".
            flowType = "botBuilder"
        } else {
            flowType = "onboarding"
        }
    }

    private fun onNextClicked(view: View) {
        listener?.onContinue()
    }

    private fun setupRecycler() {
        // Both callbacks below call requireContext, which throws if the fragment is detached, so
        // the adapter is built only while attached.
        if (isAdded && context != null) {
            signalAdapter = SignalsAdapter(requireContext())
            recycler.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            recycler.adapter = signalAdapter
            // The adapter's own next action does the same thing as the next button.
            signalAdapter.onNextClick = {
                listener?.onContinue()
            }
            signalAdapter.onSignalSelected = { signal ->
                if (isAdded) {
                    // A signal with a null id is logged with an empty string.
                    AnalyticsTracker.getInstance().logEvent("signaller_selected", mapOf(
                        "signaller" to (signal.id ?: ""), "mobilePlatform" to "android"
                    ))

                    // The trial event is logged in addition to the general one, and only while
                    // autoSync is on.
                    if (TradingBotConfig.getInstance().autoSync) {
                        AnalyticsTracker.getInstance().logEvent("trial_user_signaller_selected", mapOf(
                            "trial_selected_signaller_id" to (signal.id ?: ""), "mobilePlatform" to "android"
                        ))
                    }
                    viewModel.updateConnectedState()
                    // Reads whatever connected value the view model holds at this moment to enable
                    // or disable the button.
                    updateNextButton()
                }
            }
        }
    }

    private fun observeSignals() {
        // ViewModelProvider scoped to this fragment hands back the same view model on each resume.
        viewModel = ViewModelProvider(this).get(SignalsViewModel::class.java)
        viewModel.updateConnectedState()
        // Removes the observers from earlier resumes so results are not handled more than once.
        viewModel.signalsLiveData().removeObservers(viewLifecycleOwner)
        viewModel.signalsLiveData().observe(viewLifecycleOwner) { result ->
            if (isAdded && context != null) {
                // The attachment checks are repeated inside the coroutine because it runs after
                // the observer returns.
                CoroutineScope(Dispatchers.Main).launch {
                    when (result) {
                        is ApiResult.ValueResult -> {
                            if (isAdded && context != null) {
                                LoaderManager.getInstance().dismissLoader()
                                // A null value is shown as an empty list.
                                signalAdapter.submitSignals(result.value ?: listOf())
                            }
                        }
                        is ApiResult.EmptyResult -> {
                            if (isAdded && context != null) {
                                // An empty result is treated as still loading, so the loader stays
                                // up until a value or error arrives.
                                LoaderManager.getInstance().showLoader(requireContext())
                            }
                        }
                        is ApiResult.ErrorResult<*> -> {
                            if (isAdded && context != null) {
                                LoaderManager.getInstance().dismissLoader()
                                TopAlertManager.getInstance().show(
                                    MessageType.ERROR,
                                    requireContext(),
                                    result.message.toString()
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    fun updateNextButton() {
        if (isAdded && context != null) {
            // Comparing with true means a null connected value counts as not connected and
            // disables the button.
            if (viewModel.connectedLiveData().value == true) {
                nextButton.setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.authentication_teal_color
                    )
                )

                nextButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                nextButton.isEnabled = true
            } else {
                nextButton.isEnabled = false
                nextButton.setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.disabled_teal_button_background_color
                    )
                )
                nextButton.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.teal_button_disabled_text_color
                    )
                )
            }
        }
    }
}
