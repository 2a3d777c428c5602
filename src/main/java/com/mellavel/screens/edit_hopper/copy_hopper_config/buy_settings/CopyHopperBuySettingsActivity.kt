package com.mellavel.screens.edit_hopper.copy_hopper_config.buy_settings

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import app.account.TradingSettings
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.ui.alert.TopAlertManager
import alert.AlertDialogManager
import dialog.DialogType
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import config.HopperConfigStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.ui.message.MessageType
import unnamed.PelmelixHopper

/**
 * Buy-settings screen for a copied hopper config. Edits go into TradingSettings.instance and are
 * sent through PelmelixHopper.updateConfig only on save.
 */
class CopyHopperBuySettingsActivity: BaseActivity()
{
    lateinit var backButton: ConstraintLayout
    lateinit var saveButton: ConstraintLayout
    lateinit var orderTypeCardView: CardView
    lateinit var percBidTypeCardView: CardView
    lateinit var secondCardView: CardView
    lateinit var fourthCardView: CardView
    lateinit var fourthTitle: TextView
    lateinit var fourthEditText: EditText
    lateinit var fourthInfoButton: ConstraintLayout
    lateinit var fifthCardView: CardView
    lateinit var fifthTitle: TextView
    lateinit var fifthEditText: EditText
    lateinit var fifthInfoButton: ConstraintLayout
    lateinit var sixthCardView: CardView
    lateinit var sixthTitle: TextView
    lateinit var sixthEditText: EditText
    lateinit var sixthInfoButton: ConstraintLayout

    /**
     * Read once when the activity instance is built. It is "" when the session has no hopper, and
     * the "#" in the titles is then replaced by nothing.
     */
    var baseCurrency: String = HopperSession.accessor.instance.hopper?.baseCurrency ?: ""

    // Configurable variables init
    val initialBidPercentage      = HopperConfigStore.instance.values["bid_percentage"] as String? ?: ""
    /**
     * Values are read from the config store once, at construction. A missing or null key yields
     * "", and a non-String value makes the cast throw.
     */
    val initialMaxOpenTime        = HopperConfigStore.instance.values["max_open_time_buy"] as String? ?: ""
    val initialMinBuyAmount       = HopperConfigStore.instance.values["min_buy_amount"] as String? ?: ""
    val initialMaxAmountAllocated = HopperConfigStore.instance.values["max_amount_allocated"] as String? ?: ""

    // Current variables
    var bidPercentage        = ""
    var maxOpenTime          = ""
    var minBuyAmount         = ""
    var maxAmountAllocated   = ""

    // Hopper Id (from the intent extra)
    var hopperId = ""

    private var currentSettingsLoaded = false

    /**
     * Writes the onStart snapshot back into the shared settings, so edits typed since then are
     * dropped when leaving without saving.
     */
    private fun onBackButtonClick(view: View)
    {
        val tradingSettingsInstance: TradingSettings = TradingSettings.instance

        tradingSettingsInstance.bidPercentage        = bidPercentage
        tradingSettingsInstance.maxOpenTimeBuy       = maxOpenTime
        tradingSettingsInstance.minBuyAmount         = minBuyAmount
        tradingSettingsInstance.maxAmountAllocated   = maxAmountAllocated

        finish()
    }

    private fun onSaveButtonClick(view: View)
    {
        saveSettings()
    }

    private fun onMaxOpenInfoClick(view: View)
    {
        val dialogManagerInstance = AlertDialogManager.instance

        dialogManagerInstance.show(DialogType.SUCCESS, this, getString(R.string.max_open_info), getString(R.string.ok),
                                   getString(R.string.ok),{})
    }

    private fun onMinBuyInfoClick(view: View)
    {
        val dialogManagerInstance = AlertDialogManager.instance

        dialogManagerInstance.show(DialogType.SUCCESS, this, getString(R.string.min_buy_info), getString(R.string.ok),
                                   getString(R.string.ok),{})
    }

    private fun onMaxAmountInfoClick(view: View)
    {
        val dialogManagerInstance = AlertDialogManager.instance

        dialogManagerInstance.show(DialogType.SUCCESS, this, getString(R.string.max_amount_info), getString(R.string.ok),
                                   getString(R.string.ok), {})
    }


