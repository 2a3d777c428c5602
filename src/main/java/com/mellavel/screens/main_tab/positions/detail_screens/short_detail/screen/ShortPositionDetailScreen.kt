/*
 * Hosts the detail view of one short position as a three-page pager (overview, settings, technical
 * analysis), with a header holding a back button and an options button. Tab taps and pager swipes
 * both go through the same tab methods, which recolour the tab row and move the pager to the
 * chosen page. The position being shown is not passed in. It is read from the shared
 * HopperStateHolder whenever the TA tab opens or an action is confirmed. Four confirm-then-call
 * flows (close, remove, release, hold) share one shape: a warning dialog, a background request
 * keyed by hopper id and position id, and then an error or success dialog. On success the screen
 * finishes and a local broadcast tells listeners that positions changed.
 */
package com.mellavel.screens.main_tab.positions.detail_screens.short_detail.screen

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import dialog.DialogResult
import dialog.DialogType

import com.mellavel.BaseActivity
import com.mellavel.BaseApplication
import com.mellavel.R

import com.google.firebase.crashlytics.FirebaseCrashlytics

import app.analytics.AppConfig
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.model2.HopperStateHolder
import app.shortposition.ShortPositionOptionsSheet
import app.shortposition.ui.ShortPositionOverviewFragment
import app.shortposition.ui.ShortPositionSettingsFragment
import app.shortposition.ui.TechnicalAnalysisFragment

import alert.AlertDialogManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.PelmelixHopper

/**
 * The activity is passed as `this` to the fragments and to the options sheet, which lets them call
 * back into the public dialog methods below.
 */
class ShortPositionDetailScreen: BaseActivity() {

    // Header
    lateinit var backButton: ConstraintLayout
    /**
     * Opens ShortPositionOptionsSheet, a fresh instance on each tap.
     */
    lateinit var actionButton: ConstraintLayout

    // Tabs
    lateinit var infoButton: ConstraintLayout
    /**
     * Tab buttons, texts and underlines come in parallel triples. Index 0 is info, 1 is settings
     * and 2 is TA, matching the pager adapter order.
     */
    lateinit var settingsButton: ConstraintLayout
    lateinit var taButton: ConstraintLayout

    // Tab texts
    lateinit var infoText: TextView
    lateinit var settingsText: TextView
    lateinit var taText: TextView

    // Underline indicators
    lateinit var infoLine: CardView
    /**
     * The underlines are toggled between VISIBLE and INVISIBLE, never GONE, so each keeps its
     * space and the tab row does not shift when the selection changes.
     */
    lateinit var settingsLine: CardView
    lateinit var taLine: CardView

    // ViewPager
    lateinit var viewPager: ViewPager2

    // Fragments (stored once and reused; after recreation the TA field follows the restored page)
    var infoFragment = ShortPositionOverviewFragment(this)
    /**
     * These instances are built while the activity object itself is constructed, before onCreate,
     * and the adapter hands out these exact objects.
     */
    var settingsFragment = ShortPositionSettingsFragment(this)
    /**
     * This is the only fragment field that the attach listener in onCreate reassigns. It must
     * track the live TA page because showTaTab pushes a value into it.
     */
    var taFragment = TechnicalAnalysisFragment(this)

    // ---------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        // Pages restored by the pager after recreation are new instances, so the TA field is
        // pointed at whichever TA page is actually attached.
        supportFragmentManager.addFragmentOnAttachListener { _, fragment ->
            if (fragment is TechnicalAnalysisFragment) taFragment = fragment
        }
        // The listener is registered before super.onCreate because the fragment manager
        // re-attaches saved fragments during that call. Registering afterwards would miss the
        // restored TA page and leave the field on the unattached instance.
        super.onCreate(savedInstanceState)
        // The layout must be set before bindViews, or every findViewById returns null.
        setContentView(R.layout.detail_short_position_screen_activity)

