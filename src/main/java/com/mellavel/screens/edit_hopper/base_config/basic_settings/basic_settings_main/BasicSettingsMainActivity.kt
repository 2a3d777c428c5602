/*
 * Shows a hopper's basic settings: its name, its subscription plan and three switches for the
 * hopper itself, buying and selling. It saves only the switches that changed, and only once the
 * user presses save. Each switch has a working field, which its listener writes, and a saved
 * field, which is the baseline last taken from the server. onCreate fills the working fields from
 * the session and config store. Each onStart fetches config and subscription, then refreshes the
 * views and resets the baseline. saveChanges sends one enable or disable call per switch whose
 * working value differs from its baseline, and then moves the baseline according to the results.
 */
package com.mellavel.screens.edit_hopper.base_config.basic_settings.basic_settings_main

import alert.AlertDialogManager
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.auth.LoaderManager
import dialog.DialogType
import config.HopperConfigStore
import app.progress.CallbackGate

import android.content.Intent
import android.os.Bundle
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.firebase.crashlytics.FirebaseCrashlytics

import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.basic_settings.hopper_name.PositionsEditHopperName
import com.mellavel.screens.edit_hopper.base_config.basic_settings.subscription.main.EditHopperSubscriptionDetailsScreen
import com.mellavel.screens.edit_hopper.base_config.basic_settings.subscription.select_package.EditHopperChoosePackageScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import unnamed.PelmelixHopper

class BasicSettingsMainActivity : BaseActivity() {

    /**
     * Working switch states, written by the switch listeners and by loadToggleStates; saveChanges
     * reads them to pick enable or disable.
     */
    private var hopperEnabled = false
    private var buyingEnabled = false
    private var sellingEnabled = false

    /**
     * Baseline states, set only from loadHopperData's refresh and from saveChanges; until the
     * first refresh finishes they are all false, so a save compares against false.
     */
    private var savedHopperEnabled = false
    private var savedBuyingEnabled = false
    private var savedSellingEnabled = false


    private fun loadToggleStates() {
        // A missing hopper or any enabled value other than 1 counts as disabled.
        hopperEnabled = HopperSession.accessor.current().getHopper()?.enabled == 1
        // The stop flags are numeric strings where "0" means not stopped, so a missing config
        // reads as enabled; for example stop_buying "1" gives buyingEnabled false.
        buyingEnabled = (HopperConfigStore.getStore().getConfig()?.stop_buying ?: "0").toInt() == 0
        sellingEnabled = (HopperConfigStore.getStore().getConfig()?.stop_selling ?: "0").toInt() == 0
    }

    /**
     * Fetches config and subscription as two parallel requests, then refreshes the screen on the
     * main thread once both have answered.
     */
    fun loadHopperData(){
        val callback = CallbackGate()
        LoaderManager.getInstance().showLoader(this)
        // Each acquire is paired with a release in its fetch callback, and the release comes after
        // both the error and success branches, so a failed fetch still lets the refresh run.
        callback.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            val hopperId = HopperSession.accessor.current().getHopper()?.id
            // A missing hopper id is sent as an empty string instead of skipping the request; on
            // error the store keeps its previous config.
            PelmelixHopper.getConfig(hopperId ?: "") { config, err ->
                if (err != null) {
                    print(err)
                    FirebaseCrashlytics.getInstance()
                        .log("Get Config Edit Hopper ${err.errMessage}")
                } else {
                    HopperConfigStore.getStore().setConfig(config)
                }
                callback.release()
            }
        }

