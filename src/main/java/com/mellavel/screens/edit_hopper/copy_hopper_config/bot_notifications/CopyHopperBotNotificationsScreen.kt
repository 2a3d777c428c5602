package com.mellavel.screens.edit_hopper.copy_hopper_config.bot_notifications

import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import alert.AlertDialogManager
import app.analytics.HopperSession
import app.auth.LoaderManager
import config.HopperConfigStore
import app.notifications.settings.NotificationSettingsAdapter
import app.progress.CallbackGate
import app.ui.alert.TopAlertManager
import dialog.DialogType
import app.ui.message.MessageType
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper
import unnamed.PelmelixUser

class CopyHopperBotNotificationsScreen : BaseActivity() {
    var loaded = false
    var saving = false
    var synced = false
    var changesSaved = false

    var tradeEmail = "0"

    var tradeErrorEmail = "0"

    var cancelledEmail = "0"

    var savedTradeEmail = "0"

    var savedTradeErrorEmail = "0"

    var savedCancelledEmail = "0"

    var extraSettings: MutableMap<String, String> = mutableMapOf()

    var hopperId = ""

    lateinit var saveButton: ConstraintLayout

    lateinit var backButton: ConstraintLayout

    lateinit var recycler: RecyclerView

    /**
     * initViews must run first: setupClickListeners and the fetch callback's setupRecycler both
     * read the lateinit views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.copy_hopper_bot_notifications_screen_activity)
        initViews()
        fetchPushNotificationPrefs()
        setupClickListeners()
    }

    fun setupClickListeners() {
        saveButton.setOnClickListener {

            saveChanges()

        }

        backButton.setOnClickListener {
            finish()
        }
    }

    /**
     * Runs on every return to the screen, so the three email flags are reset to the stored config
     * each time, replacing any unsaved toggles.
     */
    override fun onStart() {
        super.onStart()
        loadNotificationSettings()
    }

    fun loadNotificationSettings() {
        // A missing key gives "" rather than the "0" field default. A stored value that is not a
        // String makes the cast throw.
        tradeEmail = HopperConfigStore.getInstance().settings["send_trade_email"] as String? ?: ""

        tradeErrorEmail = HopperConfigStore.getInstance().settings["send_trade_error_email"] as String? ?: ""

        cancelledEmail = HopperConfigStore.getInstance().settings["send_cancelled_email"] as String? ?: ""

    }

    fun loadSavedNotificationSettings() {
        savedTradeEmail = HopperConfigStore.getInstance().settings["send_trade_email"] ?: ""

        savedTradeErrorEmail = HopperConfigStore.getInstance().settings["send_trade_error_email"] ?: ""

        savedCancelledEmail = HopperConfigStore.getInstance().settings["send_cancelled_email"] ?: ""
    }

    fun loadHopperId(){
        hopperId = intent.getStringExtra("hopper_id") ?: ""
    }

    fun setupRecycler() {
        recycler.layoutManager = LinearLayoutManager(
                this,
                LinearLayoutManager.VERTICAL,
                false
        )
        val adapter = NotificationSettingsAdapter(this)

        recycler.adapter = adapter
    }

    fun initViews() {
        saveButton = findViewById(R.id.welvoRiaRenroTroSaveButton)
        backButton = findViewById(R.id.welvoRiaRenroTroBackButton)
        recycler = findViewById(R.id.welvoRiaRenroTroRecyclerView)
    }

    fun refreshRecycler() {
        recycler.layoutManager = LinearLayoutManager(
                this,
                LinearLayoutManager.VERTICAL,
                false
        )
        val adapter = NotificationSettingsAdapter(this)

        // With false, the existing item views are not removed and recycled before the new adapter
        // takes over.
        recycler.swapAdapter(adapter, false)
    }

    fun fetchPushNotificationPrefs() {

        LoaderManager.getInstance().showLoader(this)

        CoroutineScope(Dispatchers.IO).launch {
            PelmelixUser.getMobilePushNotificationPrefs{
                r,e ->
                CoroutineScope(Dispatchers.Main).launch{
                    if (e != null) {
                        print(e)
                        FirebaseCrashlytics.getInstance().log(e.errMessage ?: "")

                        AlertDialogManager.getInstance()
                                .show(
                                        DialogType.ERROR,
                                        this@CopyHopperBotNotificationsScreen,
                                        e.errMessage ?: "", getString(R.string.close), getString(R.string.close)
                                ) { _ -> }
                    } else {
                        // A null result still replaces extraSettings with an empty map, dropping
                        // values set through updateSetting.
                        extraSettings = r?.toMutableMap() ?: mutableMapOf()
                    }
                    LoaderManager.getInstance().dismissLoader()

                    // Runs on both paths, so the list appears even when the fetch failed.
                    setupRecycler()
                }
            }
        }

    }

    fun saveChanges() {

        LoaderManager.getInstance().showLoader(this)
        val gate = CallbackGate()
        // The update callback releases the gate on both success and failure.
        gate.acquire()

        // Only the three email flags are sent; extraSettings is never part of the update.
        val hopperConfig = mutableMapOf<String, Any>()

        hopperConfig["send_trade_email"] = tradeEmail

        hopperConfig["send_trade_error_email"] = tradeErrorEmail

        hopperConfig["send_cancelled_email"] = cancelledEmail

        // Fall back to the currently selected hopper when no id was provided
        if(hopperId == ""){
            val hopper = HopperSession.getInstance().getHopper()
            // With no selected hopper the id stays "" and is still sent.
            hopperId = hopper?.id ?: ""
        }

        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.updateConfig(
                    hopperId
                    , hopperConfig) { responseBody, exception ->
                LoaderManager.getInstance().dismissLoader()

                if (exception != null) {
                    print(exception)
                    FirebaseCrashlytics.getInstance().log(exception.errMessage ?: "")
                    TopAlertManager.getInstance().show(
                            MessageType.ERROR,
                            this@CopyHopperBotNotificationsScreen,
                            getString(R.string.error)
                    )
                    return@updateConfig
                }
                gate.release()
            }

        }

        gate.schedule {
            // Switches to Main before showing the success banner and setting changesSaved.
            CoroutineScope(Dispatchers.Main).launch {
                TopAlertManager.getInstance().show(
                        MessageType.SUCCESS,
                        this@CopyHopperBotNotificationsScreen,
                        getString(R.string.changes_saved)
                )
                changesSaved = true
            }
        }

    }

    /**
     * Keys other than the three email flags go to extraSettings, which the next fetch replaces.
     */
    fun updateNotificationSetting(type:String, value:String) {
        when(type){
            "send_trade_email" -> {
                tradeEmail = value
            }
            "send_trade_error_email" -> {
                tradeErrorEmail = value
            }
            "send_cancelled_email" -> {
                cancelledEmail = value
            }
            else -> {
                extraSettings[type] = value
            }
        }
    }

}
