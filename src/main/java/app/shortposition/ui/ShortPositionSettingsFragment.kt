/*
 * Shows and edits the take-profit, trailing stop, auto-close and auto-remove settings of one short
 * position, and after the user confirms it sends the fields that differ to the server. The
 * position is read once from a shared holder and copied into two PositionSettings objects: one is
 * edited by switches, text watchers and picker dialogs, and the other is the baseline that
 * confirmAndSaveSettings compares against. onCreateView must run first, because it inflates the
 * layout, binds the views, fills them from the position and only then attaches the listeners. Each
 * edit ends in updateSaveButtonVisibility, which shows the save button only while the edited
 * settings parse and differ from the position. Auto-close and auto-remove times start as picker
 * keys such as "-2 hours" and become Unix seconds when a choice is applied.
 */
package app.shortposition.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.NumberPicker
import android.widget.Switch
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import alert.AlertDialogManager
import dialog.DialogResult
import dialog.DialogType
import app.analytics.AppConfig
import app.analytics.HopperSession as HopperAccessor
import app.analytics.TickerStore
import app.auth.LoaderManager
import app.crypto2.FragmentHelper
import app.format.NumberFormatter
import app.format.RelativeTime
import app.model2.HopperStateHolder
import app.numbers.PositionSettings

import com.mellavel.BaseApplication
import com.mellavel.R
import com.mellavel.screens.main_tab.positions.detail_screens.short_detail.screen.ShortPositionDetailScreen

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.PelmelixHopper
import unnamed.HopperShortPosition

/**
 * The host screen is optional. When it is null, the screen is found through the activity the
 * fragment is attached to.
 */
class ShortPositionSettingsFragment(private val host: ShortPositionDetailScreen? = null) : Fragment() {
    /**
     * Returns the constructor host if one was given, otherwise the attached activity cast to
     * ShortPositionDetailScreen. The cast throws if the fragment sits in another activity, and
     * requireActivity throws while the fragment is detached. It is read only in the success
     * dialog's action, to finish the screen.
     */
    val detailScreen: ShortPositionDetailScreen get() = host ?: requireActivity() as ShortPositionDetailScreen

    /**
     * Set in onCreateView. Every lateinit view below is looked up inside it by bindViews, so
     * touching any of them before onCreateView throws UninitializedPropertyAccessException.
     */
    lateinit var rootView: View

    // Take Profit
    lateinit var takeProfitAtCardView: CardView
    /**
     * Shown or hidden with an animated transition to follow takeProfitAtSwitch.
     */
    lateinit var takeProfitAtExpandableView: ConstraintLayout
    lateinit var takeProfitAtSwitch: Switch
    /**
     * Holds the percentage with a "%" suffix. The watcher strips the suffix before parsing into
     * settings.profitPercentage.
     */
    lateinit var takeProfitAtText: EditText
    /**
     * Target rate computed from the position rate and the typed percentage.
     */
    lateinit var takeProfitAtTargetValue: TextView
    /**
     * Current buy price of the position's pair, read from TickerStore.
     */
    lateinit var takeProfitAtCurrentValue: TextView

    lateinit var trailingStopShortCardView: CardView
    lateinit var trailingStopShortExpandableLayout: ConstraintLayout
    lateinit var trailingStopShortSwitch: Switch
    lateinit var trailingStopShortPercentageText: EditText
    /**
     * Arm percentage of the trailing stop, edited and parsed the same way as the trailing
     * percentage.
     */
    lateinit var armtrailingStopShortPercentageText: EditText
    lateinit var stopShortRateTitleText: TextView
    /**
     * Shows the position's stop-loss value, or a "not armed" message while it is zero.
     */
    lateinit var stopShortRateValueText: TextView

    /**
     * Overlay made visible, with the take-profit switch disabled, when the config allows only
     * trailing stop loss.
     */
    lateinit var notAvailableTakeProfit: FrameLayout

    // Auto-close
    lateinit var autoCloseCardView: CardView
    lateinit var autoCloseExpandableLayout: ConstraintLayout
    lateinit var autoCloseSwitch: Switch
    /**
     * Clickable label that opens the delay picker. autoCloseTimeText below shows the scheduled
     * date formatted by RelativeTime.
     */
    lateinit var autoCloseText: TextView
    lateinit var autoCloseTimeText: TextView

    // Auto-remove
    lateinit var autoRemoveCardView: CardView
    lateinit var autoRemoveExpandableLayout: ConstraintLayout
    lateinit var autoRemoveSwitch: Switch
    lateinit var autoRemoveText: TextView
    lateinit var autoRemoveTimeText: TextView

    /**
     * Save control. Its visibility is managed only by updateSaveButtonVisibility.
     */
    lateinit var saveButton: CardView

    /**
     * Working copy that the listeners change. It is filled from the position in onCreate and again
     * in loadSettingsFromPosition.
     */
    var settings = PositionSettings()
    /**
     * Baseline, filled once from the position in loadSettingsFromPosition and compared field by
     * field in confirmAndSaveSettings to build the change map.
     */
    val originalSettings = PositionSettings()
    /**
     * Label for the chosen delay, derived from the picker key. For example, "-2 hours" becomes
     * "After 2 hours" through replace("-", "After ").
     */
    var autoCloseLabel = "After 5 minutes"
    var autoRemoveLabel = "After 5 minutes"
    /**
     * Read from the shared holder once, when the fragment is constructed, and not refreshed
     * afterwards. While it is null, settings keep PositionSettings defaults and the rate and
     * stop-loss parse as "0.0".
     */
    var shortPosition: HopperShortPosition? = HopperStateHolder.instance.shortPosition
    /**
     * Rebuilt on each confirm. Keys are the server field names; values are Double percentages or
     * Int times and flags.
     */
    var changes = mutableMapOf<String, Any>()

