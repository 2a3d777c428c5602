/*
 * Runs a seven-page onboarding wizard in a ViewPager2 that the user cannot swipe, and handles the
 * subscription lookups and purchases it needs. Each step change goes through a show...Step method.
 * It jumps the pager to a page, shrinks and greys the five progress cards, fills the first n of
 * them and sets an "n/5" title. The back button and system back both map the current page index to
 * an earlier step. Shared state lives in TradingBotConfig.instance (dryRun, label,
 * subscriptionPlanId, settingsMap) and in subType, which loadSubscriptionType fills asynchronously
 * and fetchHopperProduct reads. Purchase work runs in IO coroutines and reports through callback
 * objects bound to this activity; OnboardingPurchaseResultCallback returns to the main dispatcher
 * to end the flow.
 */
package com.mellavel.screens.tutorial.onboarding.main_screen

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.botconfig.TradingBotConfig
import app.callbacks.SubscriptionFragment
import app.copybot.viewmodel.OnboardingViewModel
import app.bots.setup.BotSettingsFragment
import app.onboarding2.OnboardingSummaryFragment
import com.mellavel.BaseActivity
import com.mellavel.BaseApplication
import com.mellavel.R
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.models.StoreProduct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import onboarding.botselection.BotSelectionFragment
import onboarding.connectexchange.OnboardingConnectToExchangeFragment
import app.onboarding5.OnboardingExchangeFragment
import onboarding2.OnboardingGeneralInfoFragment
import unnamed.PelmelixHopper
import dialog.DialogResult
import dialog.DialogType
import alert.AlertDialogManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback
import pelmelix.android.sdk.API.Purchase.General.HopperAPIPurchaseResponse
import pelmelix.android.sdk.PelmelixPurchase
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlin.jvm.internal.FunctionAdapter
import kotlin.jvm.internal.Ref

class OnboardingMainScreen : BaseActivity() {

    /**
     * Read only by createCopyBot, which sends its string form as the dryRun argument; for example
     * 0 is sent as "0".
     */
    var selectedStep = 0

    lateinit var titleView: TextView
    /**
     * The five cards are the progress segments in step order. resetProgressLines sets all of them
     * to 1dp and the faded colour, then an apply...Layout method expands the first n and colours
     * them teal.
     */
    lateinit var generalInfoLine: CardView
    lateinit var connectToExchangeLine: CardView
    lateinit var botSelectionLine: CardView
    lateinit var followSignalsLine: CardView
    lateinit var summaryLine: CardView
    /**
     * User input is turned off in setupViewPager, so the page only changes through setCurrentItem
     * in the show...Step methods. That keeps the title and progress cards matched to the page.
     */
    lateinit var viewPager: ViewPager2
    /**
     * The back and skip controls are ConstraintLayouts used as buttons. setupBackClick wires back,
     * bindViews wires skip, and the adapter and the botEnabledData observer change their
     * visibility.
     */
    lateinit var backButton: ConstraintLayout
    lateinit var skipButton: ConstraintLayout

    /**
     * Set in observeViewModel, which bindViews calls. It must exist before the adapter creates any
     * page, because createFragment writes viewModel.botEnabled.
     */
    lateinit var viewModel: OnboardingViewModel

    /**
     * Stays null until the customer-info request in loadSubscriptionType returns. After that it
     * holds a tier suffix "_1" to "_4", or null when nothing matching was bought.
     * fetchHopperProduct appends it to the product id.
     */
    var subType: String? = null

    // Fragment instances
    var generalInfoFragment = OnboardingGeneralInfoFragment()
    /**
     * These instances are kept as fields so the adapter can give each one a listener before
     * returning it. Page mapping: generalInfoFragment is 0, this is 1, connectExchangeFragment is
     * 2, botSettingsFragment is 3, copyBotFragment is 4, summaryFragment is 5 and finalFragment is
     * 6.
     */
    var connectToExchangeFragment = OnboardingConnectToExchangeFragment()
    var connectExchangeFragment = OnboardingExchangeFragment()
    var botSettingsFragment = BotSelectionFragment()
    var copyBotFragment = BotSettingsFragment()
    var finalFragment = OnboardingSummaryFragment()
    var summaryFragment = SubscriptionFragment()


    /**
     * Set by bindViews: "onboarding" when HopperSession holds at least one hopper, and
     * "botBuilder" when its list is null or empty.
     */
    var flowType =  ""

