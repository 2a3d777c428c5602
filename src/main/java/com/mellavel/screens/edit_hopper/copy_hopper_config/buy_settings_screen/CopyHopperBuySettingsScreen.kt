package com.mellavel.screens.edit_hopper.copy_hopper_config.buy_settings_screen

import android.annotation.SuppressLint
import android.content.Context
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
import app.copyhopper.settings.CopyHopperSettingsAdapter
import app.crypto2.FragmentHelper
import dialog.DialogType
import unnamed.PelmelixHopper
import config.HopperConfigStore
import app.ui.message.MessageType
import app.ui.alert.TopAlertManager
import types.ViewHolderType
import app.viewtype.ViewTypeHolder
import app.settings.SettingViewType
import alert.AlertDialogManager
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CopyHopperBuySettingsScreen : BaseActivity() {

    lateinit var backButton : ConstraintLayout
    lateinit var saveButton : ConstraintLayout
    lateinit var recycler : RecyclerView
    var updated : Boolean = false

    lateinit var adapt : CopyHopperSettingsAdapter

    var orderType : String = "limit"
    var maxOpenTimeBuy : String = "5.0"
    var bidPercentage : String = "0.5"
    var bidPercentageType : String = "lower"
    var minBuyAmount : String = "0.005"
    var maxAmountAllocated : String = "5.0"
    var automaticSyncValue : String = ""
    var allowedCoinsValue : String = ""
    var allAllowedCoinsValue : String = ""
    var savedMaxOpenTimeBuy : String = ""
    var afterXTimeValue : String = ""
    var orderTypeValue : String = ""
    var orderSizePercValue : String = ""
    var setPercentageValue : String = ""
    var orderSizeValue : String = ""
    var savedMinBuyAmount : String = ""
    var savedMaxAmountAllocated : String = ""
    var viewTypeHolders = ArrayList<ViewTypeHolder> ()
    var hopperId : String = ""

    private fun updateConfig(hopperId : String, settings : MutableMap<String, Any?>) {
        LoaderManager.instance.showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            // The loader is dismissed in this callback on both the error and the success path.
            PelmelixHopper.updateConfig(hopperId, settings) { config, error ->
                LoaderManager.instance.dismissLoader()

                if (error != null) {
                    print(error)
                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                    AlertDialogManager.instance.show(DialogType.ERROR, this@CopyHopperBuySettingsScreen, error.errMessage ?: "", "Close", "Close") {

                    }
                } else {
                    // updated is set on the main thread only after a successful save.
                    // onBackClicked checks it to decide whether to keep the edited values.
                    CoroutineScope(Dispatchers.Main).launch {
                        updated = true
                        TopAlertManager.instance.show(MessageType.SUCCESS, this@CopyHopperBuySettingsScreen, getString(R.string.successfully_updated))
                    }
                }
            }
        }
    }

    private fun hideSoftInput(screen: CopyHopperBuySettingsScreen, view: View, event: MotionEvent): Boolean {
        val inputMethodManager = screen.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        // Returning false leaves the touch unconsumed, so the list still scrolls after the
        // keyboard is hidden.
        return false
    }

    /**
     * Unless a save succeeded, the values read from HopperConfigStore in onCreate are written back
     * into TradingSettings, dropping edits made through applyValue.
     */
    private fun onBackClicked(screen: CopyHopperBuySettingsScreen, view: View) {
        if (screen.updated) {
            screen.finish()
        } else {
            TradingSettings.instance.run {
                bidPercentage = screen.bidPercentage
                maxOpenTimeBuy = screen.maxOpenTimeBuy
                minBuyAmount = screen.minBuyAmount
                maxAmountAllocated = screen.maxAmountAllocated
            }

            screen.finish()
        }
    }

    private fun onSaveClicked(screen: CopyHopperBuySettingsScreen, view: View) {
        screen.saveSettings()
    }


    fun loadTradingSettings() {
        // Get chosen settings
        TradingSettings.instance.run {
            // This snapshot is taken at start, and saveSettings overwrites it before building the
            // request.
            savedMaxOpenTimeBuy = maxOpenTimeBuy
            savedMinBuyAmount = minBuyAmount
            savedMaxAmountAllocated = maxAmountAllocated
        }
    }

    fun setupRecycler() {
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycler.recycledViewPool.setMaxRecycledViews(ViewHolderType.OPEN_VIEW_HOLDER.value, 15)
        // Keeps up to 15 scrolled-off rows ready without rebinding them.
        recycler.setItemViewCacheSize(15)
        this.adapt = CopyHopperSettingsAdapter(this, createViewTypeHolders())
        recycler.adapter = adapt
    }

    fun bindViews() {
        backButton = findViewById(R.id.welvoRiaBuySettingsBackButton)
        saveButton = findViewById(R.id.welvoRiaBuySettingsSaveButton)
        recycler = findViewById(R.id.welvoRiaBuySettingsRecyclerView)

    }

    fun applyValue(type : String, value : String) {

        var finalText = value

        // value must be non-empty, because first() throws on an empty string. A leading separator
        // gets a zero, so ".5" becomes "0.5" and ",5" becomes "0,5".
        if (finalText.first() == '.' || finalText.first() == ',') {
            finalText = "0$finalText"
        }

        // Any other type is ignored.
        when (type) {
            "min_buy_amount" -> {
                TradingSettings.instance.minBuyAmount = finalText
            }
            "max_amount_allocated" -> {
                TradingSettings.instance.maxAmountAllocated = finalText
            }

            "max_open_time_buy" -> {
                TradingSettings.instance.maxOpenTimeBuy = finalText
            }
        }

    }

    fun attachHelper() {
        FragmentHelper.attach(this)
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setupTouchListener() {
        recycler.setOnTouchListener { view, motionEvent ->
            hideSoftInput(this, view, motionEvent)
        }
    }

    fun setupClickListeners() {
        backButton.setOnClickListener { view -> onBackClicked(this, view) }
        saveButton.setOnClickListener { view -> onSaveClicked(this, view) }
    }




    fun resetItems() {
        viewTypeHolders.clear()
        viewTypeHolders.apply {
            add(ViewTypeHolder(SettingViewType.TEXT_INPUT_VIEW_HOLDER))
            add(ViewTypeHolder(SettingViewType.TEXT_INPUT_VIEW_HOLDER))
            add(ViewTypeHolder(SettingViewType.TEXT_INPUT_VIEW_HOLDER))

        }
        adapt.notifyDataSetChanged()
    }

    fun resetItemsList() {
        viewTypeHolders.clear()
        viewTypeHolders.apply {
            add(ViewTypeHolder(SettingViewType.TEXT_INPUT_VIEW_HOLDER))
            add(ViewTypeHolder(SettingViewType.TEXT_INPUT_VIEW_HOLDER))
            add(ViewTypeHolder(SettingViewType.TEXT_INPUT_VIEW_HOLDER))

        }
        adapt.notifyDataSetChanged()
    }


    fun saveSettings() {
        // Prepare settings
        var settings = mutableMapOf<String, Any?>()

        TradingSettings.instance.run {
            savedMinBuyAmount = minBuyAmount
            savedMaxAmountAllocated = maxAmountAllocated
            savedMaxOpenTimeBuy = maxOpenTimeBuy
        }

        // Both branches store the same value, since savedMaxOpenTimeBuy was just copied from
        // TradingSettings. The two lines below behave the same way, so the map always carries the
        // current TradingSettings values.
        if (savedMaxOpenTimeBuy != maxOpenTimeBuy) {
            settings["max_open_time_buy"] = TradingSettings.instance.maxOpenTimeBuy
        } else {
            settings["max_open_time_buy"] = savedMaxOpenTimeBuy
        }

        if (savedMinBuyAmount != minBuyAmount) settings["min_buy_amount"] = TradingSettings.instance.minBuyAmount else settings["min_buy_amount"] = savedMinBuyAmount
        if (savedMaxAmountAllocated != maxAmountAllocated) settings["max_amount_allocated"] = TradingSettings.instance.maxAmountAllocated else settings["max_amount_allocated"] = savedMaxAmountAllocated


        // Without a passed hopper id, fall back to the current session hopper
        if (hopperId != "") {
            updateConfig(hopperId, settings)
        }
        else {
            var hopper = HopperSession.accessor.instance.hopper
            // With no session hopper, the id sent is an empty string.
            updateConfig(hopper?.id ?: "", settings)
        }
    }



    fun loadBidSettings() {
        val hopperConfigStore = HopperConfigStore.instance
        // A missing key becomes "" and replaces the field's default. A stored value that is not a
        // String throws ClassCastException.
        bidPercentage = hopperConfigStore.values["bid_percentage"] as String? ?: ""
        bidPercentageType = hopperConfigStore.values["bid_percentage_type"] as String? ?: ""
        maxOpenTimeBuy = hopperConfigStore.values["max_open_time_buy"] as String? ?: ""
        minBuyAmount = hopperConfigStore.values["min_buy_amount"] as String? ?: ""
        maxAmountAllocated = hopperConfigStore.values["max_amount_allocated"] as String? ?: ""
    }






    fun readHopperId() {
        this.hopperId = intent.getStringExtra("hopper_id") ?: ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.copy_hopper_buy_settings_screen_activity)

        // Views must be bound before the listeners are set up below, because these fields are
        // lateinit.
        bindViews()

        readHopperId()
        loadBidSettings()


        setupClickListeners()
        setupTouchListener()
    }

    override fun onDestroy() {
        super.onDestroy()

        // TradingSettings is a shared singleton. Blanking it here keeps this screen's values from
        // reaching the next reader.
        TradingSettings.instance.run {
            bidPercentage = ""
            maxOpenTimeBuy = ""
            minBuyAmount = ""
            maxAmountAllocated = ""
        }
    }

    override fun onStart() {
        super.onStart()

        loadTradingSettings()
        // The adapter is rebuilt on every onStart, after loadTradingSettings takes its snapshot.
        // resetItems and resetItemsList use adapt, so calling them before the first onStart throws
        // UninitializedPropertyAccessException.
        setupRecycler()
    }

    fun createViewTypeHolders(): ArrayList<ViewTypeHolder> {

        viewTypeHolders.clear()
        viewTypeHolders.apply {
            add(ViewTypeHolder(SettingViewType.TEXT_INPUT_VIEW_HOLDER))
            add(ViewTypeHolder(SettingViewType.TEXT_INPUT_VIEW_HOLDER))
            add(ViewTypeHolder(SettingViewType.TEXT_INPUT_VIEW_HOLDER))
        }

        // Returns the activity's own list rather than a new one.
        return viewTypeHolders
    }
}
