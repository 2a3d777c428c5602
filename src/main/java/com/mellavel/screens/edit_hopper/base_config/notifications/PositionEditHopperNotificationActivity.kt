package com.mellavel.screens.edit_hopper.base_config.notifications

import android.os.Bundle
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.HopperSession
import app.auth.LoaderManager
import config.HopperConfigStore
import dialog.DialogType
import app.onboarding.model.TitleValueItem
import app.progress.CallbackGate
import alert.AlertDialogManager
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import notifications.adapter.NotificationsAdapter
import unnamed.PelmelixHopper
import unnamed.PelmelixUser

class PositionEditHopperNotificationActivity : BaseActivity() {
    // Push notification preferences
    lateinit var recycler: RecyclerView
    var notificationPrefs: MutableMap<String, String> = mutableMapOf()

    // Email notification preferences
    var tradeEmail: String = "0"
    var tradeErrorEmail: String = "0"
    var cancelledEmail: String = "0"

    // Intent parameters
    var hopperId: String = ""

    private var emailPrefsLoaded = false

    /**
     * Order matters: the layout must be set before initRecyclerView and initButtons look up views.
     * The first list is built with the "0" defaults because email prefs are only read in onStart.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readHopperIdExtra()
        setContentView(R.layout.positions_edit_hopper_notifications_activity)
        initRecyclerView()
        initButtons()
        fetchNotificationPrefs()
    }

    override fun onStart() {
        super.onStart()
        // This runs after onCreate has built the list, so the list is redrawn once the stored email
        // prefs are read. They are read only on the first start so later edits are kept.
        if (!emailPrefsLoaded) {
            loadEmailPrefs()
            emailPrefsLoaded = true
            updateAdapter()
        }
    }

    // Item type 1 is a section title, 3 an editable value row
    private fun buildNotificationItems(): ArrayList<TitleValueItem> {
        // Row order is fixed: a title, eight push rows keyed in notificationPrefs, a second title,
        // then three email rows. A missing push key shows as "0".
        val result = arrayListOf<TitleValueItem>()
        result.add(TitleValueItem(getString(R.string.overall_acc_notf), "", NotificationsAdapter.TYPE_TITLE))

        result.add(TitleValueItem(getString(R.string.config_err), notificationPrefs["config_error"] ?: "0", NotificationsAdapter.TYPE_SWITCH))
        result.add(TitleValueItem(getString(R.string.first_start), notificationPrefs["on_first_start"] ?: "0", NotificationsAdapter.TYPE_SWITCH))
        result.add(TitleValueItem(getString(R.string.trigger), notificationPrefs["on_trigger"] ?: "0", NotificationsAdapter.TYPE_SWITCH))
        result.add(TitleValueItem(getString(R.string.panic_start), notificationPrefs["on_panic_start"] ?: "0", NotificationsAdapter.TYPE_SWITCH))
        result.add(TitleValueItem(getString(R.string.panic_sell_end), notificationPrefs["on_panic_end"] ?: "0", NotificationsAdapter.TYPE_SWITCH))

        result.add(TitleValueItem(getString(R.string.order_placed), notificationPrefs["order_placed"] ?: "0", NotificationsAdapter.TYPE_SWITCH))
        result.add(TitleValueItem(getString(R.string.order_cancelled), notificationPrefs["order_cancelled"] ?: "0", NotificationsAdapter.TYPE_SWITCH))
        result.add(TitleValueItem(getString(R.string.trade_completed), notificationPrefs["trade_completed"] ?: "0", NotificationsAdapter.TYPE_SWITCH))

        result.add(TitleValueItem(getString(R.string.hopper_spec_notf), "", NotificationsAdapter.TYPE_TITLE))
        result.add(TitleValueItem(getString(R.string.trade), tradeEmail, NotificationsAdapter.TYPE_SWITCH))
        result.add(TitleValueItem(getString(R.string.trade_error), tradeErrorEmail, NotificationsAdapter.TYPE_SWITCH))
        result.add(TitleValueItem(getString(R.string.trade_cancelled), cancelledEmail, NotificationsAdapter.TYPE_SWITCH))
        return result
    }

    fun updateAdapter() {
        val adapter = NotificationsAdapter(this, buildNotificationItems())
        recycler.swapAdapter(adapter, false)
    }

    fun initRecyclerView() {
        recycler = findViewById(R.id.prideNexNotificationsRecyclerView)
        recycler.layoutManager = LinearLayoutManager(this)
        val adapter = NotificationsAdapter(this, buildNotificationItems())
        recycler.swapAdapter(adapter, false)
    }

    /**
     * Only the three email keys are held in fields. Any other type is written into
     * notificationPrefs, so an unknown key becomes a new push pref that is sent on save.
     */
    fun setEmailPref(type: String, value: String) {
        when (type) {
            "send_trade_email" -> {
                tradeEmail = value
            }
            "send_trade_error_email" -> {
                tradeErrorEmail = value
            }
            "send_cancelled_email" -> {
                cancelledEmail = value
            }
            else -> notificationPrefs[type] = value
        }

        updateAdapter()
    }