    /**
     * Keys are relative offsets, stored in settings and matched by the two compute functions;
     * values are the labels shown in the picker. mutableMapOf keeps insertion order, so picker
     * index i maps to keys.elementAt(i). A key added here without a matching branch in both
     * compute functions yields "0".
     */
    var delayOptions = mutableMapOf(
        "-5 minutes" to "After 5 minutes",
        "-15 minutes" to "After 15 minutes",
        "-30 minutes" to "After 30 minutes",
        "-45 minutes" to "After 45 minutes",
        "-1 hour" to "After 1 hour",
        "-2 hours" to "After 2 hours",
        "-3 hours" to "After 3 hours",
        "-4 hours" to "After 4 hours",
        "-5 hours" to "After 5 hours",
        "-6 hours" to "After 6 hours",
        "-8 hours" to "After 8 hours",
        "-10 hours" to "After 10 hours",
        "-12 hours" to "After 12 hours",
        "-15 hours" to "After 15 hours",
        "-18 hours" to "After 18 hours",
        "-20 hours" to "After 20 hours",
        "-1 day" to "After 1 day",
        "-36 hours" to "After 36 hours",
        "-2 days" to "After 2 days",
        "-3 days" to "After 3 days",
        "-4 days" to "After 4 days",
        "-5 days" to "After 5 days",
        "-6 days" to "After 6 days",
        "-7 days" to "After 7 days",
        "-8 days" to "After 8 days",
        "-9 days" to "After 9 days",
        "-10 days" to "After 10 days",
        "-11 days" to "After 11 days",
        "-12 days" to "After 12 days",
        "-13 days" to "After 13 days",
        "-14 days" to "After 14 days",
        "-21 days" to "After 21 days",
        "-28 days" to "After 28 days",
        "-1 month" to "After 1 month",
        "-2 months" to "After 2 months",
        "-3 months" to "After 3 months",
        "-4 months" to "After 4 months",
        "-5 months" to "After 5 months"
    )

    /**
     * Set by updateAutoCloseViews from the stored auto-close seconds. It starts as the time of
     * construction.
     */
    var scheduledDate = Date()

    /**
     * Here settings.autoRemoveTime is Unix seconds, and "0" or "" means no removal is scheduled.
     * The seconds are multiplied by 1000 for Date, so "600" becomes Date(600000).
     */
    fun updateAutoRemoveViews() {
        // Labels and the switch are only touched while the fragment is attached. The section
        // toggle and the save-button check below run in either case.
        if (isAdded) {
            if (settings.autoRemoveTime != 0.toString() && settings.autoRemoveTime != "") {
                val date = Date((settings.autoRemoveTime ?: "0").toLong() * 1000)
                autoRemoveTimeText.text = RelativeTime.formatDate(date)
                autoRemoveSwitch.isChecked = settings.autoRemoveEnabled
                autoRemoveText.text = "After 5 minutes"
            } else {
                autoRemoveTimeText.text = ""
                autoRemoveText.text = ""
            }
        }
        // The section follows the switch's current state, which the branch above may just have
        // set.
        if (autoRemoveSwitch.isChecked) {
            expandAutoRemoveSection()
        } else {
            collapseAutoRemoveSection()
        }
        updateSaveButtonVisibility()
    }

    /**
     * Copies the position into both the working copy and the baseline, which drops any edits made
     * to settings since onCreate. It is called from bindViews, so every view is already found. The
     * listeners are not attached yet, so the view updates below do not write back into settings.
     */
    fun loadSettingsFromPosition() {
        shortPosition?.let {
            settings.applyPosition(it)
            originalSettings.applyPosition(it)
        }
        // The update order is not required: each update reads only settings and the position and
        // ends with its own save-button check.
        updateTakeProfitViews()
        updateTrailingStopViews()
        updateAutoCloseViews()
        updateAutoRemoveViews()
    }

    fun updateTakeProfitViews() {
        takeProfitAtSwitch.isChecked = settings.inProfit
        takeProfitAtText.setText("${settings.profitPercentage}%")
        takeProfitAtTargetValue.text = NumberFormatter.formatPlainDecimal((shortPosition?.rate ?: "0.0").toDouble() + (shortPosition?.rate ?: "0.0").toDouble() * (settings.profitPercentage / 100))
        // Passes an empty pair when there is no position.
        takeProfitAtCurrentValue.text = NumberFormatter.formatPlainDecimal(TickerStore.instance.getPrice("buy", shortPosition?.pair ?: ""))

        // The expandable section follows the switch, which was just set from settings.inProfit.
        if (takeProfitAtSwitch.isChecked) {
            expandTakeProfitSection()
        } else {
            collapseTakeProfitSection()
        }

        // Both config flags must equal "1". Then the overlay covers take profit and the switch is
        // disabled, so inProfit can only keep its loaded value; otherwise the switch is enabled
        // and the overlay hidden.
        if (HopperAccessor.instance.config?.stop_loss_trailing == "1" && HopperAccessor.instance.config?.stop_loss_trailing_only == "1") {
            notAvailableTakeProfit.visibility = View.VISIBLE
            takeProfitAtSwitch.isEnabled = false
            if (takeProfitAtSwitch.isChecked) {
                expandTakeProfitSection()
            } else {
                collapseTakeProfitSection()
            }
        } else {
            notAvailableTakeProfit.visibility = View.INVISIBLE
            takeProfitAtSwitch.isEnabled = true
            if (takeProfitAtSwitch.isChecked) {
                expandTakeProfitSection()
            } else {
                collapseTakeProfitSection()
            }
        }

        // setOnFocusChangeListener replaces any earlier listener, so repeated calls leave one
        // focus listener per field.
        attachFocusListeners()
        updateSaveButtonVisibility()
    }

