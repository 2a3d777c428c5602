/*
 * Builds full-screen Android dialogs that walk the user through onboarding screens, and chains
 * them so that each screen leads to the next. Each flow creates all of its dialogs up front,
 * inflates a layout into each one, and sizes the window. It then wires the buttons: "next"
 * dismisses the current dialog and shows the following one, while "skip" logs an analytics event
 * and dismisses without showing anything else. The dialogs live in mutable nullable fields of the
 * shared companion instance, so each call of a flow replaces the references from any earlier call.
 * Two flows are guarded by boolean flags in a private SharedPreferences file. The hopper-created
 * bottom sheet can hand off into the dashboard sequence.
 */
package tutorial

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics.AnalyticsTracker
import com.mellavel.R
import com.mellavel.screens.create_hopper.hopper_name.CreateHopperHopperNameActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

/**
 * Keeps every dialog in a field rather than a local, so click listeners registered during one call
 * can still dismiss the current dialog and show a sibling one after that call has returned.
 */
class TutorialManager {

    /**
     * First screen of the first-hopper flow; tapping its top view moves the user on to
     * createFirstHopperDialog.
     */
    var configureFirstHopperDialog: Dialog? = null
    var createFirstHopperDialog: Dialog? = null

    /**
     * Has no preferences guard, so every call rebuilds both dialogs and shows the first one again.
     * It logs the screen and tutorial_started before building anything.
     */
    fun showFirstHopperTutorial(context: Context) {
        val tracker = AnalyticsTracker.instance
        tracker.trackScreen("CreateFirstHopperTutorialScreen")
        tracker.logEvent("tutorial_started", null)

        configureFirstHopperDialog = Dialog(
            context,
            R.style.StatusBarTheme
        )

        createFirstHopperDialog = Dialog(
            context,
            R.style.StatusBarTheme
        )

        // Layouts must be set before the findViewById lookups below; without them the lookups find
        // nothing and the setOnClickListener calls throw.
        configureFirstHopperDialog!!.setContentView(R.layout.fragment_create_hopper_configure_your_first_hopper_tutorial)
        createFirstHopperDialog!!.setContentView(R.layout.fragment_create_hopper_create_first_hopper_tutorial)

        val configureFirstHopperDialogWindow = configureFirstHopperDialog!!.window
        // Non-cancelable, so back presses and outside touches cannot close these dialogs; the tap
        // handlers below are the only way forward.
        configureFirstHopperDialog!!.setCancelable(false)
        val createFirstHopperDialogWindow = createFirstHopperDialog!!.window
        createFirstHopperDialog!!.setCancelable(false)

        // The window can be null, hence the safe call; MATCH_PARENT on both axes makes the dialog
        // cover the whole screen.
        configureFirstHopperDialogWindow?.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        createFirstHopperDialogWindow?.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        // A tap anywhere on the top view dismisses the first dialog, records the next screen and
        // shows the second dialog, which has been fully built but held back until now.
        configureFirstHopperDialog!!.findViewById<ConstraintLayout>(R.id.createHopperConfigureTutorialTopView)
            .setOnClickListener {
                configureFirstHopperDialog!!.dismiss()
                val tracker = AnalyticsTracker.instance
                tracker.trackScreen("CreateFirstTelneRioScreen")
                createFirstHopperDialog!!.show()
            }

        // This is the only exit from the second dialog, because it is non-cancelable and has no
        // other listener.
        createFirstHopperDialog!!.findViewById<ConstraintLayout>(R.id.tutorialCreateFirstHopperButton).setOnClickListener {
            createFirstHopperDialog!!.dismiss()
            val tracker = AnalyticsTracker.instance
            tracker.logEvent("create_new_hopper_after_tutorial_selected", null)
            val intent = Intent(context, CreateHopperHopperNameActivity::class.java)
            // REORDER_TO_FRONT brings an existing instance of the name activity forward instead of
            // stacking a new one on top of it.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            context.startActivity(intent)
        }

        // Only the configure dialog is shown here; the create dialog appears only through the tap
        // handler above.
        configureFirstHopperDialog!!.show()
    }

