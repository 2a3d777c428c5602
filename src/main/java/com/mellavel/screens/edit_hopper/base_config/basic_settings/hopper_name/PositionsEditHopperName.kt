package com.mellavel.screens.edit_hopper.base_config.basic_settings.hopper_name

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import alert.AlertDialogManager
import app.analytics.HopperSession
import app.auth.LoaderManager
import dialog.DialogType
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper

/*
    Screen for editing the name of a hopper and saving it to the hopper config
*/
class PositionsEditHopperName: BaseActivity() {

    var hopperName = ""
    var hopperId = ""
    private var loadedName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.positions_edit_your_hopper_name_activity)

        loadHopperData()

        setupListeners()
    }

    fun setupListeners() {
        findViewById<TextView>(R.id.positionsPrideNexNameSaveButton).setOnClickListener {
            onSaveClick(this, it)
        }
        findViewById<ImageView>(R.id.positionsPrideNexNameBackButton).setOnClickListener {
            onBackClick(this, it)
        }
    }

    fun loadHopperData() {

        // Without a session hopper nothing is fetched, and only the intent extras fill the screen.
        if (HopperSession.accessor.current().hopper != null) {

            CoroutineScope(Dispatchers.IO).launch {

                val hopperId = intent.getStringExtra("hopper_id").orEmpty()
                    .ifEmpty { HopperSession.accessor.current().hopper?.id.orEmpty() }

                // getHopper takes an Int, so the string id is converted here.
                PelmelixHopper.getHopper(hopperId.toInt()) { hopperConfig, error ->
                    CoroutineScope(Dispatchers.Main).launch {
                        error.let {
                            if(it == null) {
                                // Show the loaded name, shortened to 25 characters
                                var name = hopperConfig?.name.orEmpty()
                                    .replace("&;amp", "&")
                                    .replace("&amp;", "&")
                                    .replace("amp;", "&")
                                loadedName = name

                                // A 30-character name is cut to its first 25 characters and ".."
                                // is appended, so the view shows 27 characters.
                                if(name.count() > 25) {
                                    name = name.take(25)
                                    findViewById<TextView>(R.id.positionsPrideNexNameTextView).text = "$name.."
                                } else {
                                    findViewById<TextView>(R.id.positionsPrideNexNameTextView).text = name
                                }
                            }
                        }
                    }
                }
            }
        }

        hopperName = intent.getStringExtra("name").orEmpty()
        hopperId = intent.getStringExtra("hopper_id").orEmpty()

        // The intent name shows at once; the fetched name replaces it if the request succeeds.
        if(hopperName != "") {
            findViewById<TextView>(R.id.positionsPrideNexNameTextView).text = hopperName
        }
    }

    companion object {
        private fun onSaveClick(activity: PositionsEditHopperName, view: View) {
            activity.save()
        }

        private fun onBackClick(activity: PositionsEditHopperName, view: View) {
            activity.finish()
        }
    }

    fun save() {
        val hopperConfig = mutableMapOf<String, Any>()

        // Whatever the view currently shows is the name that gets sent, except that the shortened
        // display of the loaded name sends the full loaded name.
        val shown = findViewById<TextView>(R.id.positionsPrideNexNameTextView).text.toString()
        hopperConfig["name"] = if (loadedName.count() > 25 && shown == "${loadedName.take(25)}..") loadedName else shown

        // A hopper_id from the intent takes precedence over the session hopper.
        if(hopperId != "") {
            updateHopperConfig(hopperId, hopperConfig)
        } else {
            updateHopperConfig(HopperSession.accessor.current().hopper?.id.orEmpty(), hopperConfig)
        }
    }

    fun updateHopperConfig(hopperId: String, hopperConfig: Map<String, Any>) {
        // The loader is dismissed in the callback on both success and error.
        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.updateConfig(hopperId,
                hopperConfig
            ) { hopper, error ->
                LoaderManager.getInstance().dismissLoader()
                error.let {
                    if(it != null) {
                        print(it)

                        // A null error message is logged as an empty string.
                        FirebaseCrashlytics.getInstance().log(it.errMessage ?: "")

                        //Error message
                        AlertDialogManager.getInstance().show(DialogType.ERROR,
                            this@PositionsEditHopperName,
                            it.errMessage ?: "",
                            getString(R.string.close),
                            getString(R.string.close)
                        ) {}
                    } else {
                        CoroutineScope(Dispatchers.Main).launch {
                            AlertDialogManager.getInstance().show(DialogType.SUCCESS,
                                this@PositionsEditHopperName,
                                getString(R.string.successfully_updated),
                                getString(R.string.ok),
                                getString(R.string.ok)
                            ) {
                                // Only tapping OK on the success dialog closes the screen.
                                finish()
                            }
                        }
                    }
                }
            }
        }
    }
}