    /**
     * Fills the trailing stop fields from settings. The percentages are shown with a "%" suffix,
     * so 1.5 appears as "1.5%".
     */
    fun updateTrailingStopViews() {
        trailingStopShortSwitch.isChecked = settings.trailingStopLossEnabled
        trailingStopShortPercentageText.setText("${settings.trailingPercentage}%")
        armtrailingStopShortPercentageText.setText("${settings.trailingArmPercentage}%")

        // A stop-loss of zero, or no position, means trailing has not armed yet. Otherwise the
        // parsed Double is shown, so "0.0123" appears as "0.0123".
        if ((shortPosition?.stopLoss ?: "0.0").toDouble() == 0.0) {
            stopShortRateValueText.text = "Trailing stop-short not armed yet"
        } else {
            stopShortRateValueText.text = (shortPosition?.stopLoss ?: "0.0").toDouble().toString()
        }

        // The section follows the switch, which was set from trailingStopLossEnabled above.
        if (trailingStopShortSwitch.isChecked) {
            expandTrailingStopSection()
        } else {
            collapseTrailingStopSection()
        }

        updateSaveButtonVisibility()
    }

    /**
     * Same steps as updateAutoRemoveViews, but the auto-close date is also kept in scheduledDate.
     */
    fun updateAutoCloseViews() {
        if (isAdded) {
            if (settings.autoCloseTime != 0.toString() && settings.autoCloseTime != "") {
                // The stored value is seconds, so it is multiplied by 1000 to get milliseconds for
                // Date.
                scheduledDate = Date((settings.autoCloseTime ?: "0").toLong() * 1000)
                autoCloseTimeText.text = RelativeTime.formatDate(scheduledDate)
                autoCloseSwitch.isChecked = settings.autoCloseEnabled
                autoCloseText.text = "After 5 minutes"
            } else {
                autoCloseTimeText.text = ""
                autoCloseText.text = ""
            }
        }
        // Runs even when detached, using whatever state the switch already has.
        if (autoCloseSwitch.isChecked) {
            expandAutoCloseSection()
        } else {
            collapseAutoCloseSection()
        }
        updateSaveButtonVisibility()
    }

    /**
     * The button is shown only while all three percentage fields hold more than an empty string,
     * "." or ",", and the edited settings differ from the position. Clearing a field on focus
     * therefore hides the button until a value is typed.
     */
    fun updateSaveButtonVisibility() {
        if (
            takeProfitAtText.text.toString() != "" && takeProfitAtText.text.toString() != "." &&
            takeProfitAtText.text.toString() != "," &&
            trailingStopShortPercentageText.text.toString() != "" &&
            trailingStopShortPercentageText.text.toString() != "." &&
            trailingStopShortPercentageText.text.toString() != "," &&
            armtrailingStopShortPercentageText.text.toString() != "" &&
            armtrailingStopShortPercentageText.text.toString() != "." &&
            armtrailingStopShortPercentageText.text.toString() != ","
        ) {
            // A fresh baseline is built from the current position on each call, so the result does
            // not depend on originalSettings. With no position the baseline is a default
            // PositionSettings.
            val ps = PositionSettings()
            shortPosition?.let { ps.applyPosition(it) }
            // Uses PositionSettings' equals. Reverting each edit to its loaded value hides the
            // button again.
            if (settings == ps) {
                saveButton.visibility = View.GONE
            } else {
                saveButton.visibility = View.VISIBLE
            }
        } else {
            saveButton.visibility = View.GONE
        }
    }