    /**
     * These fields are assigned only by showDashboardTutorials and stay null until that method
     * gets past its preferences flag.
     */
    var menuDialog: Dialog? = null
    var outputDialog: Dialog? = null
    var positionsTutorialDialog: Dialog? = null
    var positionsEditDialog: Dialog? = null
    var synchronizeDialog: Dialog? = null
    var statisticsDialog: Dialog? = null
    var balanceDialog: Dialog? = null
    var wholeDashboardDialog: Dialog? = null
    var tradeDialog: Dialog? = null
    var marketplaceDialog: Dialog? = null
    var moreDialog: Dialog? = null
    var openPositionsDialog: Dialog? = null

    /**
     * Resizes the bitmap so that its longer side equals size while keeping the aspect ratio, with
     * filtering on. For example, 400x200 with size 100 gives ratio 2.0, which takes the first
     * branch: width becomes 100 and height becomes 100 / 2.0 = 50. A 200x400 image gives ratio
     * 0.5, so height becomes 100 and width 50. A square image has ratio 1, takes the else branch
     * and becomes size by size. toInt truncates, so 333 / 2.0 gives 166.
     */
    fun scaleBitmap(image: Bitmap,size: Int): Bitmap {
        var imageWidth = image.width

        var imageHeight = image.height

        var ratio = imageWidth.toFloat() / imageHeight.toFloat()

        if (ratio > 1) {
            imageWidth = size
            imageHeight = (imageWidth / ratio).toInt()
        } else {
            imageHeight = size
            imageWidth = (imageHeight * ratio).toInt()
        }
        return Bitmap.createScaledBitmap(image, imageWidth, imageHeight, true)
    }

