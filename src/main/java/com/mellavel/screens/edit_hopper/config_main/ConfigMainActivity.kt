/*
 * Serves as the hub screen for editing the currently selected hopper, with buttons that open the
 * base, signal, template and health checklist screens. Each time the screen starts, it fetches the
 * hopper's config, subscription and exchange list on IO coroutines into the shared
 * HopperConfigStore, and a CallbackGate hides the loader after all three callbacks run. Deleting
 * asks for confirmation, calls PelmelixHopper.deleteHopper and, on success, reloads the hopper
 * list. The reload picks a new current hopper in HopperSession and restarts the app at the tab bar
 * screen in a fresh task.
 */
package com.mellavel.screens.edit_hopper.config_main

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import alert.AlertDialogManager
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.auth.LoaderManager
import config.HopperConfigStore
import dialog.DialogType
import app.progress.CallbackGate
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.BaseConfigScreen
import com.mellavel.screens.edit_hopper.healthchecklist.HealthChecklistScreen
import com.mellavel.screens.edit_hopper.signal_config.signal_config_main.SignalConfigMainActivity
import com.mellavel.screens.edit_hopper.template_config.template_config_main.TemplateConfigMainActivity
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.Hopper.Enums.HopperBotType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixExchange
import unnamed.PelmelixHopper

class ConfigMainActivity : BaseActivity() {

    /**
     * Must run after setContentView in onCreate, since findViewById searches the inflated layout
     * and a missing view would fail when assigned to these non-null locals.
     */
    fun bindClickListeners() {
        val baseConfigButton = findViewById<ConstraintLayout>(R.id.baseconfigButton)
        val signalsButton = findViewById<ConstraintLayout>(R.id.signalsButton)
        val loadTemplateButton = findViewById<ConstraintLayout>(R.id.loadTemplateButton)
        val backButton = findViewById<ConstraintLayout>(R.id.configMainBackButton)
        val deleteButton = findViewById<ConstraintLayout>(R.id.deleteHopperButton)

        baseConfigButton.setOnClickListener { openBaseConfig() }
        signalsButton.setOnClickListener { openSignalConfig() }
        loadTemplateButton.setOnClickListener { openTemplateConfig() }
        backButton.setOnClickListener { goBack() }
        deleteButton.setOnClickListener { onDeleteHopperClicked() }
        findViewById<ConstraintLayout>(R.id.belmenixButton).setOnClickListener { startActivity(Intent(this, HealthChecklistScreen::class.java)) }
    }

    /**
     * The "Yes" handler shows the loader, starts the delete request and closes the dialog without
     * waiting for the result; the dialog is not cancelable, so one of its two buttons must be
     * pressed.
     */
    fun showDeleteConfirmationDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(this.getString(R.string.are_you_sure_delete)).setCancelable(false)
            .setPositiveButton(this.getString(R.string.yes)) {
            dialog, id ->
            LoaderManager.getInstance().showLoader(this)
            CoroutineScope(Dispatchers.IO).launch {
                PelmelixHopper.deleteHopper(
                    HopperSession.sessionHolder.instance.hopper?.id
                        ?: ""
                ) { p, err ->

                    LoaderManager.getInstance().dismissLoader()

                    if(err != null){
                        System.out.print(err)
                        FirebaseCrashlytics.getInstance().log(err.errMessage ?: "")
                        AlertDialogManager.getInstance().show(
                            DialogType.ERROR,
                            this@ConfigMainActivity,
                            err.errMessage ?: "",
                            this@ConfigMainActivity.getString(R.string.close),
                            this@ConfigMainActivity.getString(R.string.close)
                        ) {}
                    } else {
                        // Success switches to the main dispatcher because reloadHoppers shows a
                        // loader and starts activities.
                        CoroutineScope(Dispatchers.Main).launch {
                            reloadHoppers()
                        }
                    }

                }
            }
            // Runs right after the coroutine is launched, not after the request finishes.
            dialog.dismiss()
        }
            .setNegativeButton("No") { dialog, id ->
                dialog.dismiss()
            }