    /**
     * Builds the change map in two passes. First each field that differs from the baseline is
     * added; then switches turned off overwrite their fields with zero. For example, if a new
     * auto-close time is picked and auto-close is then switched off, auto_close_time is first the
     * new seconds and then 0.
     */
    fun confirmAndSaveSettings() {
        changes.clear()
        if (settings.profitPercentage != originalSettings.profitPercentage) changes["take_profit"] = settings.profitPercentage
        if (settings.trailingPercentage != originalSettings.trailingPercentage) changes["trailing_percentage"] = settings.trailingPercentage
        if (settings.trailingArmPercentage != originalSettings.trailingArmPercentage) changes["trailing_arm_percentage"] = settings.trailingArmPercentage
        // By now applyAutoCloseSelection has turned the picker key into Unix seconds, so toInt
        // parses digits. A value that is not numeric makes toInt throw.
        if (settings.autoCloseTime != originalSettings.autoCloseTime) changes["auto_close_time"] = settings.autoCloseTime.toInt()
        if (settings.autoRemoveTime != originalSettings.autoRemoveTime) changes["auto_remove_time"] = settings.autoRemoveTime.toInt()
        // The trailing flag is sent as 1 or 0, and only when it changed.
        if (settings.trailingStopLossEnabled != originalSettings.trailingStopLossEnabled) {
            if (settings.trailingStopLossEnabled) {
                changes["trailing_enabled"] = 1
            } else {
                changes["trailing_enabled"] = 0
            }
        }

        // Only turning the switch off is sent, as time 0. Turning it on adds nothing here, so a
        // new schedule reaches the server only through the time difference above.
        if (settings.autoCloseEnabled != originalSettings.autoCloseEnabled) {
            if (!settings.autoCloseEnabled) {
                changes["auto_close_time"] = 0
            }
        }

        // Same rule for auto-remove: disabling it overrides any new time with 0.
        if (settings.autoRemoveEnabled != originalSettings.autoRemoveEnabled) {
            if (!settings.autoRemoveEnabled) {
                changes["auto_remove_time"] = 0
            }
        }

        // Turning take profit off sends a 0 percentage, the form a position without take profit has.
        if (settings.inProfit != originalSettings.inProfit && !settings.inProfit) {
            // Replaces any changed percentage from the first pass.
            changes["take_profit"] = 0.0
        }

        // Asks for confirmation first. Only ACTION_TAPPED saves; any other result leaves settings
        // and the change map as they are. requireContext throws if the fragment has no context.
        AlertDialogManager.instance.show(DialogType.WARNING, activity, (context ?: requireContext()).getString(R.string.do_you_save_settings), (context ?: requireContext()).getString(R.string.save), (context ?: requireContext()).getString(R.string.cancel)) { result ->
            when (result) {
                DialogResult.ACTION_TAPPED -> {
                    // The loader is shown before the background call and dismissed on both the
                    // error path and the success path.
                    LoaderManager.instance.showLoader(activity)
                    // The update call runs off the main thread. An error only dismisses the
                    // loader; any other callback shows the success dialog.
                    CoroutineScope(Dispatchers.IO).launch {
                        // An empty hopper id is sent when no hopper is loaded, and position id 0
                        // when the settings' position has no id.
                        val hopperId = HopperAccessor.instance.hopper?.id ?: ""
                        val positionId = settings.position.id?.toInt() ?: 0

                        // The fragment's own map is passed. It is only cleared when
                        // confirmAndSaveSettings runs again.
                        PelmelixHopper.updateShortPosition(hopperId, positionId, changes) { _, e ->
                            CoroutineScope(Dispatchers.Main).launch {
                                if (e != null) {
                                    LoaderManager.instance.dismissLoader()
                                    return@launch
                                }
                                // Tapping the success dialog finishes the detail screen and sends
                                // a local broadcast of positionsChangedEvent for any registered
                                // receiver.
                                AlertDialogManager.instance.show(DialogType.SUCCESS, activity, (context ?: requireContext()).getString(R.string.settings_save_success), (context ?: requireContext()).getString(R.string.ok), (context ?: requireContext()).getString(R.string.ok)) {
                                    detailScreen.finish()
                                    LocalBroadcastManager.getInstance(BaseApplication.instance)
                                        .sendBroadcast(Intent(AppConfig.positionsChangedEvent))
                                }
                                // Runs right after the success dialog is shown, not after the user
                                // taps it.
                                LoaderManager.instance.dismissLoader()
                            }
                        }
                    }
                }
                else -> {} // Do nothing
            }
        }
    }

    /**
     * Fills the working copy before any view exists. loadSettingsFromPosition fills it again once
     * the views are bound.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shortPosition?.let { settings.applyPosition(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passes false for attachToRoot because the fragment framework adds the returned view to
        // the container itself.
        rootView = inflater.inflate(R.layout.fragment_short_position_detail_settings, container, false)

        // The order matters. bindViews fills the views from settings before any switch or text
        // listener exists, so the initial isChecked and setText calls do not mark changes or show
        // the save button.
        bindViews()
        bindToggleListeners()
        setupListeners()

        return rootView
    }

    /**
     * Each collapse and expand helper starts an AutoTransition on its card before changing
     * visibility, so the card animates its resize. GONE removes the section from layout entirely.
     */
    fun collapseAutoCloseSection() {
        TransitionManager.beginDelayedTransition(autoCloseCardView, AutoTransition())
        autoCloseExpandableLayout.visibility = View.GONE
    }

    fun collapseAutoRemoveSection() {
        TransitionManager.beginDelayedTransition(autoRemoveCardView, AutoTransition())
        autoRemoveExpandableLayout.visibility = View.GONE
    }

    fun collapseTakeProfitSection() {
        TransitionManager.beginDelayedTransition(takeProfitAtCardView, AutoTransition())
        takeProfitAtExpandableView.visibility = View.GONE
    }

    fun collapseTrailingStopSection() {
        TransitionManager.beginDelayedTransition(trailingStopShortCardView, AutoTransition())
        trailingStopShortExpandableLayout.visibility = View.GONE
    }

    /**
     * The expand helpers reverse the collapse ones by making the section VISIBLE under the same
     * card transition.
     */
    fun expandAutoCloseSection() {
        TransitionManager.beginDelayedTransition(autoCloseCardView, AutoTransition())
        autoCloseExpandableLayout.visibility = View.VISIBLE
    }

