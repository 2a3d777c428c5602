/*
 * Lets the user edit a hopper's name. On create it binds the three views, fills the text field and
 * then wires the buttons. The field is prefilled from the shared TradingSettings tickerFilter,
 * falling back to the session hopper's name when that is empty. Saving writes the typed text back
 * into tickerFilter and sends a one-entry config map keyed "name" to PelmelixHopper.updateConfig
 * for the target id. A loader shows until the callback reports the outcome through a top alert.
 */
package com.mellavel.screens.edit_hopper.copy_hopper_config.bot_config_screen.hopper_name

import android.content.Context
import android.os.Bundle
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import app.account.TradingSettings
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.ui.message.MessageType
import app.ui.alert.TopAlertManager
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper

class CopyBotConfigHopperNameScreen : BaseActivity() {
    lateinit var hopperNameEditText: EditText
    lateinit var saveButton: ConstraintLayout
    lateinit var backButton: ConstraintLayout
    var hopperId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_copy_bot_config_hopper_name_screen)

        // bindViews must run before the other two calls, since they touch the lateinit views;
        // reordering would throw UninitializedPropertyAccessException.
        bindViews()
        loadHopperName()
        setupClickListeners()
    }

    fun loadHopperName() {
        val tickerFilterSet = TradingSettings.getInstance().tickerFilter
        // A non-empty tickerFilter, such as one left by an earlier save on this screen, wins over
        // the session hopper's name; when both are absent the field is blank.
        when (tickerFilterSet) {
            "" -> hopperNameEditText.setText(HopperSession.accessor.getInstance().hopper?.name ?: "")
            else -> hopperNameEditText.setText(tickerFilterSet)
        }
    }

    fun bindViews() {
        hopperNameEditText = findViewById(R.id.welvoRiaDallaBexConfigHopperNameEditText)
        saveButton = findViewById(R.id.welvoRiaDallaBexConfigHopperNameSaveButton)
        backButton = findViewById(R.id.welvoRiaDallaBexConfigHopperNameBackButton)
    }

    fun setupClickListeners() {
        saveButton.setOnClickListener {
            saveHopperName()
        }

        backButton.setOnClickListener {
            finish()
        }
    }

    fun saveHopperName() {
        val updatedConfig: MutableMap<String, Any> = mutableMapOf()
        // hopperId is re-read from the intent on every save rather than in onCreate; a missing
        // extra becomes "", which selects the session hopper's id below.
        hopperId = intent.getStringExtra("hopperId") ?: ""
        // Stored before the request is sent, so the value persists even when the update fails.
        TradingSettings.getInstance().tickerFilter = hopperNameEditText.text.toString()

        updatedConfig["name"] = hopperNameEditText.text.toString()
        when (hopperId != "") {
            true -> saveHopperConfig(hopperId, updatedConfig)
            // If the session has no hopper either, the update is sent with an empty id.
            false -> saveHopperConfig(HopperSession.accessor.getInstance().hopper?.id ?: "", updatedConfig)
        }
    }

    fun saveHopperConfig(id: String, config: Map<String, Any>){
        val context: Context = this
        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            // The callback's first value is ignored; only error decides which alert appears.
            PelmelixHopper.updateConfig(id, config) { _, error ->
                run {
                    LoaderManager.getInstance().dismissLoader()

                    when(error){
                        null -> {
                            // The success alert is posted to the main dispatcher rather than shown
                            // on the IO coroutine.
                            CoroutineScope(Dispatchers.Main).launch {
                                TopAlertManager.getInstance().show(MessageType.SUCCESS, context, context.getString(
                                    R.string.changes_saved))
                            }
                        }
                        else -> {
                            print(error)
                            // A null errMessage is logged as an empty string.
                            FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                            TopAlertManager.getInstance().show(MessageType.ERROR, context, context.getString(
                                R.string.changed_couldnt_saved))
                        }
                    }
                }
            }
        }
    }
}