    /**
     * Runs at most once while the stored flag stays true. The "next" listeners chain the screens
     * in this order: positions, edit, synchronize, statistics, balance, whole dashboard, open
     * positions, trade, marketplace, more. Every "skip" ends the chain at the current screen.
     */
    fun showDashboardTutorials(context: Context) {
        val prefs = context.getSharedPreferences("PelmelixAndroidAppPrefs", Context.MODE_PRIVATE)

        if(prefs.getBoolean("dashboardTutorailsShown", false)) {
            return
        }
        // The flag is written before any dialog is built, so a sequence the user abandons partway
        // is never offered again. apply() persists it asynchronously, but the in-memory value
        // updates at once, so an immediate second call still returns early.
        prefs.edit().putBoolean("dashboardTutorailsShown", true).apply()

        positionsTutorialDialog = Dialog(
            context,
            R.style.StatusBarTheme
        )

        positionsEditDialog = Dialog(
            context,
            R.style.StatusBarTheme
        )

        synchronizeDialog = Dialog(
            context,
            R.style.StatusBarTheme
        )

        statisticsDialog = Dialog(
            context,
            R.style.StatusBarTheme
        )

        balanceDialog = Dialog(
            context,
            R.style.StatusBarTheme
        )

        wholeDashboardDialog = Dialog(
            context,
            R.style.StatusBarTheme
        )

        menuDialog = Dialog(
            context,
            R.style.StatusBarTheme
        )

        outputDialog = Dialog(
            context,
            R.style.StatusBarTheme
        )

        tradeDialog = Dialog(
            context,
            R.style.StatusBarTheme
        )

        marketplaceDialog = Dialog(
            context,
            R.style.StatusBarTheme
        )

        moreDialog = Dialog(
            context,
            R.style.StatusBarTheme
        )

        openPositionsDialog = Dialog(
            context,
            R.style.StatusBarTheme
        )

        // All content views are set before any findViewById call below, for the same reason as in
        // the first-hopper flow.
        positionsTutorialDialog!!.setContentView(R.layout.tutorial_navigation_positions_fragment)
        positionsEditDialog!!.setContentView(R.layout.tutorial_positions_edit_dialog_fragment)
        synchronizeDialog!!.setContentView(R.layout.tutorial_synchronize_dialog_fragment)
        statisticsDialog!!.setContentView(R.layout.tutorial_statistics_dialog_fragment)
        balanceDialog!!.setContentView(R.layout.tutorial_positions_balance_dialog)
        wholeDashboardDialog!!.setContentView(R.layout.tutorial_positions_whole_dashboard_dialog_fragment)
        menuDialog!!.setContentView(R.layout.tutorial_positions_menu_dialog_fragment)
        outputDialog!!.setContentView(R.layout.tutorial_positions_output_dialog_fragment)
        tradeDialog!!.setContentView(R.layout.tutorial_navigation_trade_dialog_fragment)
        marketplaceDialog!!.setContentView(R.layout.tutorial_marketplace_dialog_fragment)
        moreDialog!!.setContentView(R.layout.tutorial_more_dialog_fragment)
        openPositionsDialog!!.setContentView(R.layout.tutorial_open_positions_dialog_fragment)

        val positionsTutorialDialogWindowWindow = positionsTutorialDialog!!.window
        val positionsEditDialogWindow = positionsEditDialog!!.window
        val synchronizeDialogWindow = synchronizeDialog!!.window
        val statisticsDialogWindow = statisticsDialog!!.window
        val balanceDialogWindow = balanceDialog!!.window
        val wholeDashboardDialogWindow = wholeDashboardDialog!!.window
        val menuDialogWindow = menuDialog!!.window
        val outputDialogWindow = outputDialog!!.window
        val tradeDialogWindow = tradeDialog!!.window
        val marketplaceDialogWindow = marketplaceDialog!!.window
        val moreDialogWindow = moreDialog!!.window
        val openPositionsDialogWindow = openPositionsDialog!!.window

        var displayMetrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // heightPixels is measured in raw pixels, not dp, so the 2100 cut-off below depends on
        // screen density as well as on physical size.
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels

        Log.i("testingHeight", height.toString())
        Log.i("testingWidth", width.toString())

        // Hide the statistics image on short screens
        if(height < 2100) {
            statisticsDialog!!.findViewById<ImageView>(R.id.imageView140).visibility = View.GONE
        } else {
            // The visibility is set explicitly in both branches, so the result does not depend on
            // what the layout declares for this image.
            statisticsDialog!!.findViewById<ImageView>(R.id.imageView140).visibility = View.VISIBLE
        }


        // Replaces each window's themed background with a transparent one, so only what the layout
        // itself draws is visible.
        positionsTutorialDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        positionsEditDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        synchronizeDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        statisticsDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        balanceDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        wholeDashboardDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        menuDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        outputDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        tradeDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        marketplaceDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        moreDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        openPositionsDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Windows are sized after setContentView, and each one is stretched to fill the screen.
        positionsTutorialDialogWindowWindow?.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        positionsEditDialogWindow?.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        synchronizeDialogWindow?.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        statisticsDialogWindow?.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        balanceDialogWindow?.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        wholeDashboardDialogWindow?.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        menuDialogWindow?.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        outputDialogWindow?.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        tradeDialogWindow?.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        marketplaceDialogWindow?.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        moreDialogWindow?.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        openPositionsDialogWindow?.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        //positions tutorial

        positionsTutorialDialog!!.findViewById<MaterialCardView>(R.id.positionsTutorialSkipAllButton).setOnClickListener {
            // Each skip handler logs skip_all_selected_education with a per-screen ScreenName and
            // then dismisses only its own dialog. No later dialog is shown, and because the flag
            // is already stored the sequence does not return.
            val tracker = AnalyticsTracker.instance
            tracker.logEvent("skip_all_selected_education", mapOf("ScreenName" to "DashboardEducation"))
            positionsTutorialDialog!!.dismiss() }

        // Each "next" handler dismisses its own dialog before showing the following one, so only
        // one tutorial dialog is on screen at a time.
        positionsTutorialDialog!!.findViewById<MaterialButton>(R.id.positionsTutorialNextButton).setOnClickListener {
            positionsTutorialDialog!!.dismiss()
            positionsEditDialog!!.show() }

        positionsEditDialog!!.findViewById<MaterialCardView>(R.id.editTutorialSkipButton).setOnClickListener {
            val tracker = AnalyticsTracker.instance
            tracker.logEvent("skip_all_selected_education", mapOf("ScreenName" to "ConfigEducation"))
            positionsEditDialog!!.dismiss() }

        positionsEditDialog!!.findViewById<Button>(R.id.edittutorialNextButton).setOnClickListener {
            positionsEditDialog!!.dismiss()
            synchronizeDialog!!.show() }

        synchronizeDialog!!.findViewById<MaterialCardView>(R.id.synchronizeTutorialSkipButton).setOnClickListener {
            val tracker = AnalyticsTracker.instance
            tracker.logEvent("skip_all_selected_education", mapOf("ScreenName" to "SyncronizeEducation"))
            synchronizeDialog!!.dismiss() }

        synchronizeDialog!!.findViewById<Button>(R.id.synchronizetutorialNextButton).setOnClickListener {
            synchronizeDialog!!.dismiss()
            statisticsDialog!!.show() }

        statisticsDialog!!.findViewById<MaterialCardView>(R.id.statsTutorialSkipButton).setOnClickListener {
            val tracker = AnalyticsTracker.instance
            tracker.logEvent("skip_all_selected_education", mapOf("ScreenName" to "StatisticsEducation"))
            statisticsDialog!!.dismiss() }

        statisticsDialog!!.findViewById<Button>(R.id.statsTutorialNextButton).setOnClickListener {
            statisticsDialog!!.dismiss()
            balanceDialog!!.show() }

        balanceDialog!!.findViewById<MaterialCardView>(R.id.balanceTutorialSkipButton).setOnClickListener {
            val tracker = AnalyticsTracker.instance
            tracker.logEvent("skip_all_selected_education", mapOf("ScreenName" to "AddBalanceEducation"))
            balanceDialog!!.dismiss() }

        balanceDialog!!.findViewById<Button>(R.id.balanceTutorialNextButton).setOnClickListener {
            balanceDialog!!.dismiss()
            wholeDashboardDialog!!.show() }

        wholeDashboardDialog!!.findViewById<MaterialCardView>(R.id.positionsWholeDashboardTutorialSkipButton).setOnClickListener {
            val tracker = AnalyticsTracker.instance
            tracker.logEvent("skip_all_selected_education", mapOf("ScreenName" to "OpenPositionsEducation"))
            wholeDashboardDialog!!.dismiss() }

        wholeDashboardDialog!!.findViewById<Button>(R.id.positionsWholeDashboardTutorialNextButton).setOnClickListener {
            // The step order is set only by these listeners, not by the order of the fields or of
            // their creation: the whole-dashboard step leads to open positions, and only then to
            // trade.
            wholeDashboardDialog!!.dismiss()
            openPositionsDialog!!.show() }

        openPositionsDialog!!.findViewById<MaterialCardView>(R.id.openPositionssTutorialSkipButton).setOnClickListener {
            val tracker = AnalyticsTracker.instance
            tracker.logEvent("skip_all_selected_education", mapOf("ScreenName" to "OpenPositionsEducation"))
            openPositionsDialog!!.dismiss() }

        openPositionsDialog!!.findViewById<Button>(R.id.openPositionssTutorialNextButton).setOnClickListener {
            openPositionsDialog!!.dismiss()
            tradeDialog!!.show() }

        tradeDialog!!.findViewById<MaterialCardView>(R.id.tradeTutorialSkipAllButton).setOnClickListener {
            val tracker = AnalyticsTracker.instance
            tracker.logEvent("skip_all_selected_education", mapOf("ScreenName" to "TradeEducation"))
            tradeDialog!!.dismiss() }

        tradeDialog!!.findViewById<Button>(R.id.tradeTutorialNextButton).setOnClickListener {
            tradeDialog!!.dismiss()
            marketplaceDialog!!.show() }

        marketplaceDialog!!.findViewById<MaterialCardView>(R.id.marketplaceTutorialSkipAllButton).setOnClickListener {
            val tracker = AnalyticsTracker.instance
            tracker.logEvent("skip_all_selected_education", mapOf("ScreenName" to "MarketplaceEducation"))
            marketplaceDialog!!.dismiss() }

        marketplaceDialog!!.findViewById<Button>(R.id.marketplaceTutorialNextButton).setOnClickListener {
            marketplaceDialog!!.dismiss()
            moreDialog!!.show()
        }

        // On the last screen, skipping logs both the skip event and education_completed, so
        // completion is recorded whichever button the user presses.
        moreDialog!!.findViewById<MaterialCardView>(R.id.moreTutorialSkipAllButton).setOnClickListener {
            val tracker = AnalyticsTracker.instance
            tracker.logEvent("skip_all_selected_education", mapOf("ScreenName" to "MoreEducation"))
            tracker.logEvent("education_completed", null)
            moreDialog!!.dismiss() }

        // The final "next" shows nothing further; dismissing moreDialog ends the dashboard
        // sequence.
        moreDialog!!.findViewById<Button>(R.id.moreTutorialNextButton).setOnClickListener {
                val tracker = AnalyticsTracker.instance
                tracker.logEvent("education_completed", null)
            moreDialog!!.dismiss() }


        // education_started is logged only after every dialog has been built and wired, just
        // before the first screen appears.
        val tracker = AnalyticsTracker.instance
        tracker.logEvent("education_started", null)
        positionsTutorialDialog!!.show()
    }