    fun expandAutoRemoveSection() {
        TransitionManager.beginDelayedTransition(autoRemoveCardView, AutoTransition())
        autoRemoveExpandableLayout.visibility = View.VISIBLE
    }

    fun expandTakeProfitSection() {
        TransitionManager.beginDelayedTransition(takeProfitAtCardView, AutoTransition())
        takeProfitAtExpandableView.visibility = View.VISIBLE
    }

    fun expandTrailingStopSection() {
        TransitionManager.beginDelayedTransition(trailingStopShortCardView, AutoTransition())
        trailingStopShortExpandableLayout.visibility = View.VISIBLE
    }

    /**
     * rootView must already be inflated. Each lookup is assigned to a non-null lateinit field, so
     * an id missing from the layout fails here rather than later.
     */
    fun bindViews() {
        takeProfitAtCardView = rootView.findViewById(R.id.shortDetailScreenTakeProfitAtCardView)
        takeProfitAtExpandableView = rootView.findViewById(R.id.shortDetailScreenTakeProfitAtExpandableConstraintLayout)
        takeProfitAtSwitch = rootView.findViewById(R.id.shortDetailTakeProfitAtSwitch)
        takeProfitAtText = rootView.findViewById(R.id.shortDetailScreenTakeProfitAtTextEdit)
        takeProfitAtTargetValue = rootView.findViewById(R.id.shortDetailScreenTakeProfitAtTargetRateValueText)
        takeProfitAtCurrentValue = rootView.findViewById(R.id.shortDetailScreenTakeProfitAtCurrentRateValueText)

        notAvailableTakeProfit = rootView.findViewById(R.id.shortDetailScreenNotAvailableTakeProfit)

        trailingStopShortCardView = rootView.findViewById(R.id.shortDetailScreenTrailingStopShortCardView)
        trailingStopShortExpandableLayout = rootView.findViewById(R.id.shortDetailTrailingStopShortExpandableConstraintLayout)
        trailingStopShortSwitch = rootView.findViewById(R.id.shortDetailTrailingStopShortSwitch)
        trailingStopShortPercentageText = rootView.findViewById(R.id.shortDetailTrailingStopLossTextEdit)
        armtrailingStopShortPercentageText = rootView.findViewById(R.id.shortDetailArmTrailingStopLossAtTextEdit)
        stopShortRateValueText = rootView.findViewById(R.id.shortDetailScreenStopLossRateValueText)
        stopShortRateTitleText = rootView.findViewById(R.id.shortDetailScreenStopLossRateTitleText)

        autoCloseCardView = rootView.findViewById(R.id.shortDetailScreenAutoCloseCardView)
        autoCloseExpandableLayout = rootView.findViewById(R.id.shortDetailScreenAutoCloseExpandableConstraintLayout)
        autoCloseSwitch = rootView.findViewById(R.id.shortDetailScreenAutoCloseSwitch)
        autoCloseText = rootView.findViewById(R.id.shortDetailScreenAutoCloseTextEdit)
        autoCloseTimeText = rootView.findViewById(R.id.shortDetailScreenAutoCloseTimeValueText)

        autoRemoveCardView = rootView.findViewById(R.id.shortDetailScreenAutoRemoveCardView)
        autoRemoveExpandableLayout = rootView.findViewById(R.id.shortDetailScreenAutoRemoveExpandableConstraintLayout)
        autoRemoveSwitch = rootView.findViewById(R.id.shortDetailScreenAutoRemoveSwitch)
        autoRemoveText = rootView.findViewById(R.id.shortDetailScreenAutoRemoveTextEdit)
        autoRemoveTimeText = rootView.findViewById(R.id.shortDetailScreenAutoRemoveTimeValueText)

        saveButton = rootView.findViewById(R.id.shortDetailScreenSaveButton)

        // Initial data load
        loadSettingsFromPosition()
    }

    /**
     * Each switch writes its flag into settings, animates its section and rechecks the save
     * button. The listeners also fire on later programmatic isChecked changes that alter the
     * state, such as those in the apply functions.
     */
    fun bindToggleListeners() {
        takeProfitAtSwitch.setOnCheckedChangeListener { _, isChecked ->
            settings.inProfit = isChecked
            if (isChecked) expandTakeProfitSection() else collapseTakeProfitSection()
            updateSaveButtonVisibility()
        }
        trailingStopShortSwitch.setOnCheckedChangeListener { _, isChecked ->
            settings.trailingStopLossEnabled = isChecked
            if (isChecked) expandTrailingStopSection() else collapseTrailingStopSection()
            updateSaveButtonVisibility()
        }
        autoCloseSwitch.setOnCheckedChangeListener { _, isChecked ->
            settings.autoCloseEnabled = isChecked
            if (isChecked) expandAutoCloseSection() else collapseAutoCloseSection()
            updateSaveButtonVisibility()
        }
        autoRemoveSwitch.setOnCheckedChangeListener { _, isChecked ->
            settings.autoRemoveEnabled = isChecked
            if (isChecked) expandAutoRemoveSection() else collapseAutoRemoveSection()
            updateSaveButtonVisibility()
        }
    }

