/*
 * Hosts one onboarding child fragment chosen by the shared TradingBotConfig's botName, and chooses
 * it again each time the fragment resumes. onCreateView inflates the layout and binds the holder.
 * onResume then calls showSelectedFragment, which replaces the holder's content through
 * childFragmentManager and wires the child's callback to a BotSettingsStepListener method. The
 * four child fragments are created once per instance and reused, so each resume reattaches the
 * same object with a newly assigned callback. The step listener comes from the constructor or
 * setListener and may be null.
 */
package app.bots.setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import app.analytics.AnalyticsTracker
import app.botconfig.TradingBotConfig
import app.marketplace4.CopyBotListener
import app.marketplace4.OnboardingCopyBotFragment
import app.refresh.OnboardingBotSettingsFragment
import app.refresh.Refresher
import com.mellavel.R
import onboarding.portfolio.OnboardingPortfolioBotFragment
import app.botselection.BotSelectionCallback
import onboarding3.FollowSignalsListener
import onboarding3.OnboardingFollowSignalsFragment

/**
 * Shows one onboarding child in stepFourFragmentHolder, picked by TradingBotConfig's botName. It
 * passes the child's completion on to the BotSettingsStepListener.
 */
class BotSettingsFragment : Fragment {

    private var listener: BotSettingsStepListener? = null
    lateinit var rootView: View
    lateinit var fragmentHolder: FrameLayout
    /**
     * Each child is built with this fragment, whether or not its bot is chosen, and only the one
     * matching botName is ever shown.
     */
    var signalsFragment = OnboardingFollowSignalsFragment()
    var tradingBotFragment = OnboardingBotSettingsFragment()
    var copyBotFragment = OnboardingCopyBotFragment()
    var portfolioBotFragment = OnboardingPortfolioBotFragment()

    @JvmOverloads
    constructor(listener: BotSettingsStepListener? = null) : super() {
        this.listener = listener
    }

    /**
     * Returns this so the call can be chained onto construction. The child callbacks read this
     * field when they fire, so a listener set after showSelectedFragment still receives them.
     */
    fun setListener(listener: BotSettingsStepListener): BotSettingsFragment {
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
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_onboarding_after_bot_selection, container, false)
        // Must come after the inflate above, since bindFragmentHolder reads rootView.
        bindFragmentHolder()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // The child swap and the screen tracking are skipped unless the fragment is attached to
        // its activity.
        if(isAdded){
            // Runs on every resume, not only the first, so coming back to this screen reads
            // botName again and can swap in a different child.
            showSelectedFragment()

            AnalyticsTracker.getInstance().trackScreen("BotSettings")
        }
    }

    fun bindFragmentHolder(){
        fragmentHolder = rootView!!.findViewById(R.id.stepFourFragmentHolder)
    }

    fun showSelectedFragment(){
        // A null botName falls back to "Copy Bot", so null shows copyBotFragment. A non-null name
        // that matches no case reaches the else branch and shows the trading bot child.
        val botName = TradingBotConfig.getInstance().botName ?: "Copy Bot"
        // Names must match exactly, including case: "trading bot" misses the first branch and
        // lands in else, which shows the same child anyway.
        when (botName) {
            "Trading bot" -> {
                val transaction = childFragmentManager.beginTransaction()
                transaction.replace(
                    R.id.stepFourFragmentHolder,
                    tradingBotFragment
                )
                transaction.commit()
                // commit() only schedules the transaction, so a listener set after it is still in
                // place before the child runs. A trading bot refresh maps to onBotSettingsDone.
                tradingBotFragment.listener = object : Refresher{
                    override fun refresh() {
                        // If the step listener is null when the child calls back, the completion
                        // is dropped without any error.
                        listener?.onBotSettingsDone()
                    }
                }
            }

            "Trading signals" -> {
                val transaction = childFragmentManager.beginTransaction()
                transaction.replace(
                    R.id.stepFourFragmentHolder,
                    signalsFragment
                )

                // A signals completion maps to onSignalsDone.
                signalsFragment.listener = object : FollowSignalsListener{
                    override fun onContinue() {
                        listener?.onSignalsDone()
                    }

                }

                transaction.commit()
            }

            "Copy Bot" -> {
                val transaction = childFragmentManager.beginTransaction()
                transaction.replace(
                    R.id.stepFourFragmentHolder,
                    copyBotFragment
                )
                // A copy bot completion maps to onCopyBotChosen.
                copyBotFragment.listener = object : CopyBotListener{
                    override fun onCopyBotSelected() {
                        // Only the copy bot path reports onCopyBotChosen; the other paths report
                        // onBotSettingsDone or onSignalsDone.
                        listener?.onCopyBotChosen()
                    }

                }
                transaction.commit()
            }

            "Portfolio bot" -> {
                val transaction = childFragmentManager.beginTransaction()
                transaction.replace(
                    R.id.stepFourFragmentHolder,
                    portfolioBotFragment
                )
                // A portfolio selection maps to onBotSettingsDone.
                portfolioBotFragment.listener = object : BotSelectionCallback{
                    override fun onBotSelected() {
                        // Portfolio and trading bot children both end in onBotSettingsDone, so the
                        // step listener cannot tell them apart from this call alone.
                        listener?.onBotSettingsDone()
                    }
                }
                transaction.commit()
            }

            else -> {
                //trading bot fragment
                val transaction = childFragmentManager.beginTransaction()
                // As with "Trading bot", a trading bot refresh maps to onBotSettingsDone.
                tradingBotFragment.listener = object : Refresher{
                    override fun refresh() {
                        listener?.onBotSettingsDone()
                    }
                }
                // Same child and callback as the "Trading bot" branch, only with the listener set
                // before replace instead of after commit.
                transaction.replace(
                    R.id.stepFourFragmentHolder,
                    tradingBotFragment
                )
                transaction.commit()
            }

        }
    }
}