    /**
     * Order matters here. setContentView must come first so bindViews can find the views.
     * bindViews creates viewModel before setupViewPager builds the adapter, and setupViewPager may
     * call showConnectExchangeStepAlt, which needs the cards and title already bound. The last two
     * calls start asynchronous subscription and product requests.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.onboarding_main_screen_activity)
        bindViews()
        setupViewPager()
        setupBackClick()
        loadSubscriptionType()
        loadProducts()
    }

    // MARK: - Custom Back Action
    fun setupBackClick() {
        // The clicked view is passed on but onBackClick only reads viewPager.currentItem.
        backButton.setOnClickListener {
            onBackClick(it)
        }
    }
    /**
     * Moves to the previous step for the current page: 0 finishes, 2 goes to 1, 3 goes to 2, 4
     * goes to 3, 5 goes to page 4 and 6 goes to page 5. Unlike onBackPressed, this has a branch
     * for page 6 and leaves botEnabled unchanged.
     */
    fun onBackClick(view: View) {
        when (viewPager.currentItem) {
            0 -> finish()

            1 -> {
                // When dryRun is false, setupViewPager starts the wizard at page 1, so there is no
                // earlier page and back closes the activity.
                if (!TradingBotConfig.instance.dryRun) {
                    finish()
                } else {
                    showGeneralInfoStep()
                }
            }

            2 -> {
                showConnectExchangeStepAlt()
                // The label is cleared after leaving page 2, so going back from that step starts
                // over with an empty label.
                TradingBotConfig.instance.label = ""
            }
            3 -> showConnectExchangeStep()

            4 -> showBotSelectionStep()

            5 -> {
                // showSummaryStep jumps to page 4, not 5, so back from page 5 lands on the
                // bot-settings page under the follow-signals title.
                showSummaryStep()

            }

            6 -> {
                TradingBotConfig.instance.label = ""
                // Clears the label, then returns from the final page to page 5 with the summary
                // title.
                showSummaryStepFromBack()
            }
        }
    }

    // MARK: - ViewPager setup
    fun setupViewPager() {
        // The adapter is an inner class, so its createFragment can reach this activity's
        // fragments, viewModel and buttons.
        val adapter = StepPagerAdapter(this)
        viewPager.adapter = adapter
        viewPager.isUserInputEnabled = false

        // Chooses the start page: page 1 (connect exchange) when dryRun is false, otherwise page 0
        // without animation. In the page 0 case the progress cards and title are left as the
        // layout defines them.
        if (!TradingBotConfig.instance.dryRun) {
            showConnectExchangeStepAlt()
        } else {
            viewPager.setCurrentItem(0, false)
        }
    }

    // MARK: - Binding
    fun bindViews() {
        // These findViewById calls need setContentView to have run, and the card views must be
        // children of a LinearLayout because the layout methods cast their params to
        // LinearLayout.LayoutParams.
        titleView = findViewById(R.id.onboardingTitleText)
        generalInfoLine = findViewById(R.id.onboardingGeneralInformationCardView)
        connectToExchangeLine = findViewById(R.id.onboardingConnectToExchangeCardView)
        botSelectionLine = findViewById(R.id.onboardingEvvaNiaCardView)
        followSignalsLine = findViewById(R.id.onboardingFollowSignalsCardView)
        summaryLine = findViewById(R.id.onboardingSummaryCardView)
        backButton = findViewById(R.id.onboardingBackButton)
        skipButton = findViewById(R.id.onboardingSkipButton)
        viewPager = findViewById(R.id.onboardingViewPager)

        skipButton.setOnClickListener { onSkipClick(it) }

        // Called here, before setupViewPager, so viewModel is ready when the adapter first creates
        // a fragment.
        observeViewModel()
        // The null check runs first, so the size comparison only decides between an empty list
        // ("botBuilder") and a non-empty one ("onboarding").
        if (HopperSession.instance.hoppers != null && HopperSession.instance.hoppers?.size != 0) {
            flowType = "onboarding"
        } else {
            flowType = "botBuilder"
        }
    }

    // MARK: - ViewModel observer
    fun observeViewModel() {
        // ViewModelProvider(this) scopes the view model to this activity, so the same instance is
        // returned across configuration changes.
        viewModel = ViewModelProvider(this)[OnboardingViewModel::class.java]

        // Every value emitted, including null, is written to TradingBotConfig's botName through
        // StringForwarder wrapped as an Observer.
        viewModel.selectedBotTypeData.observe(this, FunctionObserver(StringForwarder))

        // The adapter and onBackPressed write viewModel.botEnabled, while this observer follows
        // botEnabledData. True shows the skip button; false uses GONE, which also removes it from
        // the layout.
        viewModel.botEnabledData.observe(this, Observer { enabled ->
            if (enabled) {
                skipButton.visibility = View.VISIBLE
            } else {
                skipButton.visibility = View.GONE
            }
        })
    }

