/*
 * Shows one open position as four swipeable pages (info, settings, technical analysis, DCA) with a
 * tab strip, plus an action button whose bottom sheet opens a confirmation dialog for each
 * position action. Tab taps and pager swipes both go through the show*Tab methods, so the strip
 * and the pager stay in step. Each action reads the position from HopperStateHolder, shows the
 * loader on the main thread, then starts its request in a new IO coroutine. A split percentage
 * passes through SplitConfirmHandler, applyPositionAction and SplitPositionCoroutine to the SDK,
 * and its reply returns through SplitErrorHandler on the main thread.
 */
package com.mellavel.screens.main_tab.positions.detail_screens.open_detail.screen

import app.analytics.AppConfig
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.dca2.OpenPositionDetailDcaFragment
import app.dca2.OpenPositionDetailInfoFragment
import app.dca2.OpenPositionSettingsFragment
import app.dca2.OpenPositionTechnicalAnalysisFragment
import app.dialogs.SplitPositionDialog
import app.model2.HopperStateHolder
import positionoptions.OpenPositionOptionsListener
import app.positionoptions.OpenPositionOptionsSheet
import alert.AlertDialogManager
import dialog.DialogResult
import dialog.DialogType

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.mellavel.BaseActivity
import com.mellavel.BaseApplication
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import unnamed.PelmelixHopper
import unnamed.HopperPosition
import pelmelix.android.sdk.SharedModels.Hopper.Enums.HopperBotType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OpenPositionDetailScreen : BaseActivity() {

    /**
     * These lateinit views are assigned only in bindViews, which onCreate calls after
     * setContentView; reading any of them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var backButton: ConstraintLayout
    lateinit var actionButton: ConstraintLayout
    lateinit var infoButton: ConstraintLayout
    lateinit var settingsButton: ConstraintLayout
    lateinit var taButton: ConstraintLayout
    lateinit var dcaButton: ConstraintLayout
    lateinit var infoText: TextView
    lateinit var settingsText: TextView
    lateinit var taText: TextView
    lateinit var dcaText: TextView
    lateinit var infoLine: CardView
    lateinit var settingsLine: CardView
    lateinit var taLine: CardView
    lateinit var dcaLine: CardView
    lateinit var viewPager: ViewPager2
    lateinit var selectTabView: LinearLayout
    lateinit var bottomLine: CardView
    lateinit var backButtonsText: TextView

    /**
     * The pager adapter returns these instances from createFragment, so the tab methods can call
     * them directly; taFragment is the only one that the attach listener in onCreate replaces.
     */
    var infoFragment: OpenPositionDetailInfoFragment = OpenPositionDetailInfoFragment()
    var settingsFragment: OpenPositionSettingsFragment = OpenPositionSettingsFragment()
    var taFragment: OpenPositionTechnicalAnalysisFragment = OpenPositionTechnicalAnalysisFragment()
    var dcaFragment: OpenPositionDetailDcaFragment = OpenPositionDetailDcaFragment()

    /**
     * The order matters: the attach listener goes in before super.onCreate, because fragments
     * restored from savedInstanceState attach during that call, and the views must be bound before
     * the pager and listeners use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Pages restored by the pager after recreation are new instances, so the TA field is
        // pointed at whichever TA page is actually attached.
        supportFragmentManager.addFragmentOnAttachListener { _, fragment ->
            if (fragment is OpenPositionTechnicalAnalysisFragment) taFragment = fragment
        }
        // Runs after the attach listener is registered, so a TA page restored here already updates
        // taFragment.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.detail_open_position_screen_activity)
        bindViews()
        setupViewPager()
        setupListeners()
    }

    /**
     * The tab strip is re-evaluated on every start rather than once in onCreate, so a bot type
     * changed in the session while this screen was stopped is applied when it comes back.
     */
    override fun onStart() {
        super.onStart()
        updateTabsForBotType()
    }

    /**
     * Reads the bot type from the HopperSession singleton; when hopper is null both comparisons
     * are false and the full tab strip is shown.
     */
    fun updateTabsForBotType() {
        val isIndexFundOrCopyTrading =
            HopperSession.instance.hopper?.botType == HopperBotType.COPY_TRADING_HOPPER ||
                    HopperSession.instance.hopper?.botType == HopperBotType.INDEX_FUND_HOPPER

        // For copy-trading and index-fund types the strip is removed and swiping is turned off, so
        // the pager stays on whatever page is current, page 0 on a fresh start. bottomLine is made
        // INVISIBLE rather than GONE, so it keeps its space in the layout.
        if (isIndexFundOrCopyTrading) {
            selectTabView.visibility = View.GONE
            selectTabView.isEnabled = false
            viewPager.isUserInputEnabled = false
            bottomLine.visibility = View.INVISIBLE
        } else {
            selectTabView.visibility = View.VISIBLE
            selectTabView.isEnabled = true
            viewPager.isUserInputEnabled = true
            bottomLine.visibility = View.VISIBLE
        }
    }


    /**
     * Every lookup must match a view in detail_open_position_screen_activity; a wrong id yields
     * null, which fails as soon as it is assigned to these non-null properties.
     */
    fun bindViews() {
        backButton = findViewById(R.id.openDetailScreenBackButton)
        actionButton = findViewById(R.id.openDetailActionButton)
        infoButton = findViewById(R.id.openDetailScreenInfoButton)
        settingsButton = findViewById(R.id.openDetailScreenSettingsButton)
        taButton = findViewById(R.id.openDetailScreenTAButton)
        dcaButton = findViewById(R.id.openDetailScreenDCAButton)
        infoText = findViewById(R.id.openDetailScreenInfoText)
        settingsText = findViewById(R.id.openDetailScreenSettingsText)
        taText = findViewById(R.id.openDetailScreenTAText)
        dcaText = findViewById(R.id.openDetailScreenDCAText)
        infoLine = findViewById(R.id.openDetailScreenInfoIndicatorView)
        settingsLine = findViewById(R.id.openDetailScreenSettingsIndicatorView)
        taLine = findViewById(R.id.openDetailScreenTAIndicatorView)
        dcaLine = findViewById(R.id.openDetailScreenDCAIndicatorView)
        viewPager = findViewById(R.id.shortDetailScreenViewPager)
        selectTabView = findViewById(R.id.openDetailScreenViewPagerSelectionView) // контейнер табов
        bottomLine = findViewById(R.id.openDetailScreenLineCardView)
        backButtonsText = findViewById(R.id.openDetailScreenBackButtonText)
        // Only the first character of the resource string is title-cased, so a value such as "open
        // positions" becomes "Open positions"; the rest is left unchanged.
        backButtonsText.text =
            getString(R.string.open_positions_tutorial)
                .replaceFirstChar { it.titlecase() }
    }

    /**
     * The adapter is an inner class, so its pages are the screen's own fragment fields.
     */
    fun setupViewPager() {
        val adapter = PositionPagerAdapter(this)
        viewPager.adapter = adapter
    }

    /**
     * Each handler catches any exception, logs it and records it to Crashlytics instead of letting
     * it crash the screen.
     */
    fun setupListeners() {
        // Back
        backButton.setOnClickListener {
            try {
                finish()
            } catch (e: Exception) {
                Log.e("OpenPositionDetailScreen", "Error finishing activity: ${e.localizedMessage}")
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        // Action
        actionButton.setOnClickListener {
            try {
                showActionMenu()
            } catch (e: Exception) {
                Log.e("OpenPositionDetailScreen", "Error showing action menu: ${e.localizedMessage}")
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        // Tabs
        infoButton.setOnClickListener {
            try {
                showInfoTab()
            } catch (e: Exception) {
                Log.e("OpenPositionDetailScreen", "Error in infoTapped: ${e.localizedMessage}")
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        settingsButton.setOnClickListener {
            try {
                showSettingsTab()
            } catch (e: Exception) {
                Log.e("OpenPositionDetailScreen", "Error in settingsTapped: ${e.localizedMessage}")
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        taButton.setOnClickListener {
            try {
                showTaTab()
            } catch (e: Exception) {
                Log.e("OpenPositionDetailScreen", "Error in taTapped: ${e.localizedMessage}")
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        dcaButton.setOnClickListener {
            try {
                showDcaTab()
            } catch (e: Exception) {
                Log.e("OpenPositionDetailScreen", "Error in taTapped: ${e.localizedMessage}")
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        // ViewPager callback
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Positions 0 to 3 match the adapter's order (info, settings, TA, DCA); any other
            // position changes nothing. showXTab calls setCurrentItem for the page already
            // selected here.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                try {
                    when (position) {
                        0 -> showInfoTab()
                        1 -> showSettingsTab()
                        2 -> showTaTab()
                        3 -> showDcaTab()
                    }
                } catch (e: Exception) {
                    Log.e("OpenPositionDetailScreen", "Error changing page: ${e.localizedMessage}")
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        })
    }

    // Диалоги/действия

    fun showSellDialog() {
        // The position is read when the dialog opens, not when Sell is tapped, so the request uses
        // the position held at that moment.
        val position = HopperStateHolder.instance.position
        AlertDialogManager.getInstance().show(
            type = DialogType.WARNING,
            context = this,
            title = getString(R.string.do_you_sell_open),
            buttonText = getString(R.string.sell),
            cancelText = getString(R.string.cancel)
        ) { result ->
            if (result == DialogResult.ACTION_TAPPED) {
                // The loader is shown on the main thread before the work moves to an IO coroutine;
                // hiding it is up to the launched action.
                LoaderManager.getInstance().showLoader(this@OpenPositionDetailScreen)
                CoroutineScope(Dispatchers.IO).launch {
                    SellOnePositionCoroutine(position, this@OpenPositionDetailScreen).run()
                }
            }
        }
    }


    fun showDcaDialog() {
        val position = HopperStateHolder.instance.position
        AlertDialogManager.getInstance().show(
            DialogType.WARNING,
            this,
            title = "Do you want to DCA your open position?",
            buttonText = "DCA",
            cancelText = "Cancel"
        ) {
            if (it == DialogResult.ACTION_TAPPED) {
                // Inside this callback lambda, this refers to the activity, as the labelled
                // receiver on the next lines does.
                LoaderManager.getInstance().showLoader(this)
                CoroutineScope(Dispatchers.IO).launch {
                    BuyDcaLauncher(position, this@OpenPositionDetailScreen).run()
                }
            }
        }
    }


    /**
     * Also reached from the sheet's onUnhold callback, not only from a release option.
     */
    fun showReleaseDialog() {
        val position = HopperStateHolder.instance.position
        AlertDialogManager.getInstance().show(
            DialogType.WARNING,
            this,
            "Do you want to release your open position?",
            "Release",
            "Cancel"
        ) {
            if (it == DialogResult.ACTION_TAPPED) {
                LoaderManager.getInstance().showLoader(this)
                CoroutineScope(Dispatchers.IO).launch {
                    ReleasePositionAction(position, this@OpenPositionDetailScreen)()
                }
            }
        }
    }

    fun showReserveDialog() {
        val position = HopperStateHolder.instance.position
        AlertDialogManager.getInstance().show(
            DialogType.WARNING,
            this,
            "Do you want to reserve your open position?",
            "Reserve",
            "Cancel"
        ) {
            if (it == DialogResult.ACTION_TAPPED) {
                LoaderManager.getInstance().showLoader(this)
                CoroutineScope(Dispatchers.IO).launch {
                    MoveOnePositionCoroutine(position, this@OpenPositionDetailScreen).run()
                }
            }
        }
    }

    /**
     * A null position or amount gives the dialog an amount of 0.0. The confirm handler captures
     * the same position, so the hold check and the request use the value read here.
     */
    fun showSplitDialog() {
        val position = HopperStateHolder.instance.position
        val positionAmount = position?.amount?.toDouble() ?: 0.0

        val dialog = SplitPositionDialog(positionAmount, onSplitConfirmed = SplitConfirmHandler(position, this))
        dialog.show(supportFragmentManager, "split_position_dialog")
    }

    /**
     * action is the percentage chosen in SplitPositionDialog, forwarded unchanged by
     * SplitConfirmHandler; the loader shown here is dismissed in ShowSplitErrorCoroutine before
     * handleSplitResponse runs.
     */
    fun applyPositionAction(action: Int) {
        val position = HopperStateHolder.instance.position
        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            SplitPositionCoroutine.run(this@OpenPositionDetailScreen, position, action)
        }
    }

    /**
     * Runs on the main thread via SplitErrorHandler. Any non-null error wins, whatever result
     * holds, and result is not read on the success path.
     */
    fun handleSplitResponse(result: Any?, e: HopperAPIError?) {
        if (e != null) {
            // A null errMessage falls back to the generic text, so the user always sees a message.
            showError(e.errMessage ?: "An unknown error occurred.")
        } else {
            // Both buttons say Ok. The callback closes this screen and then broadcasts
            // positionsChangedEvent on the application's LocalBroadcastManager, so screens
            // registered for it can reload their positions.
            AlertDialogManager.getInstance().show(
                DialogType.SUCCESS,
                this,
                "Open position is successfully split!",
                "Ok", "Ok",
                callback = {
                    finish()
                    LocalBroadcastManager.getInstance(BaseApplication.instance).sendBroadcast(
                        Intent(AppConfig.positionsChangedEvent)
                    )
                }
            )
        }
    }

    fun showHoldDialog() {
        val position = HopperStateHolder.instance.position
        AlertDialogManager.getInstance().show(
            DialogType.WARNING,
            this,
            title = "Do you want to hold your open position?",
            buttonText = "Hold",
            cancelText = "Cancel"
        ) {
            if (it == DialogResult.ACTION_TAPPED) {
                LoaderManager.getInstance().showLoader(this)
                CoroutineScope(Dispatchers.IO).launch {
                    HoldLauncher(position, this@OpenPositionDetailScreen).run()
                }
            }
        }
    }


    fun showShortDialog() {
        val position = HopperStateHolder.instance.position
        AlertDialogManager.getInstance().show(
            DialogType.WARNING,
            this,
            title = "Do you want to short your open position?",
            buttonText = getString(R.string._short),
            cancelText = "Cancel"
        ) {
            if (it == DialogResult.ACTION_TAPPED) {
                LoaderManager.getInstance().showLoader(this)
                CoroutineScope(Dispatchers.IO).launch {
                    ShortOnePositionCoroutine.run(this@OpenPositionDetailScreen, position)
                }
            }
        }
    }

    /**
     * Eight sheet callbacks map to the dialog methods; split opens its own amount dialog instead
     * of a yes/no warning, and unhold maps to the release dialog.
     */
    fun showActionMenu() {
        val sheet = OpenPositionOptionsSheet()
        sheet.setListener(object : OpenPositionOptionsListener {
            override fun onUnhold() {
                showReleaseDialog()
            }

            override fun onReserve() {
                showReserveDialog()
            }

            override fun onHold() {
                showHoldDialog()
            }

            override fun onShort() {
                showShortDialog()
            }

            override fun onRemove() {
                showRemoveDialog()
            }

            override fun onSell() {
                showSellDialog()
            }

            override fun onCreateDca() {
                showDcaDialog()
            }

            override fun onSplit() {
                showSplitDialog()
            }
        })
        sheet.show(supportFragmentManager, "open_position_detail")
    }

    // Табы

    fun showTaTab() {
        // resetTabColors must run first so only one tab is highlighted; the same order holds in
        // every show*Tab method.
        resetTabColors()
        taText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))
        taLine.visibility = View.VISIBLE
        viewPager.setCurrentItem(2, true)

        // The TA page is given the position's current taValues, possibly null, each time this tab
        // is shown, whether by a tap or a swipe.
        val position = HopperStateHolder.instance.position
        taFragment.updateTaValue(position?.taValues)
    }

    fun showSettingsTab() {
        resetTabColors()
        settingsText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))
        settingsLine.visibility = View.VISIBLE
        viewPager.setCurrentItem(1, true)
    }

    fun showInfoTab() {
        resetTabColors()
        infoText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))
        infoLine.visibility = View.VISIBLE
        viewPager.setCurrentItem(0, true)
    }

    fun showDcaTab() {
        resetTabColors()
        dcaText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))
        dcaLine.visibility = View.VISIBLE
        viewPager.setCurrentItem(3, true)
    }

    /**
     * Indicators use INVISIBLE, not GONE, so each tab keeps its height and the strip does not
     * shift when the selection moves.
     */
    fun resetTabColors() {
        infoText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.positions_open_gray_title_color))
        settingsText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.positions_open_gray_title_color))
        taText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.positions_open_gray_title_color))
        dcaText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.positions_open_gray_title_color))
        infoLine.visibility = View.INVISIBLE
        settingsLine.visibility = View.INVISIBLE
        taLine.visibility = View.INVISIBLE
        dcaLine.visibility = View.INVISIBLE
    }


    /**
     * Both buttons read Close and the callback is empty, so dismissing only closes the dialog and
     * the screen stays open.
     */
    fun showError(errorString: String) {
        AlertDialogManager.getInstance().show(
            DialogType.ERROR,
            this,
            errorString,
            "Close",
            "Close",
            callback = {
            })
    }

    /**
     * As with the other actions, the position is captured when the dialog opens, the loader is
     * shown first, and RemovePositionAction is invoked as a function on an IO coroutine.
     */
    fun showRemoveDialog() {
        val position = HopperStateHolder.instance.position
        AlertDialogManager.getInstance().show(
            DialogType.WARNING,
            this,
            "Do you want to remove your open position?",
            "Remove",
            "Cancel"
        ) {
            if (it == DialogResult.ACTION_TAPPED) {
                LoaderManager.getInstance().showLoader(this)
                CoroutineScope(Dispatchers.IO).launch {
                    RemovePositionAction(position, this@OpenPositionDetailScreen)()
                }
            }
        }
    }

    // Pager adapter

    inner class PositionPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
        /**
         * The count of 4 must match the four cases handled in onPageSelected; createFragment sends
         * position 0 and any value outside 1 to 3 to infoFragment.
         */
        override fun getItemCount(): Int = 4
        override fun createFragment(position: Int): Fragment = when (position) {
            1 -> settingsFragment
            2 -> taFragment
            3 -> dcaFragment
            else -> infoFragment
        }
    }

    /**
     * Despite its name it receives every split reply, success or error, as the SDK callback passed
     * in SplitPositionCoroutine.
     */
    private class SplitErrorHandler(
        private val screen: OpenPositionDetailScreen
    ) : (String?, HopperAPIError?) -> Unit {
        override fun invoke(s: String?, e: HopperAPIError?) {
            onSplitResult(s, e)
        }

        // Switches to the main thread before touching the loader and the screen
        private fun onSplitResult(s: String?, e: HopperAPIError?) {
            // The SDK reply can arrive off the main thread, so the loader and dialog work is moved
            // to Dispatchers.Main.
            CoroutineScope(Dispatchers.Main).launch {
                    ShowSplitErrorCoroutine.run(screen, s, e)
            }
        }

    }
    private object NoOpResultHandler : (DialogResult) -> Unit {
        override fun invoke(result: DialogResult) {
            onResult(result)
        }

        private fun onResult(result: DialogResult) {
            // no-op
        }
    }
    /**
     * Runs on the IO coroutine launched by showShortDialog. The position id is converted with
     * toInt and falls back to 0 when the position or its id is null; the reply goes to
     * ShortOrderCallback with this screen.
     */
    private object ShortOnePositionCoroutine {
        fun run(screen: OpenPositionDetailScreen, position: HopperPosition?) {
            // The hopper id comes from HopperSession.accessor.getInstance(), while
            // updateTabsForBotType reads HopperSession.instance.
            val hopperId = HopperSession.accessor.getInstance().hopper?.id ?: ""
            val posId = position?.id?.toInt() ?: 0
            PelmelixHopper.shortOnePosition(hopperId, posId, ShortOrderCallback(screen))
        }
    }

    /**
     * The loader is dismissed before handleSplitResponse, so it is gone before the error or
     * success dialog appears.
     */
    private object ShowSplitErrorCoroutine {
        fun run(screen: OpenPositionDetailScreen, s: String?, e: HopperAPIError?) {
            LoaderManager.getInstance().dismissLoader()
            screen.handleSplitResponse(s, e)
        }
    }

    /**
     * Acts as the onSplitConfirmed callback handed to SplitPositionDialog, receiving the chosen
     * percentage.
     */
    private class SplitConfirmHandler(
        private val position: HopperPosition?,
        private val screen: OpenPositionDetailScreen
    ) : (Int) -> Unit {
        override fun invoke(pct: Int) {
            // Only a hold value of exactly "1" counts as locked and blocks the request with an
            // error; "0", null or any other value lets the split go ahead.
            if (position?.hold == "1") {
                screen.showError("Locked positions can't be split")
            } else {
                screen.applyPositionAction(pct)
            }
        }
    }

    /**
     * Sends the percentage as a string, so 50 becomes "50"; the id fallbacks match
     * ShortOnePositionCoroutine, and SplitErrorHandler carries the reply back to the screen.
     */
    private object SplitPositionCoroutine {
        fun run(screen: OpenPositionDetailScreen, position: HopperPosition?, pct: Int) {
            val hopperId = HopperSession.accessor.getInstance().hopper?.id ?: ""
            val posId = position?.id?.toInt() ?: 0
            PelmelixHopper.splitOnePosition(hopperId, posId, pct.toString(), SplitErrorHandler(screen))
        }
    }
}