    /**
     * A missing key gives "", not the "0" the fields start with. A non-String value makes the cast
     * throw.
     */
    fun loadEmailPrefs() {
        val prefs = HopperConfigStore.getInstance().values
        tradeEmail = if (prefs["send_trade_email"] != null) {
            prefs["send_trade_email"] as String
        } else {
            ""
        }

        tradeErrorEmail = if (prefs["send_trade_error_email"] != null) {
            prefs["send_trade_error_email"] as String
        } else {
            ""
        }

        cancelledEmail = if (prefs["send_cancelled_email"] != null) {
            prefs["send_cancelled_email"] as String
        } else {
            ""
        }
    }

    fun readHopperIdExtra() {
        // A missing extra leaves "", which saveNotificationPrefs treats as the signal to use the
        // session's hopper.
        hopperId = intent.getStringExtra("hopper_id") ?: ""
    }

    fun saveNotificationPrefs() {
        LoaderManager.getInstance().showLoader(this)

        // Each acquire below is paired with exactly one release in its callback, which runs
        // whether or not the request failed.
        val c = CallbackGate()
        var saveError: String? = null

        c.acquire()
        CoroutineScope(Dispatchers.IO).launch{
            PelmelixUser.updateMobilePushNotificationPrefs(notificationPrefs) { _, rdcError ->
                if (rdcError != null) {
                    System.out.print(rdcError)
                    FirebaseCrashlytics.getInstance().log(rdcError?.errMessage ?: "")
                    saveError = rdcError.errMessage ?: ""
                }
                c.release()
            }
        }

        c.acquire()
        val pendingChanges: MutableMap<String, Any?> = mutableMapOf()
        pendingChanges["send_trade_email"] = tradeEmail
        pendingChanges["send_trade_error_email"] = tradeErrorEmail
        pendingChanges["send_cancelled_email"] = cancelledEmail
        // Without an id from the intent, the session's current hopper is used. If there is none,
        // the config update is sent with an empty id.
        if (hopperId == "") {
            val hopper = HopperSession.getInstance().getHopper()
            hopperId = hopper?.id ?: ""
        }
        CoroutineScope(Dispatchers.IO).launch{

            PelmelixHopper.updateConfig(hopperId, pendingChanges) { _, rdcError ->
                if (rdcError != null) {
                    System.out.print(rdcError)
                    FirebaseCrashlytics.getInstance().log(rdcError?.errMessage ?: "")
                    saveError = rdcError.errMessage ?: ""
                }
                c.release()
            }
        }

        c.schedule{
            // The dialog touches views, so it is launched on Main. The screen is closed from the
            // dialog's callback.
            CoroutineScope(Dispatchers.Main).launch{
                LoaderManager.getInstance().dismissLoader()
                if (saveError != null) {
                    AlertDialogManager.getInstance().show(DialogType.ERROR, this@PositionEditHopperNotificationActivity, saveError, getString(R.string.close), getString(R.string.close)) {}
                    return@launch
                }
                AlertDialogManager.getInstance().show(DialogType.SUCCESS, this@PositionEditHopperNotificationActivity, getString(R.string.successfully_updated), getString(
                                R.string.ok), getString(R.string.ok),
                        {
                            finish()
                        })
            }
        }
    }

    fun initButtons() {
        val backButton = findViewById<ConstraintLayout>(R.id.prideNexNotificationsBackButton)
        val saveButton = findViewById<TextView>(R.id.prideNexNotificationsSaveButton)

        backButton.setOnClickListener { onBackPressed() }
        saveButton.setOnClickListener { saveNotificationPrefs() }
    }

    fun fetchNotificationPrefs() {
        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch{
            PelmelixUser.getMobilePushNotificationPrefs { res, rdcError ->
                CoroutineScope(Dispatchers.Main).launch{
                    if (rdcError != null) {
                        System.out.print(rdcError)
                        FirebaseCrashlytics.getInstance().log(rdcError?.errMessage ?: "")
                        AlertDialogManager.getInstance().show(DialogType.ERROR, this@PositionEditHopperNotificationActivity, rdcError?.errMessage
                                ?: "", getString(
                                        R.string.close), getString(R.string.close),
                                { _ -> })
                    } else {
                        // A null result clears every push pref, while an error keeps the previous
                        // map.
                        notificationPrefs = res?.toMutableMap() ?: mutableMapOf()
                    }


                    // These run on Main for both error and success, so the loader is always
                    // dismissed and the list is redrawn with whatever prefs are held.
                    LoaderManager.getInstance().dismissLoader()
                    updateAdapter()
                }
            }
        }
    }
}