    // MARK: - ViewPager Adapter
    inner class StepPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
        /**
         * The page count is fixed at seven; the show...Step methods address pages 0 to 6 directly
         * by index.
         */
        override fun getItemCount(): Int = 7

        /**
         * FragmentStateAdapter calls this when it needs a page's fragment, which need not be when
         * that page is shown. The botEnabled and visibility writes below therefore take effect
         * when the fragment is created.
         */
        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> {
                    // Each listener is built with this activity so the fragment can call back into
                    // the step methods.
                    generalInfoFragment.setListener(OnboardingConnectExchangeAltListener(this@OnboardingMainScreen))
                    viewModel.botEnabled.value = false
                    generalInfoFragment
                }
                1 -> {
                    connectToExchangeFragment.setListener(ConnectExchangeStepListener(this@OnboardingMainScreen))
                    viewModel.botEnabled.value = false
                    connectToExchangeFragment
                }

                2 -> {
                    // Page 2 hides the skip button directly instead of setting botEnabled.
                    skipButton.visibility = View.GONE
                    connectExchangeFragment.setListener(BotSelectionOnboardingListener(this@OnboardingMainScreen))
                }

                3 -> {
                    botSettingsFragment.setListener(BotTypeSelectionListener(this@OnboardingMainScreen))
                    viewModel.botEnabled.value = false
                    botSettingsFragment
                }

                4 -> {
                    copyBotFragment.setListener(OnboardingBotSettingsStepListener(this@OnboardingMainScreen))
                    viewModel.botEnabled.value = false
                    copyBotFragment
                }

                5 -> {
                    summaryFragment.setListener(OnboardingFetchTrigger(this@OnboardingMainScreen))
                    // Page 5 is the only page whose creation sets botEnabled to true.
                    viewModel.botEnabled.value = true
                    summaryFragment
                }

                6 -> {
                    viewModel.botEnabled.value = false
                    // Creating the final page hides the back button, so only system back can still
                    // act there.
                    backButton.visibility = View.GONE
                    finalFragment
                }