    /**
     * Attaches the text watchers and picker clicks, and wires the save button to the confirm flow.
     */
    fun setupListeners() {
        addTakeProfitTextWatcher()
        addTrailingPercentageWatchers()
        bindAutoCloseClick()
        bindAutoRemoveClick()
        saveButton.setOnClickListener {
            confirmAndSaveSettings()
        }
    }

    /**
     * Gaining focus clears the field so a new number can be typed. The watcher then sees an empty
     * string, fails to parse it and leaves the setting unchanged. Losing focus appends "%" to a
     * valid entry, or restores the current setting when the field is empty or holds only a
     * separator. Either way the keyboard is hidden.
     */
    fun attachFocusListeners() {
        takeProfitAtText.setOnFocusChangeListener { v, hasFocus ->
            if (v.isFocused) {
                takeProfitAtText.text.clear()
            } else {
                if (takeProfitAtText.text.toString() != "." &&
                    takeProfitAtText.text.toString() != "," &&
                    takeProfitAtText.text.toString() != ""
                ) {
                    if (!takeProfitAtText.text.toString().contains("%")) takeProfitAtText.setText(takeProfitAtText.text.toString() + "%")
                    FragmentHelper.hideKeyboard(this)
                } else {
                    // For example, a profitPercentage of 5.0 restores the text "5.0%".
                    takeProfitAtText.setText("${settings.profitPercentage}%")
                    FragmentHelper.hideKeyboard(this)
                }
            }
        }
        // Same focus behaviour for the trailing percentage field, restoring from
        // settings.trailingPercentage.
        trailingStopShortPercentageText.setOnFocusChangeListener { v, hasFocus ->
            if (v.isFocused) {
                trailingStopShortPercentageText.text.clear()
            } else {
                if (trailingStopShortPercentageText.text.toString() != "." &&
                    trailingStopShortPercentageText.text.toString() != "," &&
                    trailingStopShortPercentageText.text.toString() != ""
                ) {
                    if (!trailingStopShortPercentageText.text.toString().contains("%"))
                        trailingStopShortPercentageText.setText(trailingStopShortPercentageText.text.toString() + "%")
                    FragmentHelper.hideKeyboard(this)
                } else {
                    trailingStopShortPercentageText.setText("${settings.trailingPercentage}%")
                    FragmentHelper.hideKeyboard(this)
                }
            }
        }
        // Same focus behaviour for the arm percentage field, restoring from
        // settings.trailingArmPercentage.
        armtrailingStopShortPercentageText.setOnFocusChangeListener { v, hasFocus ->
            if (v.isFocused) {
                armtrailingStopShortPercentageText.text.clear()
            } else {
                if (armtrailingStopShortPercentageText.text.toString() != "." &&
                    armtrailingStopShortPercentageText.text.toString() != "," &&
                    armtrailingStopShortPercentageText.text.toString() != ""
                ) {
                    if (!armtrailingStopShortPercentageText.text.toString().contains("%"))
                        armtrailingStopShortPercentageText.setText(armtrailingStopShortPercentageText.text.toString() + "%")
                    FragmentHelper.hideKeyboard(this)
                } else {
                    armtrailingStopShortPercentageText.setText("${settings.trailingArmPercentage}%")
                    FragmentHelper.hideKeyboard(this)
                }
            }
        }
    }