        // Order matters: the adapter and listeners use the lateinit views, and reading them before
        // bindViews throws UninitializedPropertyAccessException.
        bindViews()
        setupAdapter()
        setupListeners()
    }

    // ---------------------------------------------------------
    // Setup
    // ---------------------------------------------------------

    fun bindViews() {
        backButton = findViewById(R.id.shortDetailScreenBackButton)
        actionButton = findViewById(R.id.shortDetailActionButton)

        infoButton = findViewById(R.id.shortDetailScreenInfoButton)
        settingsButton = findViewById(R.id.shortDetailScreenSettingsButton)
        taButton = findViewById(R.id.shortDetailScreenTAButton)

        infoText = findViewById(R.id.shortDetailScreenInfoText)
        settingsText = findViewById(R.id.shortDetailScreenSettingsText)
        taText = findViewById(R.id.shortDetailScreenTAText)

        infoLine = findViewById(R.id.shortDetailScreenInfoIndicatorView)
        settingsLine = findViewById(R.id.shortDetailScreenSettingsIndicatorView)
        taLine = findViewById(R.id.shortDetailScreenTAIndicatorView)

        viewPager = findViewById(R.id.shortDetailScreenViewPager)
    }

    fun setupAdapter() {
        // The adapter is an inner class, so it reads the activity's current fragment fields each
        // time it creates a page.
        viewPager.adapter = DetailPagerAdapter(this)
    }

    fun setupListeners() {

        // Finishing simply closes the screen; no result or broadcast is sent on this path.
        backButton.setOnClickListener {
            finish()
        }

        actionButton.setOnClickListener {
            val bottomSheet = ShortPositionOptionsSheet(this)
            // The tag identifies the sheet in supportFragmentManager.
            bottomSheet.show(supportFragmentManager, "shortActionBottomSheet")
        }
        infoButton.setOnClickListener { showInfoTab() }
        settingsButton.setOnClickListener { showSettingsTab() }
        taButton.setOnClickListener { showTaTab() }

        // A swipe selects a page without going through the tab buttons. This callback syncs the
        // tab highlight to it and, for index 2, also refreshes the TA value.
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Any index outside 0..2 matches no branch, so the tab row is left as it is.
                when (viewPager.currentItem) {
                    0 -> showInfoTab()
                    1 -> showSettingsTab()
                    2 -> showTaTab()
                }
            }
        })
    }

    // ---------------------------------------------------------
    // Tab functions
    // ---------------------------------------------------------

    fun resetTabColors() {
        // The colour is resolved against the application context, not this activity.
        val gray = ContextCompat.getColor(BaseApplication.instance, R.color.positions_open_gray_title_color)
        // Every tab is set back to the unselected look first, so each show method only has to
        // highlight its own tab.
        infoText.setTextColor(gray)
        settingsText.setTextColor(gray)
        taText.setTextColor(gray)

        infoLine.visibility = View.INVISIBLE
        settingsLine.visibility = View.INVISIBLE
        taLine.visibility = View.INVISIBLE
    }

    fun showInfoTab() {
        resetTabColors()
        infoText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))
        infoLine.visibility = View.VISIBLE
        // Passing true makes the pager animate to the page instead of jumping.
        viewPager.setCurrentItem(0, true)
    }

    fun showSettingsTab() {
        resetTabColors()
        settingsText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))
        settingsLine.visibility = View.VISIBLE
        viewPager.setCurrentItem(1, true)
    }

    /**
     * Runs both on a tab tap and from the page callback, so the TA value is re-read every time the
     * page is shown.
     */
    fun showTaTab() {
        resetTabColors()
        taText.setTextColor(ContextCompat.getColor(BaseApplication.instance, R.color.authentication_teal_color))
        taLine.visibility = View.VISIBLE

        // TA value rehydrate
        val position = HopperStateHolder.instance.shortPosition
        taFragment.setTaValueAndRefresh(position?.taValue)

        viewPager.setCurrentItem(2, true)
    }

    /**
     * Shows a warning, and only when the action button is tapped (ACTION_TAPPED) asks the backend
     * to close the position. Any other dialog result does nothing.
     */
    public fun showCloseDialog(){
        AlertDialogManager.instance.show(
            type = DialogType.WARNING,
            context = this,
            title = "Do you want to close your short position ?",
            buttonText = "Close",
            cancelText = "Cancel",
            callback = { status ->
                if (status == DialogResult.ACTION_TAPPED) {
                    // The position is read when the user confirms, not when the dialog opened.
                    val position = HopperStateHolder.instance.shortPosition
                    LoaderManager.instance.showLoader(this)
                    // The request runs on the IO dispatcher so the main thread stays free while
                    // the loader is shown.
                    CoroutineScope(Dispatchers.IO).launch {
                        // With no current hopper the id sent is an empty string. With no position
                        // or id, the id sent is 0. The call is made either way.
                        PelmelixHopper.closeOneShortPositions(
                            hopperId = HopperSession.accessor.hopper?.id ?: "",
                            positionId = position?.id?.toInt() ?: 0
                        ){result, err ->
                            CoroutineScope(Dispatchers.Main).launch {
                                // The loader is dismissed before branching, so it closes on both
                                // failure and success.
                                LoaderManager.instance.dismissLoader()
                                if (err != null) {
                                    // A missing error message is logged as an empty string.
                                    FirebaseCrashlytics.getInstance().log(err.errMessage ?: ""  )
                                    // Unlike remove, release and hold, the close flow ignores the
                                    // server message and always shows the fixed string resource as
                                    // the error title.
                                    AlertDialogManager.instance.show(
                                        type = DialogType.ERROR,
                                        context = this@ShortPositionDetailScreen,
                                        title = getString(R.string.there_is_err_req_order_filled),
                                        buttonText = getString(R.string.close),
                                        cancelText = getString(R.string.close),
                                        callback = { _ -> }
                                    )
                                } else {
                                    println("Short position Close success")
                                    // A null cancelText gives a single-button dialog. Its callback
                                    // finishes the screen and then broadcasts
                                    // positionsChangedEvent through LocalBroadcastManager, so
                                    // registered receivers can reload their position lists.
                                    AlertDialogManager.instance.show(
                                        type = DialogType.SUCCESS,
                                        context = this@ShortPositionDetailScreen,
                                        title = getString(R.string.short_close_success),
                                        buttonText = getString(R.string.close),
                                        cancelText = null,
                                        callback = {
                                            finish()
                                            val intent = Intent(AppConfig.positionsChangedEvent)
                                            LocalBroadcastManager.getInstance(BaseApplication.instance).sendBroadcast(intent)
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        )

    }
    /**
     * Follows the same confirm, loader, IO call and dialog sequence as showCloseDialog, but calls
     * deleteOneShortPosition and uses the remove success text.
     */
    public fun showRemoveDialog(){
        AlertDialogManager.instance.show(
            type = DialogType.WARNING,
            context = this,
            title = "Do you want to remove your short position ?",
            buttonText = "Close",
            cancelText = "Cancel",
            callback = { status ->
                if (status == DialogResult.ACTION_TAPPED) {
                    val position = HopperStateHolder.instance.shortPosition
                    LoaderManager.instance.showLoader(this)
                    CoroutineScope(Dispatchers.IO).launch {
                        PelmelixHopper.deleteOneShortPosition(
                            hopperId = HopperSession.accessor.hopper?.id ?: "",
                            positionId = position?.id?.toInt() ?: 0
                        ){result, err ->
                            CoroutineScope(Dispatchers.Main).launch {
                                LoaderManager.instance.dismissLoader()
                                if (err != null) {
                                    FirebaseCrashlytics.getInstance().log(err.errMessage ?: ""  )
                                    AlertDialogManager.instance.show(
                                        type = DialogType.ERROR,
                                        context = this@ShortPositionDetailScreen,
                                        title = err.errMessage ?: "There is an error with this request. The order may already be filled.",
                                        buttonText = getString(R.string.close),
                                        cancelText = getString(R.string.close),
                                        callback = { _ -> }
                                    )
                                } else {
                                    println("Short position Remove success")
                                    AlertDialogManager.instance.show(
                                        type = DialogType.SUCCESS,
                                        context = this@ShortPositionDetailScreen,
                                        title = getString(R.string.short_remove_success),
                                        buttonText = getString(R.string.close),
                                        cancelText = null,
                                        callback = {
                                            finish()
                                            val intent = Intent(AppConfig.positionsChangedEvent)
                                            LocalBroadcastManager.getInstance(BaseApplication.instance).sendBroadcast(intent)
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        )

    }
    /**
     * Same sequence as the other actions, but calls releaseShortPosition. All of its warning
     * dialog texts come from string resources rather than literals.
     */
    public fun showReleaseDialog(){
        AlertDialogManager.instance.show(
            type = DialogType.WARNING,
            context = this,
            title = getString(R.string.unhold_short_pos),
            buttonText = getString(R.string.unhold),
            cancelText = getString(R.string.close),
            callback = { status ->
                if (status == DialogResult.ACTION_TAPPED) {
                    val position = HopperStateHolder.instance.shortPosition
                    LoaderManager.instance.showLoader(this)
                    CoroutineScope(Dispatchers.IO).launch {
                        PelmelixHopper.releaseShortPosition(
                            hopperId = HopperSession.accessor.hopper?.id ?: "",
                            positionId = position?.id?.toInt() ?: 0
                        ){result, err ->
                            CoroutineScope(Dispatchers.Main).launch {
                                LoaderManager.instance.dismissLoader()
                                if (err != null) {
                                    FirebaseCrashlytics.getInstance().log(err.errMessage ?: ""  )
                                    AlertDialogManager.instance.show(
                                        type = DialogType.ERROR,
                                        context = this@ShortPositionDetailScreen,
                                        title = err.errMessage ?: "There is an error with this request. The order may already be filled.",
                                        buttonText = getString(R.string.close),
                                        cancelText = getString(R.string.close),
                                        callback = { _ -> }
                                    )
                                } else {
                                    println("Short position Release success")
                                    AlertDialogManager.instance.show(
                                        type = DialogType.SUCCESS,
                                        context = this@ShortPositionDetailScreen,
                                        title = getString(R.string.short_release_success),
                                        buttonText = getString(R.string.close),
                                        cancelText = null,
                                        callback = {
                                            finish()
                                            val intent = Intent(AppConfig.positionsChangedEvent)
                                            LocalBroadcastManager.getInstance(BaseApplication.instance).sendBroadcast(intent)
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        )
    }
    /**
     * Same sequence again, calling holdShortPosition. Its success dialog uses the ok string
     * instead of close for the button.
     */
    public fun showHoldDialog(){
        AlertDialogManager.instance.show(
            type = DialogType.WARNING,
            context = this,
            title = "Do you want to hold your short position ?",
            buttonText = "Hold",
            cancelText = "Cancel",
            callback = { status ->
                if (status == DialogResult.ACTION_TAPPED) {
                    val position = HopperStateHolder.instance.shortPosition
                    LoaderManager.instance.showLoader(this)
                    CoroutineScope(Dispatchers.IO).launch {
                        PelmelixHopper.holdShortPosition(
                            hopperId = HopperSession.accessor.hopper?.id ?: "",
                            positionId = position?.id?.toInt() ?: 0
                        ){result, err ->
                            CoroutineScope(Dispatchers.Main).launch {
                                LoaderManager.instance.dismissLoader()
                                if (err != null) {
                                    FirebaseCrashlytics.getInstance().log(err.errMessage ?: ""  )
                                    AlertDialogManager.instance.show(
                                        type = DialogType.ERROR,
                                        context = this@ShortPositionDetailScreen,
                                        title = err.errMessage ?: "There is an error with this request. The order may already be filled.",
                                        buttonText = getString(R.string.close),
                                        cancelText = getString(R.string.close),
                                        callback = { _ -> }
                                    )
                                } else {
                                    println("Short position Hold success")
                                    AlertDialogManager.instance.show(
                                        type = DialogType.SUCCESS,
                                        context = this@ShortPositionDetailScreen,
                                        title = getString(R.string.short_hold_success),
                                        buttonText = getString(R.string.ok),
                                        cancelText = null,
                                        callback = {
                                            finish()
                                            val intent = Intent(AppConfig.positionsChangedEvent)
                                            LocalBroadcastManager.getInstance(BaseApplication.instance).sendBroadcast(intent)
                                    }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        )
    }
    // ---------------------------------------------------------
    // ViewPager Adapter
    // ---------------------------------------------------------

    inner class DetailPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
        /**
         * This count of 3 must match the branches in createFragment and the indices used by the
         * tab methods and the page callback.
         */
        override fun getItemCount(): Int = 3

        /**
         * Returns the stored instances rather than building new ones. Pages the pager restores
         * after recreation are created by the fragment manager instead, which is why onCreate
         * re-points taFragment.
         */
        override fun createFragment(position: Int): Fragment {
            return when (position) {
                // Index 0, and any index other than 1 or 2, falls through to the overview
                // fragment.
                1 -> settingsFragment
                2 -> taFragment
                else -> infoFragment
            }
        }
    }
}