                else -> generalInfoFragment
            }
        }
    }

    // MARK: - Onboarding Step Switching Functions
    fun showGeneralInfoStep() {
        // Every show method follows the same order: jump to the page without smooth scrolling,
        // reset the cards (which also clears the title), fill the cards for this step, then set
        // the title last so the reset does not wipe it.
        viewPager.setCurrentItem(0, false)
        resetProgressLines()
        applyGeneralInfoLayout()
        titleView.text = "1/5 " + getString(R.string.onboarding_general_info)
    }

    fun showConnectExchangeStepAlt() {
        // Page 1 and page 2 share the same progress layout and "2/5" title.
        viewPager.setCurrentItem(1, false)
        resetProgressLines()
        applyConnectExchangeLayout()
        titleView.text = "2/5 " + getString(R.string.connect_exchange)
    }

    fun showConnectExchangeStep() {
        viewPager.setCurrentItem(2, false)
        resetProgressLines()
        applyConnectExchangeLayout()
        titleView.text = "2/5 " + getString(R.string.connect_exchange)
        // Only this step method refreshes the adapter. The !! assumes setupViewPager has already
        // set the adapter.
        viewPager.adapter!!.notifyDataSetChanged()
    }

    fun showBotSelectionStep() {
        viewPager.setCurrentItem(3, false)
        resetProgressLines()
        applyBotSelectionLayout()
        titleView.text = "3/5 " + getString(R.string.bot_selection)
    }

    fun showBotSettingsStep() {
        // Bot settings, copy bot and follow signals all show page 4 with four cards filled; only
        // the title string differs.
        viewPager.setCurrentItem(4, false)
        resetProgressLines()
        applyFourCardLayout()
        titleView.text = "4/5 " + getString(R.string.bot_settings)
    }

    fun showCopyBotStep() {
        viewPager.setCurrentItem(4, false)
        resetProgressLines()
        applyFourCardLayout()
        titleView.text = "4/5 " + getString(R.string.copy_bot)
    }

    fun showSummaryStep() {
        viewPager.setCurrentItem(4, false)
        resetProgressLines()
        applyFourCardLayout()
        titleView.text = "4/5 " + getString(R.string.follow_signals)
    }

    fun showSummaryStepFromBack() {
        // Page 5 shows the summary title at "4/5"; the "5/5" summary title is used only by
        // showFinalStep on page 6.
        viewPager.setCurrentItem(5, false)
        resetProgressLines()
        applyFourCardLayout()
        titleView.text = "4/5 " + getString(R.string.summary)
    }

    fun showFinalStep() {
        // This is the only step that fills all five cards. The skip button and a successful
        // purchase both reach it.
        viewPager.setCurrentItem(6, false)
        resetProgressLines()
        applyFiveCardLayout()
        titleView.text = "5/5 " + getString(R.string.summary)
    }

    // MARK: - Skip Button
    fun onSkipClick(view: View) {
        // Skip always jumps straight to page 6, whatever page is current.
        showFinalStep()
    }

    // MARK: - Progress Line UI Functions
    fun resetLineColors() {
        // The colour is read through the application context, so it does not depend on this
        // activity's theme.
        val color = ContextCompat.getColor(BaseApplication.instance, R.color.background_line_with_opacity_color)
        generalInfoLine.setCardBackgroundColor(color)
        connectToExchangeLine.setCardBackgroundColor(color)
        botSelectionLine.setCardBackgroundColor(color)
        followSignalsLine.setCardBackgroundColor(color)
        summaryLine.setCardBackgroundColor(color)
    }

    /**
     * Callers depend on this clearing the title, which is why each show method sets its title
     * after this call.
     */
    fun resetProgressLines() {
        resetLineColors()
        setLineHeights()
        clearTitle()
    }

    fun setLineHeights() {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Converts 1dp to pixels and truncates it; for example, a density of 2.625 gives 2.625,
        // which toInt turns into 2 px.
        val heightInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)


        val params1 = generalInfoLine.layoutParams as LinearLayout.LayoutParams
        val params2 = connectToExchangeLine.layoutParams as LinearLayout.LayoutParams
        val params3 = botSelectionLine.layoutParams as LinearLayout.LayoutParams
        val params4 = followSignalsLine.layoutParams as LinearLayout.LayoutParams
        val params5 = summaryLine.layoutParams as LinearLayout.LayoutParams

        params1.height = heightInPx.toInt()
        params1.width = LinearLayout.LayoutParams.MATCH_PARENT
        params2.height = heightInPx.toInt()
        params2.width = LinearLayout.LayoutParams.MATCH_PARENT
        params3.height = heightInPx.toInt()
        params3.width = LinearLayout.LayoutParams.MATCH_PARENT
        params4.height = heightInPx.toInt()
        params4.width = LinearLayout.LayoutParams.MATCH_PARENT
        params5.height = heightInPx.toInt()
        params5.width = LinearLayout.LayoutParams.MATCH_PARENT

        // Assigning the params back requests a new layout, so the changed sizes appear on screen.
        generalInfoLine.layoutParams = params1
        connectToExchangeLine.layoutParams = params2
        botSelectionLine.layoutParams = params3
        followSignalsLine.layoutParams = params4
        summaryLine.layoutParams = params5
    }

    fun clearTitle() {
        titleView.text = ""
    }

    /**
     * Expands only the first card to MATCH_PARENT in both directions, undoing setLineHeights' 1dp
     * height, and colours it teal.
     */
    fun applyGeneralInfoLayout() {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        val params1 = generalInfoLine.layoutParams as LinearLayout.LayoutParams
        params1.height = LinearLayout.LayoutParams.MATCH_PARENT
        params1.width = LinearLayout.LayoutParams.MATCH_PARENT
        generalInfoLine.layoutParams = params1
        generalInfoLine.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))

    }

    /**
     * Same as applyGeneralInfoLayout but for the first two cards.
     */
    fun applyConnectExchangeLayout() {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        val params1 = generalInfoLine.layoutParams as LinearLayout.LayoutParams
        val params2 = connectToExchangeLine.layoutParams as LinearLayout.LayoutParams

        params1.height = LinearLayout.LayoutParams.MATCH_PARENT
        params1.width = LinearLayout.LayoutParams.MATCH_PARENT
        params2.height = LinearLayout.LayoutParams.MATCH_PARENT
        params2.width = LinearLayout.LayoutParams.MATCH_PARENT

        generalInfoLine.layoutParams = params1
        connectToExchangeLine.layoutParams = params2
        generalInfoLine.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))
        connectToExchangeLine.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))
    }

    /**
     * Fills the first three cards, up to bot selection.
     */
    fun applyBotSelectionLayout() {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        val params1 = generalInfoLine.layoutParams as LinearLayout.LayoutParams
        val params2 = connectToExchangeLine.layoutParams as LinearLayout.LayoutParams
        val params3 = botSelectionLine.layoutParams as LinearLayout.LayoutParams

        params1.height = LinearLayout.LayoutParams.MATCH_PARENT
        params1.width = LinearLayout.LayoutParams.MATCH_PARENT
        params2.height = LinearLayout.LayoutParams.MATCH_PARENT
        params2.width = LinearLayout.LayoutParams.MATCH_PARENT
        params3.height = LinearLayout.LayoutParams.MATCH_PARENT
        params3.width = LinearLayout.LayoutParams.MATCH_PARENT

        generalInfoLine.layoutParams = params1
        connectToExchangeLine.layoutParams = params2
        botSelectionLine.layoutParams = params3

        generalInfoLine.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))
        connectToExchangeLine.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))
        botSelectionLine.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))
    }

    /**
     * Fills the first four cards. It is used by every "4/5" step, pages 4 and 5.
     */
    fun applyFourCardLayout() {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        val params1 = generalInfoLine.layoutParams as LinearLayout.LayoutParams
        val params2 = connectToExchangeLine.layoutParams as LinearLayout.LayoutParams
        val params3 = botSelectionLine.layoutParams as LinearLayout.LayoutParams
        val params4 = followSignalsLine.layoutParams as LinearLayout.LayoutParams

        params1.height = LinearLayout.LayoutParams.MATCH_PARENT
        params1.width = LinearLayout.LayoutParams.MATCH_PARENT
        params2.height = LinearLayout.LayoutParams.MATCH_PARENT
        params2.width = LinearLayout.LayoutParams.MATCH_PARENT
        params3.height = LinearLayout.LayoutParams.MATCH_PARENT
        params3.width = LinearLayout.LayoutParams.MATCH_PARENT
        params4.height = LinearLayout.LayoutParams.MATCH_PARENT
        params4.width = LinearLayout.LayoutParams.MATCH_PARENT

        generalInfoLine.layoutParams = params1
        connectToExchangeLine.layoutParams = params2
        botSelectionLine.layoutParams = params3
        followSignalsLine.layoutParams = params4

        generalInfoLine.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))
        connectToExchangeLine.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))
        botSelectionLine.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))
        followSignalsLine.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))
    }

    /**
     * Fills all five cards.
     */
    fun applyFiveCardLayout() {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        val params1 = generalInfoLine.layoutParams as LinearLayout.LayoutParams
        val params2 = connectToExchangeLine.layoutParams as LinearLayout.LayoutParams
        val params3 = botSelectionLine.layoutParams as LinearLayout.LayoutParams
        val params4 = followSignalsLine.layoutParams as LinearLayout.LayoutParams
        val params5 = summaryLine.layoutParams as LinearLayout.LayoutParams

        params1.height = LinearLayout.LayoutParams.MATCH_PARENT
        params1.width = LinearLayout.LayoutParams.MATCH_PARENT
        params2.height = LinearLayout.LayoutParams.MATCH_PARENT
        params2.width = LinearLayout.LayoutParams.MATCH_PARENT
        params3.height = LinearLayout.LayoutParams.MATCH_PARENT
        params3.width = LinearLayout.LayoutParams.MATCH_PARENT
        params4.height = LinearLayout.LayoutParams.MATCH_PARENT
        params4.width = LinearLayout.LayoutParams.MATCH_PARENT
        params5.height = LinearLayout.LayoutParams.MATCH_PARENT
        params5.width = LinearLayout.LayoutParams.MATCH_PARENT

        generalInfoLine.layoutParams = params1
        connectToExchangeLine.layoutParams = params2
        botSelectionLine.layoutParams = params3
        followSignalsLine.layoutParams = params4
        summaryLine.layoutParams = params5

        generalInfoLine.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))
        connectToExchangeLine.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))
        botSelectionLine.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))
        followSignalsLine.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))
        summaryLine.setCardBackgroundColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))
    }

    //SUBS
    fun loadProducts() {
        // The coroutine runs in a standalone scope on the IO dispatcher. It has no parent job, so
        // it is not cancelled with the activity.
        CoroutineScope(Dispatchers.IO).launch {
            // These are the base ids without a tier suffix, the same ones fetchHopperProduct
            // builds when subType is null.
            val productIds = listOf(
                "com.pelmelix.mobile.adventure_hopper",
                "com.pelmelix.mobile.explorer_hopper",
                "com.pelmelix.mobile.hero_hopper"
            )

            try {
                // Inside launch, this is the coroutine's scope, so the callback gets both the
                // activity and that scope.
                Purchases.sharedInstance.getProducts(productIds, SubscriptionPricesCallback(this@OnboardingMainScreen, this))
            } catch (e: Exception) {
                // Only exceptions thrown while calling getProducts land here; the exception is
                // passed to PriceFetchErrorLogger, which is built and invoked on the main
                // dispatcher.
                launch(Dispatchers.Main) { PriceFetchErrorLogger(e)() }
            }
        }
    }
    /**
     * Maps subscriptionPlanId to a step id, display name and product id. Any other value, null
     * included, gives the Hero set; for example "adventure" gives "2", "Adventure" and the
     * adventure_hopper id. Analytics is logged and the loader shown before the IO coroutine starts
     * the purchase.
     */
    fun startPurchase(orderId: String, retryCount: Int) {
        var stepId = ""
        var productName = ""
        var productId = ""

        when (TradingBotConfig.instance.subscriptionPlanId) {
            "explorer" -> {
                stepId = "1"
                productName = "Explorer"
                productId = "com.pelmelix.mobile.explorer_hopper"
            }
            "adventure" -> {
                stepId = "2"
                productName = "Adventure"
                productId = "com.pelmelix.mobile.adventure_hopper"
            }
            else -> {
                stepId = "3"
                productName = "Hero"
                productId = "com.pelmelix.mobile.hero_hopper"
            }
        }

        AnalyticsTracker.instance.logEvent2("subscription_purchased_initiated", mapOf("Subscription" to productName))

        // The loader is dismissed by OnboardingPurchaseResultCallback on the main dispatcher,
        // whether the purchase succeeds or fails.
        LoaderManager.instance.showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            startPurchaseCoroutine(stepId, orderId, this@OnboardingMainScreen, productName, productId)
        }
    }
    fun purchaseProduct2(product: StoreProduct) {
        CoroutineScope(Dispatchers.IO).launch {
            // The RevenueCat purchase is started from an IO coroutine with this activity as the
            // host, and its result goes to PurchaseCompletionCallback.
            Purchases.sharedInstance.purchaseProduct(this@OnboardingMainScreen, product, PurchaseCompletionCallback(this@OnboardingMainScreen))
        }
    }
    fun fetchHopperProduct() {
        val subscriptionPlanId = TradingBotConfig.instance.subscriptionPlanId
        // A null plan id is logged as "nullSub" and then falls to the hero branch below.
        Log.i("subType", subscriptionPlanId ?: "nullSub")
        // With subType set, the id has no "com." prefix and carries the tier suffix. For example,
        // "explorer" with "_2" gives "pelmelix.mobile.explorer_hopper_2"; without subType it
        // is "com.pelmelix.mobile.explorer_hopper".
        val productId = when (subscriptionPlanId) {
            "explorer" -> {
                // subType is read at call time. If loadSubscriptionType's callback has not run
                // yet, it is still null and the unsuffixed com.-prefixed id is used.
                if (subType != null) {
                    "pelmelix.mobile.explorer_hopper$subType"
                } else {
                    "com.pelmelix.mobile.explorer_hopper"
                }
            }

            "adventure" -> {
                if (subType != null) {
                    "pelmelix.mobile.adventure_hopper$subType"
                } else {
                    "com.pelmelix.mobile.adventure_hopper"
                }
            }

            else -> {
                if (subType != null) {
                    "pelmelix.mobile.hero_hopper$subType"
                } else {
                    "com.pelmelix.mobile.hero_hopper"
                }
            }
        }
        Log.i("InAppPurchaseId", "Looking for ID: $productId")

        CoroutineScope(Dispatchers.IO).launch {
            // The id is wrapped in a Ref.ObjectRef because fetchProducts and ProductLookupCallback
            // take it in that form.
            fetchProducts(Ref.ObjectRef<String>().apply { element = productId }, this@OnboardingMainScreen)
        }
    }
    fun loadSubscriptionType() {
        // The loader is dismissed only inside onReceived.
        LoaderManager.instance.showLoader(this)
        Purchases.sharedInstance.getCustomerInfo(object : ReceiveCustomerInfoCallback {
            override fun onError(error: PurchasesError) {
            }

            override fun onReceived(customerInfo: CustomerInfo) {
                LoaderManager.instance.dismissLoader()
                val allProducts = customerInfo.allPurchasedSkus
                // All purchased SKUs are joined into one string, so the substring tests below
                // succeed if any single SKU matches.
                val purchasedProducts = allProducts.joinToString(separator = ", ")
                Log.i("purchasedProducts", purchasedProducts)
                // The branch order makes the highest listed suffix win, and the result is one tier
                // above it. For example, a bought "..._hopper_2" contains "_2" but not "_3",
                // giving "_3"; a bought "..._hopper" with no suffix gives "_1"; no matching
                // purchase gives null.
                subType = when {
                    purchasedProducts.contains("_3") -> "_4"
                    purchasedProducts.contains("_2") -> "_3"
                    purchasedProducts.contains("_1") -> "_2"
                    purchasedProducts.contains("_hopper") -> "_1"
                    else -> null
                }
                Log.i("purchasedProducts", subType ?: "null")
            }
        })
    }

    fun loadBotProducts(botDuration: Int) {
        // loadBotProductsCoroutine dismisses the loader as soon as loadProducts returns.
        // loadProducts only launches another coroutine, so that happens before any products
        // arrive.
        LoaderManager.instance.showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            loadBotProductsCoroutine(botDuration, this@OnboardingMainScreen)
        }
    }

    // MARK: - Api Functions
    fun createCopyBot() {
        // Builds the request from TradingBotConfig. exchangeId is "" when copyBot is null, and
        // isPaper is true unless tradingMode is exactly "real", so null counts as paper.
        // Credential entries must be Strings or missing; a missing key is sent as null and any
        // other type fails the cast.
        LoaderManager.instance.showLoader(this)

        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.createCopyBot(
                dryRun = (selectedStep).toString(),
                exchangeId = TradingBotConfig.instance.copyBot?.id ?: "",
                isPaper = (TradingBotConfig.instance.tradingMode != "real"),
                apiKey = (TradingBotConfig.instance.settingsMap["api_key"] as String?),
                apiSecret = (TradingBotConfig.instance.settingsMap["api_secret"] as String?),
                apiPass = (TradingBotConfig.instance.settingsMap["api_passphrase"] as String?),
                subApiKey = (TradingBotConfig.instance.settingsMap["extra_api_key"] as String?),
                subApiSecret = (TradingBotConfig.instance.settingsMap["extra_api_secret"] as String?),
                virtualCredits = true,
                callback = HopperCreatedCallback(this@OnboardingMainScreen)
            )
        }
    }

    fun openTabBarMain() {
        val intent = Intent(this, TabBarMainActivity::class.java)
        // With FLAG_ACTIVITY_CLEAR_TOP, if TabBarMainActivity is already in the task, the
        // activities above it are closed instead of a second copy being stacked.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    /**
     * System back uses the same page mapping as onBackClick for pages 0 to 5 and also sets
     * botEnabled to false. There is no branch for page 6 and super is never called, so system back
     * does nothing on the final page.
     */
    override fun onBackPressed() {
        when (viewPager.currentItem) {
            0 -> {
                finish()
                viewModel.botEnabled.value = false
            }

            1 -> {
                if (!TradingBotConfig.instance.dryRun) {
                    finish()
                } else {
                    showGeneralInfoStep()
                }

                viewModel.botEnabled.value = false
            }

            2 -> {
                showConnectExchangeStepAlt()
                TradingBotConfig.instance.label = ""
                viewModel.botEnabled.value = false
            }

            3 -> {
                showConnectExchangeStep()
                viewModel.botEnabled.value = false
            }
            4 -> {
                showBotSelectionStep()
                viewModel.botEnabled.value = false
            }

            5 -> {
                showSummaryStep()
                viewModel.botEnabled.value = false
            }
        }
    }

    /**
     * Requests exactly one product, the id held in productType, and sends the result to
     * ProductLookupCallback together with the same Ref and the screen.
     */
    private fun fetchProducts(productType: Ref.ObjectRef<String>, screen: OnboardingMainScreen){
        val listener = object : GetStoreProductsCallback {
            override fun onReceived(storeProducts: List<StoreProduct>) {
            }

            override fun onError(error: PurchasesError) {
            }
        }
        Purchases.sharedInstance.getProducts(listOf(productType.element), ProductLookupCallback(productType, screen))
    }

    /**
     * This five-argument overload is reached only through startPurchaseCoroutine. It sends
     * productIdentifier, a null second argument, the current hopper's id ("" when there is none)
     * and surveyKey to purchaseIAP. The completion lambda builds a fresh
     * OnboardingPurchaseResultCallback and invokes it.
     */
    private fun startPurchase(productIdentifier: Ref.ObjectRef<String>, surveyKey: String?, screen: OnboardingMainScreen, subscriptionValue: Ref.ObjectRef<String>, mainSurveyChoice: Ref.ObjectRef<String>
    ){
        PelmelixPurchase.purchaseIAP(
            productIdentifier.element,
            null,
            HopperSession.accessor.getInstance().getCurrentHopper()?.id ?: "",
            surveyKey
        ) { response, error ->
            OnboardingPurchaseResultCallback(screen, subscriptionValue, surveyKey, mainSurveyChoice)(response, error)
        }
    }

    /**
     * Implements the purchaseIAP completion as a function object. When reached through
     * startPurchaseCoroutine, subscriptionValue holds the product name, surveyKey the orderId and
     * mainSurveyChoice the product id.
     */
    class OnboardingPurchaseResultCallback(private val screen: OnboardingMainScreen, private val subscriptionValue: Ref.ObjectRef<String>, private val surveyKey: String?, private val mainSurveyChoice: Ref.ObjectRef<String>): (HopperAPIPurchaseResponse?, HopperAPIError?) -> Unit {
        override fun invoke(hopperAPIPurchaseResponse: HopperAPIPurchaseResponse?, error: HopperAPIError?) {

            // Moves to the main dispatcher because dismissing the loader, showing a dialog and
            // changing the pager all touch views.
            CoroutineScope(Dispatchers.Main).launch {
                LoaderManager.getInstance().dismissLoader()
                // A non-null error takes priority even if a response is also present; the response
                // itself is never read.
                if (error != null) {
                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                    // The error dialog uses the close label for both buttons and ignores the
                    // result through IgnoreResultLambda; the user stays on the current page.
                    AlertDialogManager.getInstance().show(DialogType.ERROR, screen, error.errMessage ?: "", screen.getString(R.string.close), screen.getString(R.string.close), IgnoreResultLambda)
                } else {
                    AnalyticsTracker.getInstance().logEvent("subscription_purchased_success", mapOf("Subscription" to subscriptionValue.element))
                    // A null surveyKey becomes "" as the Crashlytics key name.
                    FirebaseCrashlytics.getInstance().setCustomKey(surveyKey ?: "", mainSurveyChoice.element)
                    // On success, skips directly to page 6 with all five cards filled.
                    screen.showFinalStep()
                }
            }


        }

    }

    // The dialog's result is not used.
    object IgnoreResultLambda : (DialogResult) -> Unit {
        override fun invoke(result: DialogResult) {

        }
    }

    /**
     * A singleton, so every observe call gets the same function instance. A null value clears
     * botName.
     */
    object StringForwarder : (String?) -> Unit {
        override fun invoke(value: String?) {
            TradingBotConfig.getInstance().botName = value
        }
    }

    // Adapts a Kotlin function to a LiveData Observer.
    class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {
        /**
         * Forwards each LiveData value unchanged, including null when T allows it.
         */
        override fun onChanged(value: T) {
            function(value)
        }

        /**
         * The wrapped function is exposed as the function delegate; equals and hashCode both use
         * it.
         */
        override fun getFunctionDelegate(): Function<*> {
            return function
        }

        override fun equals(other: Any?): Boolean {
            // Another object is equal only if it is both an Observer and a FunctionAdapter
            // wrapping an equal function. For example, two FunctionObservers around
            // StringForwarder are equal, while a plain Observer lambda never is.
            return if (other is Observer<*> && other is FunctionAdapter) {
                functionDelegate == other.functionDelegate
            } else {
                false
            }
        }

        override fun hashCode(): Int {
            // Hashes the wrapped function, keeping hashCode consistent with equals.
            return functionDelegate.hashCode()
        }
    }

    /**
     * Wraps the values in Ref.ObjectRef and maps them by position: stepId becomes
     * productIdentifier, orderId becomes surveyKey, productName becomes subscriptionValue and
     * productId becomes mainSurveyChoice. purchaseIAP therefore receives the step id, such as "2",
     * as its first argument.
     */
    private fun startPurchaseCoroutine(stepId: String, orderId: String, screen: OnboardingMainScreen, productName: String, productId: String) =
        startPurchase(Ref.ObjectRef<String>().apply { element = stepId }, orderId, screen, Ref.ObjectRef<String>().apply { element = productName }, Ref.ObjectRef<String>().apply { element = productId })

    /**
     * Runs on the IO coroutine started by loadBotProducts. loadProducts returns right after
     * launching its own coroutine, so the loader is dismissed before the product request finishes.
     */
    private fun loadBotProductsCoroutine(botDuration: Int, screen: OnboardingMainScreen) {
        screen.loadProducts()
        LoaderManager.instance.dismissLoader()
    }
}
