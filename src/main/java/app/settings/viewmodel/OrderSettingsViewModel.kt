/*
 * Keeps the sell-order settings as four strings, shows them as title/value rows and saves them to
 * the hopper backend. loadSettings reads them from HopperConfigStore, updateSetting changes one of
 * them, and both rebuild the rows. saveConfig sends all four under the same keys they were read
 * from. Observers get the rows, a loading flag, save success and error messages through LiveData.
 * Rows exist only after loadSettings or updateSetting has run.
 */
package app.settings.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.analytics.HopperSession
import config.HopperConfigStore
import app.onboarding.model.TitleValueItem
import com.mellavel.BaseApplication
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper
import unnamed.HopperConfig

class OrderSettingsViewModel : ViewModel() {

    /**
     * Writable state is private, and the getters below expose it as read-only LiveData.
     */
    private val mutableItems = MutableLiveData<ArrayList<TitleValueItem>>()
    private val mutableLoading = MutableLiveData<Boolean>()
    private val mutableSaveSuccess = MutableLiveData<Boolean>()
    private val mutableError = MutableLiveData<String>()

    val itemsLiveData: LiveData<ArrayList<TitleValueItem>> get() = mutableItems
    val loadingLiveData: LiveData<Boolean> get() = mutableLoading
    val saveSuccessLiveData: LiveData<Boolean> get() = mutableSaveSuccess
    val errorLiveData: LiveData<String> get() = mutableError

    var orderType = "limit"
    var askPercentage = "0"
    var askPercentageType = "Higher"
    var maxOpenTime = "0"
    /**
     * When this is empty, saveConfig falls back to the session's current hopper.
     */
    var hopperId: String = ""

    /**
     * Rebuilds every row from the current fields and publishes them with setValue, so it must be
     * called on the main thread. A limit order type, in any letter case, gives four rows, and any
     * other type gives two.
     */
    private fun buildItems() {
        val items = ArrayList<TitleValueItem>()
        items.add(
            TitleValueItem(
                BaseApplication.instance.getString(R.string.order_type),
                orderType,
                2
            )
        )
        if (orderType.lowercase() == "limit") {
            items.add(
                TitleValueItem(
                    BaseApplication.instance.getString(R.string.percentage_ask),
                    askPercentage,
                    2
                )
            )
            items.add(
                TitleValueItem(
                    BaseApplication.instance.getString(R.string.percentage_ask_type),
                    askPercentageType,
                    2
                )
            )
        }
        items.add(
            TitleValueItem(
                BaseApplication.instance.getString(R.string.max_open_time_sell),
                maxOpenTime,
                2
            )
        )
        mutableItems.value = items
    }

    fun saveConfig() {
        mutableLoading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val data = mutableMapOf<String, String>()
                data["sell_order_type"] = orderType
                data["ask_percentage"] = askPercentage
                data["ask_percentage_type"] = askPercentageType
                data["max_open_time"] = maxOpenTime

                // Prefer an explicitly set hopper, otherwise fall back to the session's current one
                val id = if (hopperId.isNotEmpty()) hopperId else (HopperSession.accessor.instance.hopper?.id ?: "")
                // saveComplete clears the loading flag when the request finishes. If the session
                // has no hopper, the id is an empty string.
                PelmelixHopper.updateConfig(id, data, ::saveComplete)
            } catch (exc: Exception) {
                mutableLoading.postValue(false)
                mutableError.postValue(exc.message)
            }
        }

    }

    /**
     * postValue lets this callback run off the main thread. An error is logged and posted, and
     * otherwise success is posted.
     */
    private fun saveComplete(resp: HopperConfig?, error: HopperAPIError?) {
        mutableLoading.postValue(false)
        if (error != null) {
            FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
            mutableError.postValue(error.errMessage)
        } else
            mutableSaveSuccess.postValue(true)
    }

    fun loadSettings() {
        val config = HopperConfigStore.instance.settings
        // Absent or null keys fall back to the same defaults the fields start with.
        orderType  = config["sell_order_type"] as String? ?: "limit"
        askPercentage  = config["ask_percentage"] as String? ?: "0"
        askPercentageType  = config["ask_percentage_type"] as String? ?: "Higher"
        maxOpenTime  = config["max_open_time"] as String? ?: "0"
        buildItems()
    }

    fun updateSetting(type: String, value: String) {
        // A leading separator gets a zero in front, so ".5" becomes "0.5" and ",25" becomes
        // "0,25". Empty input is kept as it is.
        var mValue =  value
        if (mValue.isNotEmpty() && (mValue.first() == '.' ||  mValue.first() ==','))
            mValue = "0$mValue"

        // These keys match the ones saveConfig sends. An unknown type changes nothing, but the
        // rows are still rebuilt.
        when (type) {
            "sell_order_type" -> orderType = mValue
            "ask_percentage" -> askPercentage = mValue
            "ask_percentage_type" -> askPercentageType = mValue
            "max_open_time" -> maxOpenTime = mValue
        }
        buildItems()
    }
}
