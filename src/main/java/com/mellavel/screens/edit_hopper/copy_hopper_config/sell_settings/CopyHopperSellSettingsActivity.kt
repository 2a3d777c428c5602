package com.mellavel.screens.edit_hopper.copy_hopper_config.sell_settings

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import app.analytics.HopperSession
import app.auth.LoaderManager
import app.ui.alert.TopAlertManager

import app.account.TradingSettings
import dialog.DialogType
import app.ui.message.MessageType
import alert.AlertDialogManager

import com.mellavel.BaseActivity
import com.mellavel.R

import com.google.firebase.crashlytics.FirebaseCrashlytics

import config.HopperConfigStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.PelmelixHopper

class CopyHopperSellSettingsActivity : BaseActivity() {

  lateinit var backButton: ConstraintLayout
  lateinit var saveButton: ConstraintLayout

  lateinit var fourthCardView: CardView
  lateinit var fourthTitle: TextView
  lateinit var fourthEditText: EditText
  lateinit var fourthInfoButton: ConstraintLayout

  var baseCurrency = HopperSession.instance.hopper?.getBaseCurrency() ?: ""
  /**
   * Read once when the activity is constructed; a missing "max_open_time" key shows as an empty
   * field.
   */
  val maxOpenTime =
      (HopperConfigStore.instance.getValues()["max_open_time"] as String?) ?: ""

  /**
   * Baseline for save (send only if changed) and for back (restore). It is set in onStart, which
   * runs after onCreate.
   */
  var originalMaxOpenTime: String = ""

  private var originalMaxOpenTimeLoaded = false

  var hopperId = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_copy_hopper_sell_settings)

    bindViews()
    readHopperIdExtra()
    bindClickListeners()
    setupUi()
  }

  fun bindViews() {
    backButton = findViewById(R.id.welvoRiaVelvoNexActivityBackButton)
    saveButton = findViewById(R.id.welvoRiaVelvoNexActivitySaveButton)

    fourthCardView = findViewById(R.id.welvoRiaVelvoNexActivityFourthCardView)
    fourthTitle = findViewById(R.id.welvoRiaVelvoNexActivityFourthTitleText)
    fourthEditText = findViewById(R.id.welvoRiaVelvoNexActivityFourthTitleEditText)
    fourthInfoButton = findViewById(R.id.welvoRiaVelvoNexActivityFourthInfoButton)
  }

  fun readHopperIdExtra() {
    hopperId = intent.getStringExtra("hopper_id") ?: ""
  }

  fun bindClickListeners() {
    backButton.setOnClickListener {
      // Leaving without saving restores the value captured in onStart
      TradingSettings.instance.maxOpenTime = originalMaxOpenTime
      finish()
    }
    saveButton.setOnClickListener { saveSettings() }
    fourthInfoButton.setOnClickListener {
      AlertDialogManager.instance.show(
          DialogType.SUCCESS,
          this,
          getString(R.string.max_open_time_info),
          getString(R.string.ok),
          getString(R.string.ok)
      ) { _ -> }
    }
  }

  /**
   * Only a changed max open time goes into the map; if nothing changed, the map is empty but the
   * update is still sent.
   */
  fun saveSettings() {
    val configMap: MutableMap<String, Any> = mutableMapOf()

    if (TradingSettings.instance.maxOpenTime != originalMaxOpenTime) {
      configMap["max_open_time"] = TradingSettings.instance.maxOpenTime
    }

    // Without a "hopper_id" extra, the session's current hopper is used, falling back to an empty
    // id.
    when (hopperId) {
      "" -> updateHopperConfig(HopperSession.instance.hopper?.getId() ?: "", configMap)
      else -> updateHopperConfig(hopperId, configMap)
    }
  }

  private fun updateHopperConfig(hopperId: String, configMap: Map<String, Any>) {
    // The callback dismisses the loader on both success and error.
    LoaderManager.instance.showLoader(this)
    CoroutineScope(Dispatchers.IO).launch {
      PelmelixHopper.updateConfig(hopperId, configMap) { _, err ->
        LoaderManager.instance.dismissLoader()
        if (err != null) {
          print(err)
          FirebaseCrashlytics.getInstance().log(err.errMessage ?: "")
          TopAlertManager.instance.show(
              MessageType.ERROR,
              this@CopyHopperSellSettingsActivity,
              getString(R.string.changed_couldnt_saved)
          )
        } else {
          CoroutineScope(Dispatchers.Main).launch {
            CoroutineScope(Dispatchers.Main).launch {
              TopAlertManager.instance.show(
                  MessageType.SUCCESS,
                  this@CopyHopperSellSettingsActivity,
                  getString(R.string.successfully_updated)
              )
            }
          }
        }
      }
    }
  }

  fun setupUi() {
    // The text is set before the watcher is attached, so filling the field does not write into
    // TradingSettings.
    showMaxOpenTime()
    attachTextWatcher()
  }

  override fun onStart() {
    super.onStart()
    // Only the first start captures the baseline; later returns to the foreground keep it.
    if (!originalMaxOpenTimeLoaded) {
      loadOriginalMaxOpenTime()
      originalMaxOpenTimeLoaded = true
    }
  }

  fun loadOriginalMaxOpenTime() {
    originalMaxOpenTime = TradingSettings.instance.maxOpenTime
  }

  fun showMaxOpenTime() {
    fourthEditText.setText(maxOpenTime)
  }

  fun attachTextWatcher() {
    fourthEditText.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        print("test")
      }

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Every edit goes straight into the shared TradingSettings; saving and the back button
        // read the value from there, not from the field.
        TradingSettings.instance.maxOpenTime = s.toString()
      }

      override fun afterTextChanged(s: Editable?) {
      }
    })
  }
}
