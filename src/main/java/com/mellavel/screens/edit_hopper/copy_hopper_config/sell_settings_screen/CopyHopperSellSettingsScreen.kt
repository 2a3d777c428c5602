package com.mellavel.screens.edit_hopper.copy_hopper_config.sell_settings_screen

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.TradingSettings
import app.analytics.HopperSession
import app.auth.LoaderManager
import config.HopperConfigStore
import app.copysellsettings.CopyHopperAdapter
import app.settings.SettingViewType
import app.ui.alert.TopAlertManager
import app.ui.message.MessageType
import app.viewtype.ViewTypeHolder
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper

class CopyHopperSellSettingsScreen : BaseActivity() {

    lateinit var saveButton: ConstraintLayout
    lateinit var backButton: ConstraintLayout
    lateinit var recycler: RecyclerView

    /**
     * Set only after a successful save, and it stops onBackClick from restoring the snapshot.
     */
    var saved = false

    var defaultSellOrderType = "limit"
    var savedSellOrderType = "limit"
    var savedAskPercentage = "0.5"
    var savedAskPercentageType = "lower"
    var savedMaxOpenTime = "5.0"

    var sellOrderType = ""
    var askPercentage = ""
    var askPercentageType = ""
    var maxOpenTime = ""

    var hopperId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.copy_hopper_sell_settings_screen_activity)

        // loadSavedSettings takes the snapshot that onBackClick restores when nothing was saved.
        bindViews()
        loadCurrentSettings()
        readHopperIdFromIntent()
        loadSavedSettings()
        setupRecycler()
        setupClickListeners()
        initKeyboardDismiss()
    }

    override fun onStart() {
        super.onStart()
        // Only max open time is reread here from the singleton, so unsaved selections are kept
        // each time the screen starts. The list is then rebuilt to match.
        maxOpenTime = TradingSettings.getInstance().maxOpenTime
        setupRecycler()
    }

    // ------------------------
    // INIT
    // ------------------------

    fun bindViews() {
        saveButton = findViewById(R.id.welvoRiaVelvoNexSaveButton)
        backButton = findViewById(R.id.welvoRiaVelvoNexBackButton)
        recycler = findViewById(R.id.welvoRiaVelvoNexRecyclerView)
    }

    fun loadCurrentSettings() {
        val config = HopperConfigStore.getInstance().getValues()

        sellOrderType = config["sell_order_type"] as String? ?: ""
        askPercentageType = config["ask_percentage_type"] as String? ?: ""

        maxOpenTime = TradingSettings.getInstance().maxOpenTime
    }


    fun readHopperIdFromIntent() {
        hopperId = intent.getStringExtra("hopper_id") ?: ""
    }

    /**
     * A missing key leaves an empty string here, replacing the field's initial default.
     */
    fun loadSavedSettings() {
        val config = HopperConfigStore.getInstance().getValues()

        savedSellOrderType = config["sell_order_type"] as String? ?: ""
        savedAskPercentage = config["ask_percentage"] as String? ?: ""
        savedAskPercentageType = config["ask_percentage_type"] as String? ?: ""
        savedMaxOpenTime = config["max_open_time"] as String? ?: ""
    }

    fun setupRecycler() {
        recycler.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recycler.adapter = CopyHopperAdapter(this, buildItems())
    }

    fun setupClickListeners() {
        backButton.setOnClickListener { onBackClick() }
        saveButton.setOnClickListener { onSaveClick() }
    }

    // ------------------------
    // ADAPTER
    // ------------------------

    fun refreshAdapter() {
        recycler.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // Passing false keeps the existing views instead of removing and recycling them during the
        // swap.
        recycler.swapAdapter(CopyHopperAdapter(this, buildItems()), false)
    }

    /**
     * A non-empty order type other than "limit" gives two rows. "limit" or an empty type gives
     * four.
     */
    fun buildItems(): ArrayList<ViewTypeHolder> {
        val items = arrayListOf<ViewTypeHolder>()

        if (sellOrderType != "limit" && sellOrderType != "") {

            items.clear()
            items.add(ViewTypeHolder(SettingViewType.RADIO_SELECTION_VIEW_HOLDER))
            items.add(ViewTypeHolder(SettingViewType.TEXT_INPUT_VIEW_HOLDER))

        } else {

            items.clear()
            items.add(ViewTypeHolder(SettingViewType.RADIO_SELECTION_VIEW_HOLDER))
            items.add(ViewTypeHolder(SettingViewType.TEXT_INPUT_VIEW_HOLDER))
            items.add(ViewTypeHolder(SettingViewType.RADIO_SELECTION_VIEW_HOLDER))
            items.add(ViewTypeHolder(SettingViewType.TEXT_INPUT_VIEW_HOLDER))
        }

        return items
    }

    // ------------------------
    // ACTIONS
    // ------------------------

    private fun onBackClick() {
        // saveSettings reads max open time from the TradingSettings singleton, so leaving without
        // a save writes the snapshot back into it.
        if (saved) finish() else {
            TradingSettings.getInstance().maxOpenTime = savedMaxOpenTime
            finish()
        }
    }

    private fun onSaveClick() {
        saveSettings()
    }

    fun saveSettings() {

        val updates = mutableMapOf<String, Any>()

        updates["sell_order_type"] = sellOrderType
        updates["ask_percentage_type"] = askPercentageType

        maxOpenTime = TradingSettings.getInstance().maxOpenTime

        if (askPercentage.isNotEmpty() && askPercentage != savedAskPercentage)
            updates["ask_percentage"] = askPercentage

        updates["max_open_time"] =
            if (maxOpenTime != savedMaxOpenTime)
                TradingSettings.getInstance().maxOpenTime
            else
                maxOpenTime

        // Falls back to the session hopper's id. It is empty when there is neither an intent extra
        // nor a session hopper.
        val hopperId = hopperId.ifEmpty {
            HopperSession.Session.getInstance().hopper?.id ?: ""
        }

        saveConfig(hopperId, updates)
    }

    private fun saveConfig(hopperId: String, updates: Map<String, Any>) {
        // The loader is shown before the network call and dismissed in the callback on both the
        // error and the success path.
        LoaderManager.getInstance().showLoader(this)

        CoroutineScope(Dispatchers.IO).launch {

            PelmelixHopper.updateConfig(
                hopperId,
                updates
            ) { _, err ->

                LoaderManager.getInstance().dismissLoader()

                if (err != null) {

                    print(err)
                    FirebaseCrashlytics.getInstance().log(err.errMessage ?: "")

                    TopAlertManager.getInstance().show(
                        MessageType.ERROR,
                        this@CopyHopperSellSettingsScreen,
                        getString(R.string.changed_couldnt_saved)
                    )

                } else {
                    CoroutineScope(Dispatchers.Main)
                        .launch {
                        CoroutineScope(Dispatchers.Main)
                            .launch {
                            // Updated on the main dispatcher, so the later back-button check reads
                            // it on the UI thread.
                            this@CopyHopperSellSettingsScreen.saved = true

                            TopAlertManager.getInstance().show(
                                MessageType.SUCCESS,
                                this@CopyHopperSellSettingsScreen,
                                getString(R.string.successfully_updated)
                            )
                        }
                    }
                }
            }
        }
    }


    // ------------------------
    // UPDATE HANDLER
    // ------------------------

    fun updateSetting(type: String, value: String) {
        var v = value

        // Fix leading decimal

        if (v.first() == '.' || v.first() == ',') {
            v = "0$v"
        }

        when (type) {
            "sell_order_type" -> sellOrderType = v
            "ask_percentage" -> askPercentage = v
            "max_open_time" -> maxOpenTime = v
            "ask_percentage_type" -> askPercentageType = v
        }

        // Rebuilding is needed because a change of sell order type changes how many rows
        // buildItems returns.
        refreshAdapter()
    }

    // ------------------------
    // KEYBOARD DISMISS
    // ------------------------

    @SuppressLint("ClickableViewAccessibility")
    fun initKeyboardDismiss() {
        recycler.setOnTouchListener { v, event ->
            hideKeyboardOnTouch(v, event)
        }
    }

    private fun hideKeyboardOnTouch(v: View, event: MotionEvent): Boolean {
        val imm = getSystemService(INPUT_METHOD_SERVICE)
            as InputMethodManager

        imm.hideSoftInputFromWindow(v.windowToken, 0)
        // Returning false leaves the touch unconsumed, so the list still scrolls and its rows
        // still get taps.
        return false
    }
}