    fun populateFields()
    {
        // Every "#" in the resource string is replaced by the base currency, so with "BTC" the
        // placeholder reads "BTC".
        fifthTitle.text = getString(R.string.min_amount_order).replace("#", baseCurrency)
        sixthTitle.text = getString(R.string.max_alloc).replace("#", baseCurrency)

        fourthEditText.setText(initialMaxOpenTime)
        fifthEditText.setText(initialMinBuyAmount)
        sixthEditText.setText(initialMaxAmountAllocated)
    }


    fun loadHopperIdExtra()
    {
        // A missing extra becomes "", which saveSettings treats as "use the session hopper".
        hopperId = intent.getStringExtra("hopper_id") ?: ""
    }


    fun bindViews()
    {
        backButton  =  findViewById<ConstraintLayout>(R.id.welvoRiaBuySettingsActivityBackButton)
        saveButton  =  findViewById<ConstraintLayout>(R.id.welvoRiaBuySettingsActivitySaveButton)

        fourthCardView  = findViewById<CardView>(R.id.welvoRiaBuySettingsActivityFourthCardView)
        fourthTitle     = findViewById<TextView>(R.id.welvoRiaBuySettingsActivityFourthTitleText)
        fourthEditText  = findViewById<EditText>(R.id.welvoRiaBuySettingsActivityFourthTitleEditText)
        fourthInfoButton=  findViewById<ConstraintLayout>(R.id.welvoRiaBuySettingsActivityFourthInfoButton)

        fifthCardView   = findViewById<CardView>(R.id.welvoRiaBuySettingsActivityFifthCardView)
        fifthTitle      = findViewById<TextView>(R.id.welvoRiaBuySettingsActivityFifthTitleText)
        fifthEditText   = findViewById<EditText>(R.id.welvoRiaBuySettingsActivityFifthTitleEditText)
        fifthInfoButton = findViewById<ConstraintLayout>(R.id.welvoRiaBuySettingsActivityFifthInfoButton)

        sixthCardView   = findViewById<CardView>(R.id.welvoRiaBuySettingsActivitySixthCardView)
        sixthTitle      = findViewById<TextView>(R.id.welvoRiaBuySettingsActivitySixthTitleText)
        sixthEditText   = findViewById<EditText>(R.id.welvoRiaBuySettingsActivitySixthTitleEditText)
        sixthInfoButton = findViewById<ConstraintLayout>(R.id.welvoRiaBuySettingsActivitySixthInfoButton)
    }


    fun addTextWatchers()
    {
        fourthEditText.addTextChangedListener(object: TextWatcher
        {
            override fun afterTextChanged(inputText: Editable?) {}

            override fun beforeTextChanged(inputText: CharSequence?, startNumber: Int, numberBefore: Int,
                                           numberAfter: Int)
            {
                print("test")
            }

            override fun onTextChanged(inputText: CharSequence?, startNumber: Int, before: Int, count: Int)
            {
                // Each keystroke replaces the shared value at once and nothing is kept locally, so
                // undoing edits depends on the onStart snapshot.
                TradingSettings.instance.maxOpenTimeBuy = inputText.toString()
            }
        })

        fifthEditText.addTextChangedListener(object: TextWatcher
        {
            override fun afterTextChanged(inputText: Editable?) {}

            override fun beforeTextChanged(inputText: CharSequence?, startNumber: Int, numberBefore: Int,
                                           numberAfter: Int)
            {
                print("test")
            }

            override fun onTextChanged(inputText: CharSequence?, startNumber: Int, before: Int, count: Int)
            {
                TradingSettings.instance.minBuyAmount = inputText.toString()
            }
        })

        sixthEditText.addTextChangedListener(object: TextWatcher
        {
            override fun afterTextChanged(inputText: Editable?) {}

            override fun beforeTextChanged(inputText: CharSequence?, startNumber: Int, numberBefore: Int,
                                           numberAfter: Int)
            {
                print("test")
            }

            override fun onTextChanged(inputText: CharSequence?, startNumber: Int, before: Int, count: Int)
            {
                TradingSettings.instance.maxAmountAllocated = inputText.toString()
            }
        })
    }


    fun setClickListeners()
    {
        backButton.setOnClickListener      { return@setOnClickListener onBackButtonClick(it)      }
        saveButton.setOnClickListener      { return@setOnClickListener onSaveButtonClick(it)      }
        fourthInfoButton.setOnClickListener{ return@setOnClickListener onMaxOpenInfoClick(it)    }
        fifthInfoButton.setOnClickListener { return@setOnClickListener onMinBuyInfoClick(it)     }
        sixthInfoButton.setOnClickListener { return@setOnClickListener onMaxAmountInfoClick(it)   }
    }


