/*
 * Fetches the device list through PelmelixAuth and publishes it and a loading flag as LiveData for
 * observers. loadDevices sets loading to true, waits for the authDeviceList callback, then either
 * logs the error to Crashlytics or posts the returned list, and clears loading in both cases.
 */
package app.devices2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.API.Authentication.DeviceCheck.AuthorizeDevice.HopperAPIAuthDeviceGetListModel
import pelmelix.android.sdk.PelmelixAuth
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeviceListViewModel() : ViewModel(){
    private val devices = MutableLiveData <List<HopperAPIAuthDeviceGetListModel>> ()
    private val loading = MutableLiveData(false)

    fun loadDevices(){
        CoroutineScope(Dispatchers.IO).launch {
            // LiveData.value may only be set on the main thread, so the flag is switched from a
            // Main-dispatched coroutine.
            CoroutineScope(Dispatchers.Main).launch {
                loading.value = true
            }
            PelmelixAuth.authDeviceList { result, error ->
                if (error != null) {
                    val errMessage = "Authorize Device List Fail : " + error.errMessage
                    FirebaseCrashlytics.getInstance().log(errMessage)
                    CoroutineScope(Dispatchers.Main).launch {
                        loading.value = false
                    }
                    // An error ends the callback here, so the list is not updated on failure.
                    return@authDeviceList
                }
                if (result != null) {
                    CoroutineScope(Dispatchers.IO).launch {
                        // postValue may be called from the IO thread and delivers the list on the
                        // main thread.
                        devices.postValue(result)
                        CoroutineScope(Dispatchers.Main).launch {
                            loading.value = false }
                    }
                }
            }
        }
    }

    /**
     * Returns the same object as getDevicesLiveData but typed as mutable, so callers can also
     * write to it.
     */
    fun getDevices(): MutableLiveData<List<HopperAPIAuthDeviceGetListModel>>{
        return devices
    }

    fun getDevicesLiveData(): LiveData<List<HopperAPIAuthDeviceGetListModel>> {
        return devices
    }

    fun getLoading(): LiveData<Boolean>{
        return loading
    }
}
