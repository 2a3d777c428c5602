/*
 * Shows the devices authorized for the signed-in account and lets the user revoke one. onCreate
 * binds the views, creates the adapter, starts the view model load and its observers, then wires
 * the back button. Tapping a row opens a revoke confirmation and then a two-factor prompt. The
 * entered code is sent with the device id to PelmelixAuth.authDeviceRevoke. On success the code
 * dialog closes and the list reloads through the same LiveData that first filled it; on failure an
 * error alert appears. A shared loader covers the screen while the request runs.
 */
package com.mellavel.screens.main_tab.more.user_profile.user_profile_tab

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.API.Authentication.DeviceCheck.AuthorizeDevice.HopperAPIAuthDeviceGetListModel
import pelmelix.android.sdk.PelmelixAuth
import alert.AlertDialogManager
import dialog.DialogType
import app.auth.LoaderManager
import app.devicemanagement.DeviceListAdapter
import app.devices2.DeviceListViewModel
import app.lifecycle.DeviceRevokeDialog
import app.lifecycle.ResultCallback
import app.lifecycle.DeviceRevokeListener
import app.lifecycle.TwoFactorDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeviceManagementScreen : BaseActivity() {

    lateinit var backButton: ConstraintLayout
    lateinit var recyclerView: RecyclerView
    private lateinit var devicesAdapter: DeviceListAdapter
    lateinit var viewModel: DeviceListViewModel
    lateinit var progressBar: ProgressBar
    private var devices: List<HopperAPIAuthDeviceGetListModel>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.device_management_screen_activity)

        // The order matters: the lateinit views must be bound before the setup steps touch them.
        // The adapter must also exist before setupViewModel, because the devices observer feeds
        // it.
        bindViews()
        setupRecyclerView()
        setupViewModel()
        setupListeners()
    }

    private fun bindViews() {
        backButton = findViewById(R.id.deviceManagementScreenBackButton)
        recyclerView = findViewById(R.id.deviceManagementScreenRecyclerView)
        progressBar = findViewById(R.id.deviceManagementProgressBar)
        // Starts hidden, and only the loading LiveData shows it.
        progressBar.visibility = View.GONE
    }

    private fun setupRecyclerView() {
        devicesAdapter = DeviceListAdapter(this)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = devicesAdapter
        setupDeviceClicks()
    }

    private fun setupDeviceClicks() {
        // The same device is carried through both dialogs. onCancel only closes the revoke dialog,
        // while onRevoke closes it and moves on to the two-factor prompt.
        devicesAdapter.itemClickListener = { device ->
            val dialog = DeviceRevokeDialog(device = device)
            dialog.setListener(object : DeviceRevokeListener {
                override fun onCancel() {
                    dismissDialog(dialog)
                }

                override fun onRevoke() {
                    dialog.dismiss()
                    showTwoFactorDialog(device)
                }
            })
            dialog.show(supportFragmentManager, "revokeDialog")
        }
    }

    private fun setupViewModel() {
        viewModel = ViewModelProvider(this)[DeviceListViewModel::class.java]
        // Loading before observing loses nothing, because LiveData hands its latest value to an
        // observer when it becomes active.
        viewModel.loadDevices()
        viewModel.getDevicesLiveData().observe(this) { devList ->
            CoroutineScope(Dispatchers.Main).launch {
                devicesAdapter.updateDevices(devList)
            }
        }
        observeLoading()
    }

    private fun showTwoFactorDialog(device: HopperAPIAuthDeviceGetListModel) {
        val twoFactorDialog = TwoFactorDialog().apply {
            setListener(object : ResultCallback {
                override fun onResult(code: String) {
                    // this@apply is the TwoFactorDialog itself, passed along so revokeDevice can
                    // close it once the revoke succeeds.
                    revokeDevice(device, code, this@apply)
                }

                override fun onCancel() {
                    // Cancelling closes only the code prompt, and no request is sent.
                    dismiss()
                }
            })
        }
        twoFactorDialog.show(supportFragmentManager, "twoFactorDialog")
    }


    private fun revokeDevice(device: HopperAPIAuthDeviceGetListModel, code: String, dialog: BottomSheetDialogFragment) {
        CoroutineScope(Dispatchers.IO).launch {
            LoaderManager.instance.showLoader(this@DeviceManagementScreen)
            // A missing deviceId is passed as an empty string rather than skipping the call. The
            // callback receives either an error or a result, and only the error is checked.
            PelmelixAuth.authDeviceRevoke(device.deviceId ?: "", code) { result, error ->
                if (error != null) {
                    FirebaseCrashlytics.getInstance().log("Revoke is Failed : ${error.errMessage}")
                    // Falls back to a fixed message when the error carries no text.
                    val errorMessage =
                        error.errMessage
                            ?: "There is an error with this request. The order may already be filled."
                    AlertDialogManager.instance.show(
                        DialogType.ERROR,
                        this@DeviceManagementScreen,
                        errorMessage,
                        getString(R.string.close),
                        getString(R.string.close)
                    ) { }
                    // The loader is dismissed in both branches so it never stays over the screen
                    // after the callback.
                    LoaderManager.instance.dismissLoader()
                } else {
                    // The success path switches to the main thread to dismiss the dialog. Calling
                    // loadDevices refreshes the list, which reaches the adapter through the
                    // devices observer.
                    CoroutineScope(Dispatchers.Main).launch {
                        dialog.dismiss()
                        viewModel.loadDevices()
                        LoaderManager.instance.dismissLoader()
                    }

                }
            }
        }
    }


    private fun setupListeners() {
        backButton.setOnClickListener {
            finish()
        }
    }

    /**
     * Called from the revoke dialog's onCancel.
     */
    fun dismissDialog(dialog: BottomSheetDialogFragment) {
        dialog.dismiss()
    }

    private fun observeLoading() {
        // Maps each loading value straight to the progress bar visibility: true shows it, false
        // hides it.
        viewModel.getLoading().observe(this) { isLoading ->
            if (isLoading) {
                progressBar.visibility = View.VISIBLE
            } else {
                progressBar.visibility = View.GONE
            }
        }
    }
}