        builder.create().show()
    }

    fun onDeleteHopperClicked() {
        showDeleteConfirmationDialog()
    }

    /**
     * Called from onStart, so the three requests run again each time the screen becomes visible,
     * including on return from the sub-screens it opens.
     */
    fun loadEditData(){

        val callbackHelper          = CallbackGate()
        LoaderManager.getInstance().showLoader(this@ConfigMainActivity)

        // Each acquire runs on the calling thread before its launch and pairs with exactly one
        // release in that request's callback, on the error path and the success path alike.
        callbackHelper.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.getConfig(HopperSession.sessionHolder.instance.hopper?.id ?: ""){ config, err ->
                if(err != null){
                    System.out.print(err)
                    FirebaseCrashlytics.getInstance().log("Get Config Edit Hopper " + err.errMessage)
                } else {
                    // On error the store field is not touched, so any value from an earlier load
                    // stays in place.
                    HopperConfigStore.instance.config = config
                }
                callbackHelper.release()
            }
        }

        callbackHelper.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.getSubscription(HopperSession.sessionHolder.instance.hopper?.id ?: ""){ subscription, err ->
                if(err != null){
                    System.out.print(err)
                    FirebaseCrashlytics.getInstance().log("Get Subscription Edit Hopper " + err.errMessage)
                } else {
                    HopperConfigStore.instance.subscription = subscription
                }
                callbackHelper.release()
            }
        }

        callbackHelper.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixExchange.getExchanges{ exchanges, err ->
                if(err != null){
                    System.out.print(err)
                    FirebaseCrashlytics.getInstance().log("Get Exchange Edit Hopper " + err.errMessage)
                } else {
                    // A null exchange list with no error is stored as an empty mutable list rather
                    // than null.
                    HopperConfigStore.instance.exchanges = (exchanges ?: emptyList()).toMutableList()
                }
                callbackHelper.release()
            }
        }
        // Hide the loader once all three requests have completed
        callbackHelper.schedule {
            // The gate's callback may run on a background thread, so dismissing the loader is
            // posted to the main dispatcher.
            CoroutineScope(Dispatchers.Main).launch {
                LoaderManager.getInstance().dismissLoader()
            }
        }
    }

    /**
     * Fetches all hoppers with no filters, updates the session's full list, filtered cache and
     * current hopper, then navigates to the tab bar screen.
     */
    fun reloadHoppers(){

        LoaderManager.getInstance().showLoader(this)

        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.getAllHoppers(null, null, null) { hoppers, err ->
                CoroutineScope(Dispatchers.Main).launch {

                    LoaderManager.getInstance().dismissLoader()

                    if (err != null) {

                        println(err)

                        FirebaseCrashlytics.getInstance().log(err.errMessage ?: "")

                        AlertDialogManager.getInstance().show(
                            DialogType.ERROR,
                            this@ConfigMainActivity,
                            err.errMessage ?: "",
                            this@ConfigMainActivity.getString(R.string.close),
                            this@ConfigMainActivity.getString(R.string.close)
                        ) { openMainTabs() }

                    } else {
                        // A null or empty result leaves the session untouched, but openMainTabs
                        // below still runs.
                        if (hoppers != null && hoppers!!.count() > 0) {

                            // Market maker hoppers and incomplete entries are not selectable
                            val comHopper = hoppers!!.filter {
                                // Example: for [A market maker, B with null name, C complete] only
                                // C remains, so hopperCache is [C].
                                it.name != null &&
                                        it.exchange != null &&
                                        it.botType != HopperBotType.MARKET_MAKER_HOPPER
                            }

                            // The full list is kept unfiltered alongside the filtered cache, each
                            // copied into a new ArrayList.
                            HopperSession.sessionHolder.instance.hoppers =
                                ArrayList(hoppers!!)

                            HopperSession.sessionHolder.instance.hopperCache =
                                ArrayList(comHopper)

                            // With the example above the current hopper becomes C; if every entry
                            // was filtered out, for instance [A] alone, it falls back to
                            // hoppers[0], which is A.
                            if ((HopperSession.sessionHolder.instance.hopperCache?.count() ?: 0) > 0) {
                                HopperSession.sessionHolder.instance.hopper =
                                    HopperSession.sessionHolder.instance.hopperCache!![0]
                            } else {
                                HopperSession.sessionHolder.instance.hopper =
                                    HopperSession.sessionHolder.instance.hoppers!![0]
                            }
                        }
                        // Reached on success only; on error the dialog's button replaces the task.
                        openMainTabs()
                    }
                }
            }
        }
    }

    fun openTemplateConfig(){
        AnalyticsTracker.getInstance().logEvent("load_template_selected_config_main", null)
        val intentFetchData = Intent(this, TemplateConfigMainActivity::class.java)
        intentFetchData.putExtra("marketplaceAllItemsType", "template")
        // REORDER_TO_FRONT brings an existing instance of the target activity to the front instead
        // of stacking a duplicate; the extra marks the marketplace list as showing templates.
        intentFetchData.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intentFetchData)
    }

    fun openBaseConfig(){
        AnalyticsTracker.getInstance().logEvent("base_config_selected_config_main", null)
        val intentFetchData = Intent(this, BaseConfigScreen::class.java)
        intentFetchData.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intentFetchData)
    }

    fun openSignalConfig(){
        AnalyticsTracker.getInstance().logEvent("signal_config_selected_config_main", null)
        val intentFetchData = Intent(this, SignalConfigMainActivity::class.java)
        intentFetchData.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intentFetchData)
    }

    fun openMainTabs(){
        val intentFetchData2 = Intent(this, TabBarMainActivity::class.java)
        // NEW_TASK with CLEAR_TASK removes every activity in the current task, this screen
        // included, so the tab bar screen becomes the root.
        intentFetchData2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intentFetchData2)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.config_main_activity_layout)
        bindClickListeners()

        AnalyticsTracker.getInstance().trackScreen("ConfigMainScreen")
    }

    fun goBack(){
        // Uses the inherited back handling, so the on-screen back button behaves like the system
        // back action.
        super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        // Running the load here instead of in onCreate refreshes HopperConfigStore after a
        // sub-screen changes the hopper.
        loadEditData()
    }
}

/**
 * Lets other code refer to this screen by the name HopperConfigScreen.
 */
typealias HopperConfigScreen = ConfigMainActivity