        callback.acquire()
        CoroutineScope(Dispatchers.IO).launch {
            val hopperId = HopperSession.accessor.current().getHopper()?.id
            PelmelixHopper.getSubscription(hopperId ?: "") { sub, err ->
                if (err != null) {
                    print(err)
                    FirebaseCrashlytics.getInstance()
                        .log("Get Subscription Edit Hopper ${err.errMessage}")
                } else {
                    HopperConfigStore.getStore().setSubscription(sub)
                }
                callback.release()
            }
        }
        // The refresh is handed over after both acquires, so it waits on both requests rather than
        // only the first.
        callback.schedule {
            CoroutineScope(Dispatchers.Main).launch {
                LoaderManager.getInstance().dismissLoader()
                // A hopper switch equal to its baseline is kept: right after a confirmed save the
                // session hopper can still hold the state from before the save.
                val hopperState = getHopperEnabled()
                loadToggleStates()
                // Example: the user turned the hopper on and saved, so baseline and working are
                // both true, but the session still reports 0 and loadToggleStates sets false; the
                // equality restores true. If the switch was changed without saving, the baseline
                // differs and the session value wins.
                if (getSavedHopperEnabled() == hopperState) setHopperEnabled(hopperState)
                updateViews()
                // The working fields are reloaded from the fetched config and taken as the
                // baseline, so a save right after this sends nothing until a switch is changed.
                setSavedHopperEnabled(getHopperEnabled())
                setSavedBuyingEnabled(getBuyingEnabled())
                setSavedSellingEnabled(getSellingEnabled())
            }
        }
    }

    // --- Core life cycle methods ---
    override fun onCreate(savedInstanceState: Bundle?) {
        // loadToggleStates must run before updateViews so the switches first show the stored
        // state, not the false defaults.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.basic_settings_activity_layout)
        loadToggleStates()
        bindClickListeners()
        updateViews()
        AnalyticsTracker.getInstance().trackScreen("BasicSettingsScreen")
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the screen becomes visible, so returning from the name or subscription
        // screens reloads config and baseline.
        loadHopperData()
    }

    private fun openHopperNameScreen() {
        AnalyticsTracker.getInstance()
            .logEvent("hopper_name_selected_edit_hopper_basic_configuration", null)

        val intent = Intent(this, PositionsEditHopperName::class.java)
        val hopperName = HopperSession.accessor.current().getHopper()?.name
        // The current name goes in the "name" extra, or an empty string when the session has no
        // hopper.
        intent.putExtra("name", hopperName ?: "")
        // REORDER_TO_FRONT brings an existing instance of the target activity to the front instead
        // of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    private fun openSubscriptionScreen() {
        AnalyticsTracker.getInstance()
            .logEvent("subscripton_selected_edit_hopper_basic_configuration", null)

            val subscriptionStatus = HopperSession.accessor.current().getHopper()?.subscriptionStatus ?: ""
            // The match is exact and case-sensitive; any other status, including a missing hopper,
            // leads to choosing a package.
            if (subscriptionStatus == "Active"){
                val intent = Intent(this, EditHopperSubscriptionDetailsScreen::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)
            }else{
                val intent = Intent(this, EditHopperChoosePackageScreen::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)
            }

    }

    private fun goBack() {
        // Calls the parent's back handling directly.
        super.onBackPressed()
    }

    // --- Click / switch wiring ---
    private fun bindClickListeners() {
        val basicHopperNameButton =
            findViewById<ConstraintLayout>(R.id.basicHopperNameButton)
        val basicSubscriptionButton =
            findViewById<ConstraintLayout>(R.id.basicSubscriptionButton)
        val backButton =
            findViewById<ConstraintLayout>(R.id.basicSettingsBackButton)
        val saveButton =
            findViewById<TextView>(R.id.basicSettingsSaveButton)

        basicHopperNameButton.setOnClickListener { openHopperNameScreen() }
        basicSubscriptionButton.setOnClickListener { openSubscriptionScreen() }
        backButton.setOnClickListener { goBack() }
        saveButton.setOnClickListener { saveChanges() }


    }

    //Hopper Enable
    private fun onHopperSwitchChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Only records the state; nothing is sent until saveChanges.
        hopperEnabled = isChecked
    }

    /**
     * Bridges the callback API into a suspend call that returns true when the callback reports no
     * exception. The direction follows the working value when the call starts. The callback must
     * fire exactly once: a second resume throws, and none leaves the save waiting.
     */
    private suspend fun syncHopper(): Boolean {
        return suspendCoroutine { continuation ->
            var isSuccess = false
            var hopper = HopperSession.accessor.current().getHopper()?.id

            if(hopperEnabled) {
                PelmelixHopper.enableHopper(
                    hopper ?: "",
                    { response, pelmelixException ->
                        isSuccess = pelmelixException == null
                        continuation.resume(isSuccess)
                    })
            }else{
                PelmelixHopper.disableHopper(
                    hopper ?: "",
                    { response, pelmelixException ->
                        isSuccess = pelmelixException == null
                        continuation.resume(isSuccess)
                    })
            }
        }
    }
    fun getHopperEnabled() : Boolean{
        return  hopperEnabled
    }

    //Buying Enable
    private fun onBuyingSwitchChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        buyingEnabled = isChecked
    }

    /**
     * Same pattern as syncHopper for the buying flag, choosing enableHopperBuying or
     * disableHopperBuying from buyingEnabled.
     */
    private suspend fun syncBuying(): Boolean {
        return suspendCoroutine { continuation ->
            var isSuccess = false
            var hopper = HopperSession.accessor.current().getHopper()?.id

            if(buyingEnabled) {
                PelmelixHopper.enableHopperBuying(
                    hopper ?: "",
                    { response, pelmelixException ->
                        isSuccess = pelmelixException == null
                        continuation.resume(isSuccess)
                    })
            }else{
                PelmelixHopper.disableHopperBuying(
                    hopper ?: "",
                    { response, pelmelixException ->
                        isSuccess = pelmelixException == null
                        continuation.resume(isSuccess)
                    })
            }
        }
    }
    fun getBuyingEnabled() : Boolean{
        return  buyingEnabled
    }

    //Selling Enable
    private fun onSellingSwitchChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        sellingEnabled = isChecked
    }

    /**
     * Same pattern as syncHopper for the selling flag, choosing enableHopperSelling or
     * disableHopperSelling from sellingEnabled.
     */
    private suspend fun syncSelling(): Boolean {
        return suspendCoroutine { continuation ->
            var isSuccess = false
            var hopper = HopperSession.accessor.current().getHopper()?.id

            if(sellingEnabled) {
                PelmelixHopper.enableHopperSelling(
                    hopper ?: "",
                    { response, pelmelixException ->
                        isSuccess = pelmelixException == null
                        continuation.resume(isSuccess)
                    })
            }else{
                PelmelixHopper.disableHopperSelling(
                    hopper ?: "",
                    { response, pelmelixException ->
                        isSuccess = pelmelixException == null
                        continuation.resume(isSuccess)
                    })
            }
        }
    }
    fun getSellingEnabled() : Boolean{
        return  sellingEnabled
    }


    // --- View binding ---
    fun updateViews() {
        val basicHopperNameView =
            findViewById<TextView>(R.id.positionsBasicHopperNameValue)
        val basicSubscriptionView =
            findViewById<TextView>(R.id.basicSubscriptionValue)
        val hopperToggle =
            findViewById<Switch>(R.id.basicHopperEnableSwitch)
        val buyingToggle =
            findViewById<Switch>(R.id.basicBuyingEnableSwitch)
        val sellingToggle =
            findViewById<Switch>(R.id.basicSellingEnableSwitch)

        // The name comes from the fetched config, not the session hopper, falling back to "N/A";
        // the plan name falls back to "No Subscription".
        val hopperName  = HopperConfigStore.getStore().getConfig()?.name ?: "N/A"
        val subscriptionName = HopperSession.accessor.current().getHopper()?.planName ?: "No Subscription"

        basicHopperNameView.text = hopperName
        basicSubscriptionView.text = subscriptionName
        // On a repeated call the previous listeners are still attached here; they write back the
        // same value that was just set, so the working fields stay unchanged.
        hopperToggle.isChecked = hopperEnabled
        buyingToggle.isChecked = buyingEnabled
        sellingToggle.isChecked = sellingEnabled

        //Register the Toggles
        hopperToggle.setOnCheckedChangeListener(null)
        buyingToggle.setOnCheckedChangeListener(null)
        sellingToggle.setOnCheckedChangeListener(null)

        hopperToggle.setOnCheckedChangeListener { buttonView, isChecked ->
            onHopperSwitchChanged(buttonView, isChecked)
        }
        buyingToggle.setOnCheckedChangeListener { buttonView, isChecked ->
            onBuyingSwitchChanged(buttonView, isChecked)
        }
        sellingToggle.setOnCheckedChangeListener { buttonView, isChecked ->
            onSellingSwitchChanged(buttonView, isChecked)
        }
    }

    /**
     * Network calls run on an IO coroutine, while the loader and dialogs are switched to the main
     * thread.
     */
    private fun saveChanges(){
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                LoaderManager.getInstance().showLoader(this@BasicSettingsMainActivity)
            }

            // deferred and applied are filled in the same order, so results[i] belongs to
            // applied[i]. For example, if hopper and selling changed and the results are [true,
            // false], only the hopper baseline moves.
            val deferred = mutableListOf<kotlinx.coroutines.Deferred<Boolean>>()
            val applied = mutableListOf<() -> Unit>()

            if (getSavedHopperEnabled() != getHopperEnabled()) {
                // The async calls run concurrently and are awaited together, so the loader stays
                // up until the slowest call answers.
                deferred.add(async { syncHopper() })
                // Each lambda reads the working value when it runs, after the calls finish, not
                // the value that was sent.
                applied.add { setSavedHopperEnabled(getHopperEnabled()) }
            }

            if (getSavedBuyingEnabled() != getBuyingEnabled()) {
                deferred.add(async { syncBuying() })
                applied.add { setSavedBuyingEnabled(getBuyingEnabled()) }
            }

            if (getSavedSellingEnabled() != getSellingEnabled()) {
                deferred.add(async { syncSelling() })
                applied.add { setSavedSellingEnabled(getSellingEnabled()) }
            }

            // With no changed switch the list is empty, and the code after this only dismisses the
            // loader, with no dialog.
            val results = deferred.awaitAll()

            withContext(Dispatchers.Main) {
                LoaderManager.getInstance().dismissLoader()

                // The success dialog shows only when every call succeeded; the baseline is then
                // updated when the dialog is confirmed. Otherwise only the toggles whose call
                // succeeded move to the baseline, so the failed ones are sent again on next save.
                if (results.isNotEmpty() && results.all { it }) {
                    AlertDialogManager.getInstance().show(
                        type = DialogType.SUCCESS,
                        context = this@BasicSettingsMainActivity,
                        title = "Successfully updated!",
                        buttonText = "Ok",
                        cancelText = "Ok",
                        callback = {
                            setSavedHopperEnabled(getHopperEnabled())
                            setSavedBuyingEnabled(getBuyingEnabled())
                            setSavedSellingEnabled(getSellingEnabled())
                            HopperSession.accessor.current().fetchHopper()
                            loadHopperData()
                        }
                    )
                } else if (results.isNotEmpty()) {
                    results.forEachIndexed { index, ok -> if (ok) applied[index]() }
                    AlertDialogManager.getInstance().show(DialogType.ERROR, this@BasicSettingsMainActivity, getString(R.string.error), getString(R.string.close), getString(R.string.close)) {}
                }
            }
        }
    }
    /**
     * Accessors for the baseline and working fields; loadHopperData and saveChanges go through
     * these instead of the fields.
     */
    fun getSavedBuyingEnabled() : Boolean{
        return savedBuyingEnabled
    }
    fun getSavedHopperEnabled() : Boolean{
        return savedHopperEnabled
    }
    fun getSavedSellingEnabled() : Boolean{
        return savedSellingEnabled
    }
    /**
     * The setters change only the fields; the switches show the new value only after updateViews.
     */
    fun setHopperEnabled(enabled: Boolean){
        hopperEnabled = enabled
    }
    fun setBuyingEnabled(enabled: Boolean){
        buyingEnabled = enabled
    }
    fun setSellingEnabled(enabled: Boolean){
        sellingEnabled = enabled
    }
    fun setSavedHopperEnabled(enabled: Boolean){
        savedHopperEnabled = enabled
    }
    fun setSavedBuyingEnabled(enabled: Boolean){
        savedBuyingEnabled = enabled
    }
    fun setSavedSellingEnabled(enabled: Boolean){
        savedSellingEnabled = enabled
    }

}