    /**
     * Strips "%" and turns a comma into a dot before parsing, so "2,5%" gives 2.5. Any parse
     * failure is swallowed and settings keep their last valid value. Empty text throws at first()
     * and ends in the same catch. The save-button check runs whether or not parsing succeeded.
     */
    fun addTakeProfitTextWatcher() {
        takeProfitAtText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                try {
                    val fixedText = p0.toString().replace("%", "").replace(",", ".")
                    if (p0.toString().first() == '.' || p0.toString().first() == ',') {
                    }
                    settings.profitPercentage = fixedText.toDouble()
                } catch (e: Exception) {
                }
                updateSaveButtonVisibility()
            }
        })
    }

    /**
     * The trailing and arm watchers follow the same parse rules as the take-profit watcher and
     * write trailingPercentage and trailingArmPercentage.
     */
    fun addTrailingPercentageWatchers() {
        trailingStopShortPercentageText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                try {
                    val fixedText = p0.toString().replace("%", "").replace(",", ".")
                    if (p0.toString().first() == '.' || p0.toString().first() == ',') {
                    }
                    settings.trailingPercentage = fixedText.toDouble()
                } catch (e: Exception) {}
                updateSaveButtonVisibility()
            }
        })
        // "1%" parses to 1.0 for trailingArmPercentage. Typing "1." parses to 1.0, while "." alone
        // fails and leaves the value as it was.
        armtrailingStopShortPercentageText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                try {
                    val fixedText = p0.toString().replace("%", "").replace(",", ".")
                    if (p0.toString().first() == '.' || p0.toString().first() == ',') {
                    }
                    settings.trailingArmPercentage = fixedText.toDouble()
                } catch (e: Exception) {}
                updateSaveButtonVisibility()
            }
        })
    }

    /**
     * Opens a NumberPicker over the delay labels. The picker index maps back to a key by map
     * order, so index 0 gives "-5 minutes".
     */
    fun bindAutoCloseClick() {
        autoCloseText.setOnClickListener {
            val dialog = Dialog(requireActivity())
            dialog.setContentView(R.layout.number_picker_dialog)
            val picker = dialog.findViewById<NumberPicker>(R.id.alertNumberPicker)
            picker.minValue = 0
            picker.maxValue = delayOptions.size - 1
            picker.displayedValues = delayOptions.values.toTypedArray()
            // Stops the picker's inner text field from taking focus, so values can only be
            // scrolled and no keyboard opens.
            picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(dialog.window?.attributes)
            val metrics = DisplayMetrics()
            (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
            // Integer division happens first. A 1080 px width gives 1080 / 5 * 4 = 864, and 1081
            // px also gives 864.
            layoutParams.width = metrics.widthPixels / 5 * 4
            dialog.window?.attributes = layoutParams

            dialog.findViewById<TextView>(R.id.numberPickerApplyButton).setOnClickListener {
                // The key is stored in autoCloseTime only briefly. applyAutoCloseSelection, called
                // after the dialog closes, replaces it with Unix seconds and reruns the
                // save-button check.
                val value = delayOptions.keys.elementAt(picker.value)
                settings.autoCloseTime = value
                autoCloseLabel = value.replace("-", "After ")
                updateSaveButtonVisibility()
                dialog.dismiss()
                applyAutoCloseSelection()
            }
            // Cancelling only closes the dialog and leaves settings unchanged.
            dialog.findViewById<TextView>(R.id.numberPickerCancelButton).setOnClickListener {
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    /**
     * Same picker flow as auto-close, writing autoRemoveTime and autoRemoveLabel and then calling
     * applyAutoRemoveSelection.
     */
    fun bindAutoRemoveClick() {
        autoRemoveText.setOnClickListener {
            val dialog = Dialog(requireActivity())
            dialog.setContentView(R.layout.number_picker_dialog)
            val picker = dialog.findViewById<NumberPicker>(R.id.alertNumberPicker)
            picker.minValue = 0
            picker.maxValue = delayOptions.size - 1
            picker.displayedValues = delayOptions.values.toTypedArray()
            picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(dialog.window?.attributes)
            val metrics = DisplayMetrics()
            (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
            layoutParams.width = metrics.widthPixels / 5 * 4
            dialog.window?.attributes = layoutParams

            dialog.findViewById<TextView>(R.id.numberPickerApplyButton).setOnClickListener {
                val value = delayOptions.keys.elementAt(picker.value)
                settings.autoRemoveTime = value
                autoRemoveLabel = value.replace("-", "After ")
                updateSaveButtonVisibility()
                dialog.dismiss()
                applyAutoRemoveSelection()
            }
            dialog.findViewById<TextView>(R.id.numberPickerCancelButton).setOnClickListener {
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    /**
     * Maps a picker key to epoch milliseconds for now plus the offset, returned as a String.
     * Minute and hour steps add fixed spans, DAY_OF_YEAR adds calendar days and MONTH adds
     * calendar months, all in UTC. Any key without a branch returns "0". The "-36 hours" branch
     * adds 129,600,000 ms to the current time; that product fits in an Int before being added to
     * the Long.
     */
    fun computeAutoCloseTimestamp(): String {
        val result = when (settings.autoCloseTime) {
            "-5 minutes" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.MINUTE, 5) }.timeInMillis.toString()
            "-15 minutes" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.MINUTE, 15) }.timeInMillis.toString()
            "-30 minutes" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.MINUTE, 30) }.timeInMillis.toString()
            "-45 minutes" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.MINUTE, 45) }.timeInMillis.toString()
            "-1 hour" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 1) }.timeInMillis.toString()
            "-2 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 2) }.timeInMillis.toString()
            "-3 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 3) }.timeInMillis.toString()
            "-4 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 4) }.timeInMillis.toString()
            "-5 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 5) }.timeInMillis.toString()
            "-6 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 6) }.timeInMillis.toString()
            "-8 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 8) }.timeInMillis.toString()
            "-10 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 10) }.timeInMillis.toString()
            "-12 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 12) }.timeInMillis.toString()
            "-15 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 15) }.timeInMillis.toString()
            "-18 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 18) }.timeInMillis.toString()
            "-20 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 20) }.timeInMillis.toString()
            "-1 day" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis.toString()
            "-36 hours" -> (System.currentTimeMillis() + 1000 * 60 * 60 * 36).toString()
            "-2 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 2) }.timeInMillis.toString()
            "-3 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 3) }.timeInMillis.toString()
            "-4 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 4) }.timeInMillis.toString()
            "-5 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 5) }.timeInMillis.toString()
            "-6 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 6) }.timeInMillis.toString()
            "-7 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 7) }.timeInMillis.toString()
            "-8 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 8) }.timeInMillis.toString()
            "-9 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 9) }.timeInMillis.toString()
            "-10 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 10) }.timeInMillis.toString()
            "-11 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 11) }.timeInMillis.toString()
            "-12 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 12) }.timeInMillis.toString()
            "-13 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 13) }.timeInMillis.toString()
            "-14 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 14) }.timeInMillis.toString()
            "-21 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 21) }.timeInMillis.toString()
            "-28 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 28) }.timeInMillis.toString()
            "-1 month" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.MONTH, 1) }.timeInMillis.toString()
            "-2 months" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.MONTH, 2) }.timeInMillis.toString()
            "-3 months" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.MONTH, 3) }.timeInMillis.toString()
            "-4 months" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.MONTH, 4) }.timeInMillis.toString()
            "-5 months" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.MONTH, 5) }.timeInMillis.toString()
            "-6 months" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.MONTH, 6) }.timeInMillis.toString()

            else -> "0"
        }
        // The value is in milliseconds. The caller divides it by 1000 before storing it.
        return result
    }

    /**
     * Same table as computeAutoCloseTimestamp but keyed on autoRemoveTime. Changing an offset in
     * one table and not the other makes the two schedules differ.
     */
    fun computeAutoRemoveTimestamp(): String {
        val result = when (settings.autoRemoveTime) {
            "-5 minutes" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.MINUTE, 5) }.timeInMillis.toString()
            "-15 minutes" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.MINUTE, 15) }.timeInMillis.toString()
            "-30 minutes" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.MINUTE, 30) }.timeInMillis.toString()
            "-45 minutes" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.MINUTE, 45) }.timeInMillis.toString()
            "-1 hour" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 1) }.timeInMillis.toString()
            "-2 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 2) }.timeInMillis.toString()
            "-3 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 3) }.timeInMillis.toString()
            "-4 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 4) }.timeInMillis.toString()
            "-5 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 5) }.timeInMillis.toString()
            "-6 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 6) }.timeInMillis.toString()
            "-8 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 8) }.timeInMillis.toString()
            "-10 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 10) }.timeInMillis.toString()
            "-12 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 12) }.timeInMillis.toString()
            "-15 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 15) }.timeInMillis.toString()
            "-18 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 18) }.timeInMillis.toString()
            "-20 hours" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, 20) }.timeInMillis.toString()
            "-1 day" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis.toString()
            "-36 hours" -> (System.currentTimeMillis() + 1000 * 60 * 60 * 36).toString()
            "-2 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 2) }.timeInMillis.toString()
            "-3 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 3) }.timeInMillis.toString()
            "-4 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 4) }.timeInMillis.toString()
            "-5 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 5) }.timeInMillis.toString()
            "-6 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 6) }.timeInMillis.toString()
            "-7 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 7) }.timeInMillis.toString()
            "-8 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 8) }.timeInMillis.toString()
            "-9 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 9) }.timeInMillis.toString()
            "-10 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 10) }.timeInMillis.toString()
            "-11 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 11) }.timeInMillis.toString()
            "-12 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 12) }.timeInMillis.toString()
            "-13 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 13) }.timeInMillis.toString()
            "-14 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 14) }.timeInMillis.toString()
            "-21 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 21) }.timeInMillis.toString()
            "-28 days" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, 28) }.timeInMillis.toString()
            "-1 month" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.MONTH, 1) }.timeInMillis.toString()
            "-2 months" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.MONTH, 2) }.timeInMillis.toString()
            "-3 months" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.MONTH, 3) }.timeInMillis.toString()
            "-4 months" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.MONTH, 4) }.timeInMillis.toString()
            "-5 months" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.MONTH, 5) }.timeInMillis.toString()
            "-6 months" -> Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.MONTH, 6) }.timeInMillis.toString()

            else -> "0"
        }
        return result
    }

    /**
     * Must run once per picker choice, while autoCloseTime still holds a key. For example, "-2
     * hours" gives now plus 7,200,000 ms, which is then stored as seconds. Running it again on
     * stored seconds hits the "0" branch of the compute function and resets the time to "0".
     */
    fun applyAutoCloseSelection() {
        if (isAdded) {
            if (settings.autoCloseTime != 0.toString() && settings.autoCloseTime != "") {
                val timeMs = computeAutoCloseTimestamp().toLong()
                val date = Date(timeMs)
                settings.autoCloseTime = (timeMs / 1000).toString()
                autoCloseTimeText.text = RelativeTime.formatDate(date)
                // Picking a time does not switch auto-close on. The switch is set from
                // autoCloseEnabled, and its listener fires only if that changes its state.
                autoCloseSwitch.isChecked = settings.autoCloseEnabled
                // Shows the label derived from the chosen key, such as "After 2 hours".
                autoCloseText.text = autoCloseLabel
            } else {
                autoCloseTimeText.text = ""
                autoCloseText.text = ""
            }
        }
        if (autoCloseSwitch.isChecked) {
            expandAutoCloseSection()
        } else {
            collapseAutoCloseSection()
        }
        updateSaveButtonVisibility()
    }

    /**
     * Same conversion for auto-remove: the key in autoRemoveTime becomes Unix seconds, and the
     * label and date are shown from it.
     */
    fun applyAutoRemoveSelection() {
        if (isAdded) {
            if (settings.autoRemoveTime != 0.toString() && settings.autoRemoveTime != "") {
                val timeMs = computeAutoRemoveTimestamp().toLong()
                val date = Date(timeMs)
                settings.autoRemoveTime = (timeMs / 1000).toString()
                autoRemoveTimeText.text = RelativeTime.formatDate(date)
                autoRemoveSwitch.isChecked = settings.autoRemoveEnabled
                // Uses autoRemoveLabel, which the picker set just before this call.
                autoRemoveText.text = autoRemoveLabel
            } else {
                autoRemoveTimeText.text = ""
                autoRemoveText.text = ""
            }
        }
        // The section follows the switch, which picking a time does not change by itself.
        if (autoRemoveSwitch.isChecked) {
            expandAutoRemoveSection()
        } else {
            collapseAutoRemoveSection()
        }
        updateSaveButtonVisibility()
    }
}
