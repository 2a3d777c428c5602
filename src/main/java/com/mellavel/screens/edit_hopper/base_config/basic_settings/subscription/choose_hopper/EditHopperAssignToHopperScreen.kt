package com.mellavel.screens.edit_hopper.base_config.basic_settings.subscription.choose_hopper

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.hopper.assign.HopperAssignAdapter
import alert.AlertDialogManager
import dialog.DialogResult
import dialog.DialogType
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper
import unnamed.Hopper

class EditHopperAssignToHopperScreen : BaseActivity() {

    lateinit var recycler: RecyclerView
    lateinit var assignButton: Button

    var selectedHopper: Hopper? = null
    var hoppers: List<unnamed.Hopper> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_hopper_assign_to_hopper_screen)

        // Views must be bound first, because the listener and recycler setup read these lateinit
        // fields and would throw if they were unset.
        bindViews()
        setupAssignClickListener()
        setupRecycler()
        loadHoppers()
    }

    override fun onStart() {
        super.onStart()
        AnalyticsTracker.getInstance().trackScreen("SubscriptionChooseHopperScreen")
    }

    fun bindViews(){
        recycler = findViewById(R.id.prideNexCyvaToAssignRecycler)
        assignButton = findViewById(R.id.prideNexCyvaToAssignButton)
    }

    fun setupAssignClickListener() {
        assignButton.setOnClickListener{ confirmReAssign() }
    }

    fun setupRecycler() {
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Starts with the empty list; loadHoppers swaps in a new adapter once the request returns.
        val adapter = HopperAssignAdapter(this, hoppers)
        recycler.swapAdapter(adapter, true)
    }

    fun loadHoppers(){
        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.getAllHoppers(null, null, null) { hopperListPayload, apiError ->
                CoroutineScope(Dispatchers.Main).launch {
                    // Dismissed before branching so the loader closes on both error and success.
                    LoaderManager.getInstance().dismissLoader()
                    if (apiError != null) {
                        println(apiError)
                        FirebaseCrashlytics.getInstance().log(apiError.errMessage ?: "")
                        AlertDialogManager.getInstance().show(
                            DialogType.ERROR,
                            this@EditHopperAssignToHopperScreen,
                            apiError.errMessage ?: "",
                            "Close",
                            "Close"
                        ) {}
                        // Rebuilds with whatever list is held, so a failed reload keeps showing
                        // earlier entries.
                        recycler.swapAdapter(HopperAssignAdapter(this@EditHopperAssignToHopperScreen, hoppers), true)
                    } else {
                        if (hopperListPayload != null && hopperListPayload.isNotEmpty()) {
                            var h = arrayListOf<Hopper>()
                            // Keep named hoppers other than the current one
                            hopperListPayload.forEach {
                                // Skips unnamed hoppers and the session's own hopper, which
                                // already holds the subscription.
                                if (it.name != null && it.id != (HopperSession.accessor.hopper?.id ?: "")) {
                                    h.add(it)
                                }
                            }
                            // If filtering leaves nothing, hoppers and selectedHopper keep their
                            // previous values.
                            if (h.size > 0) {
                                hoppers = h
                                // Preselects the first entry so Assign works without a tap in the
                                // list.
                                selectedHopper = hoppers.get(0)
                            }
                        }
                        recycler.swapAdapter(HopperAssignAdapter(this@EditHopperAssignToHopperScreen, hoppers), true)
                    }
                }
            }
        }
    }

    fun selectHopper(at: Int){
        // at must be a valid index into hoppers; get throws IndexOutOfBoundsException otherwise.
        selectedHopper = hoppers.get(at)
    }

    fun confirmReAssign(){
        // Does nothing while no hopper is selected.
        selectedHopper?.let {
            AlertDialogManager.getInstance().show(DialogType.WARNING, this, "Do you want to re assign your subscription to this hopper?", "Assign", "Cancel") { result ->
                if (result == DialogResult.ACTION_TAPPED){
                    reAssignSubscription()
                }
            }
        }
    }

    fun reAssignSubscription(){
        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            // Moves the session hopper's subscription to the selected hopper.
            PelmelixHopper.reAssignSubscription(selectedHopper?.id ?: "", HopperSession.accessor.hopper?.subscriptionId ?: "") { hopper, apiError ->
                CoroutineScope(Dispatchers.Main).launch {
                    LoaderManager.getInstance().dismissLoader()
                    if (apiError != null) {
                        FirebaseCrashlytics.getInstance().log(apiError.errMessage ?: "")
                        AlertDialogManager.getInstance().show(
                            DialogType.ERROR,
                            this@EditHopperAssignToHopperScreen,
                            apiError.errMessage ?: "",
                            "Close",
                            "Close"
                        ) {}
                    } else {
                        AlertDialogManager.getInstance().show(
                            DialogType.SUCCESS,
                            this@EditHopperAssignToHopperScreen,
                            getString(R.string.sub_assign_success),
                            getString(R.string.ok),
                            getString(R.string.ok)
                        ) {
                            // Navigation waits until the success dialog is dismissed.
                            openMainTab()
                        }
                    }
                }
            }
        }
    }

    fun openMainTab(){
        val intent = Intent(this, TabBarMainActivity::class.java)
        // Clearing the task drops this screen and the edit screens, so Back cannot return to them.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }
}