    companion object {
        /**
         * A single shared, reassignable instance. Callers going through it share the same dialog
         * fields, so starting a flow again replaces the dialogs of the earlier run.
         */
        var instance = TutorialManager()
    }

    /**
     * Guarded by its own flag, which is separate from the dashboard flag. It logs
     * tutorial_completed and shows a bottom sheet offering the dashboard tour.
     */
    fun showHopperCreatedTour(context: Context) {
        val prefs = context.getSharedPreferences("PelmelixAndroidAppPrefs", Context.MODE_PRIVATE)

        if(prefs.getBoolean("successfullyCreatedHopperShown", false)) {
           return
        }
        prefs.edit().putBoolean("successfullyCreatedHopperShown", true).apply()
        val tracker = AnalyticsTracker.instance
        tracker.logEvent("tutorial_completed", null)
        startTourDialog = BottomSheetDialog(
            context
        )

        startTourDialog!!.setContentView(R.layout.fragment_hopper_tutorial_start_tour)

        val startTourDialogWindow = startTourDialog!!.window
        startTourDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // findViewById on BottomSheetDialog returns a nullable view here, hence the !! before
        // setOnClickListener.
        startTourDialog!!.findViewById<ConstraintLayout>(R.id.createHopperStartTourSkipButton)!!.setOnClickListener {
            startTourDialog!!.dismiss()
        }

        startTourDialog!!.findViewById<CardView>(R.id.createHopperStartTourButton)!!.setOnClickListener {
            startTourDialog!!.dismiss()
            // showDashboardTutorials applies its own flag check. If the dashboard sequence was
            // already shown, this tap only dismisses the bottom sheet.
            showDashboardTutorials(context)


        }

        startTourDialog!!.show()
    }

    /**
     * Declared after the method that assigns it; Kotlin members may appear in any order within a
     * class.
     */
    var startTourDialog: BottomSheetDialog? = null

}