    /**
     * Compares the live TradingSettings values, which the text watchers update on each keystroke,
     * against the snapshot taken in onStart, and sends only the keys that differ. If the snapshot
     * holds "10" for minBuyAmount and the field now reads "25", the map is {"min_buy_amount":
     * "25"}. An empty map is still sent when nothing changed.
     */
    fun saveSettings()
    {
        val updateMap  = kotlin.collections.mutableMapOf<String, Any>()
        val tradingSettingsInstance = TradingSettings.instance

        val currentBidPercentage      = tradingSettingsInstance.bidPercentage
        val currentMaxOpenTime        = tradingSettingsInstance.maxOpenTimeBuy
        val currentMinBuyAmount       = tradingSettingsInstance.minBuyAmount
        val currentMaxAmountAllocated = tradingSettingsInstance.maxAmountAllocated

        if (currentBidPercentage      != bidPercentage)      updateMap["bid_percentage"]        = tradingSettingsInstance.bidPercentage
        if (currentMaxOpenTime        != maxOpenTime)        updateMap["max_open_time_buy"]     = tradingSettingsInstance.maxOpenTimeBuy
        if (currentMinBuyAmount       != minBuyAmount)       updateMap["min_buy_amount"]        = tradingSettingsInstance.minBuyAmount
        if (currentMaxAmountAllocated != maxAmountAllocated) updateMap["max_amount_allocated"]  = tradingSettingsInstance.maxAmountAllocated

        // An empty id from the intent falls back to the session hopper id, which may itself be
        // empty.
        if(hopperId != "")
        {
            launchUpdateConfig(hopperId, updateMap)
        }
        else
        {
            val currentHopperId: String = HopperSession.accessor.instance.hopper?.id?: ""

            launchUpdateConfig(currentHopperId, updateMap)
        }
    }

    private fun launchUpdateConfig(hopperId: String, updateMap: Map<String, Any>)
    {
        LoaderManager.instance.showLoader(this)

        // Launch Coroutine
        CoroutineScope(Dispatchers.IO).launch {

            // The update runs on Dispatchers.IO, and the loader is dismissed in the callback for
            // both success and error.
            PelmelixHopper.updateConfig(hopperId, updateMap) { _, messageError ->

                LoaderManager.instance.dismissLoader()

                // Success
                if (messageError == null)
                {
                    // Update UI on the main thread
                    CoroutineScope(Dispatchers.Main).launch {

                        // Showing the alert needs the main thread, so it is posted from the
                        // callback through a Main scope.
                        TopAlertManager.instance.show(MessageType.SUCCESS, this@CopyHopperBuySettingsActivity, getString(R.string.successfully_updated))

                    }
                }

                // Error
                else
                {
                    print(messageError)
                    val crashlytics = FirebaseCrashlytics.getInstance()
                    // When errMessage is null, "" is logged and shown instead.
                    crashlytics.log(messageError.errMessage?: "")
                    AlertDialogManager.instance.show(DialogType.ERROR, this@CopyHopperBuySettingsActivity, messageError.errMessage?: "",
                        getString(R.string.close), getString(R.string.close), {})
                }
            }
        }
    }


    fun setUpUi()
    {
        // Fields are filled before the watchers are attached, so these initial setText calls do
        // not write into TradingSettings. Swapping the two calls would overwrite the shared
        // settings with the stored config values.
        populateFields()
        addTextWatchers()
    }


    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_copy_hopper_buy_settings)

        bindViews()
        loadHopperIdExtra()
        setClickListeners()
        setUpUi()
    }


    override fun onStart()
    {
        super.onStart()

        if (!currentSettingsLoaded)
        {
            loadCurrentSettings()
            currentSettingsLoaded = true
        }
    }


    /**
     * Runs once, on the first onStart after onCreate, and not on later returns to the foreground. The
     * baseline used by saveSettings and the back button is whatever TradingSettings holds at that
     * moment.
     */
    fun loadCurrentSettings()
    {
        val tradingSettingsInstance = TradingSettings.instance

        bidPercentage        = tradingSettingsInstance.bidPercentage
        maxOpenTime          = tradingSettingsInstance.maxOpenTimeBuy
        minBuyAmount         = tradingSettingsInstance.minBuyAmount
        maxAmountAllocated   =  tradingSettingsInstance.maxAmountAllocated
    }
}
