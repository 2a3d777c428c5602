/*
 * Holds the editable buy settings for a hopper, turns them into a list of title/value rows for the
 * screen, and sends them to the server through PelmelixHopper.updateConfig. Callers start with
 * restoreSettings, which loads the four values from HopperConfigStore and fills in defaults for
 * missing ones. After that, setSetting changes one value at a time, and both methods rebuild the
 * row list at once. submitConfig reports loading, success or error through LiveData that the
 * screen observes. Because rebuildItems and submitConfig assign LiveData values directly, these
 * calls must come from the main thread.
 */
package app.hopper.config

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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper

class HopperSettingsViewModel: ViewModel() {

    private val _items = MutableLiveData<ArrayList<TitleValueItem>>()
    private val _isLoading = MutableLiveData<Boolean>()
    private val _saveSuccess = MutableLiveData<Boolean>()
    private val _error = MutableLiveData<String?>()
    /**
     * These defaults match the fallbacks in restoreSettings, so the rows look the same before
     * loading and after loading a store with no saved values.
     */
    var orderType: String = "limit"
    var bidPercentage: String = "0"
    var bidPercentageType: String = "Lower"
    var maxOpenTimeBuy: String = "0"
    /**
     * Empty means submitConfig sends the current session's hopper id instead.
     */
    var hopperId: String = ""

    val items: LiveData<ArrayList<TitleValueItem>>
        get() = _items

    val isLoading: LiveData<Boolean>
        get() = _isLoading

    val saveSuccess: LiveData<Boolean>
        get() = _saveSuccess

    val error: LiveData<String?>
        get() = _error

    private fun rebuildItems() {

        // The list is replaced whole rather than edited. Observers get two rows for non-limit
        // orders and four for limit orders; the check ignores case, so "LIMIT" also shows the bid
        // rows.
        _items.value = arrayListOf<TitleValueItem>().apply {

            this.add(
                TitleValueItem(BaseApplication.getInstance().getString(R.string.order_type), orderType, 2)
            )

            // Bid settings only apply to limit orders
            if (orderType.lowercase() == "limit") {
                this.add(
                    TitleValueItem(BaseApplication.getInstance().getString(R.string.percentage_bid), bidPercentage, 2)
                )
                this.add(
                    TitleValueItem(BaseApplication.getInstance().getString(R.string.percentage_bid_type), bidPercentageType, 2)
                )
            }

            this.add(
                TitleValueItem(BaseApplication.getInstance().getString(R.string.max_time_buy), maxOpenTimeBuy, 2)
            )
        }
    }

    fun submitConfig() {

        // This is set before launching so the loading state shows at once; later updates use
        // postValue because they may run off the main thread.
        _isLoading.value = true

        viewModelScope
            .launch(Dispatchers.IO) {

                try {

                    // These keys are the same ones restoreSettings reads from HopperConfigStore.
                    val values = mutableMapOf<String, Any>()
                    values["buy_order_type"] = orderType
                    values["bid_percentage"] = bidPercentage
                    values["bid_percentage_type"] = bidPercentageType
                    values["max_open_time_buy"] = maxOpenTimeBuy

                    // Falls back to the current session's hopper when no id was set
                    PelmelixHopper.updateConfig(
                        if (hopperId.isNotEmpty()) hopperId else HopperSession.getInstance().hopper?.id ?: "",
                        values
                    ) { hopperConfig, hopperApiError ->

                        _isLoading.postValue(false)

                        // On failure the message is logged to Crashlytics and posted as the error;
                        // a null message is logged as an empty string but posted as null.
                        if (hopperApiError != null) {
                            FirebaseCrashlytics.getInstance().log(hopperApiError.errMessage ?: "")
                            _error.postValue(hopperApiError.errMessage)

                        } else {
                            _saveSuccess.postValue(true)
                        }
                    }

                } catch (e: Exception) {
                    // This covers exceptions thrown while building the map or by updateConfig
                    // itself; clearing loading keeps the screen from staying busy.
                    _isLoading.postValue(false)
                    _error.postValue(e.message)
                }
            }
    }

    fun restoreSettings() {

        // Each key missing from the store takes the same default as the field declarations.
        val buyOrderType = HopperConfigStore.getInstance().settings["buy_order_type"] as String?
        val bidPercentageValue = HopperConfigStore.getInstance().settings["bid_percentage"] as String?
        val bidPercentageType = HopperConfigStore.getInstance().settings["bid_percentage_type"] as String?
        val maxOpenTimeBuy = HopperConfigStore.getInstance().settings["max_open_time_buy"] as String?

        this.orderType = buyOrderType ?: "limit"
        this.bidPercentage = bidPercentageValue ?: "0"
        this.bidPercentageType = bidPercentageType ?: "Lower"
        this.maxOpenTimeBuy = maxOpenTimeBuy ?: "0"

        rebuildItems()
    }

    /**
     * For example, ".5" becomes "0.5" and ",25" becomes "0,25"; an empty value is stored
     * unchanged.
     */
    fun setSetting(type: String, value: String) {

        // Prefix a leading decimal separator with a zero
        val finalValue = if (value.isNotEmpty() && (value.first() == '.' || value.first() == ',')){
            "0$value"
        } else {
            value
        }

        // An unknown type changes no field, but the rows are still rebuilt.
        when (type) {
            "buy_order_type" -> this.orderType = finalValue
            "max_open_time_buy" -> this.maxOpenTimeBuy = finalValue
            "bid_percentage" -> this.bidPercentage = finalValue
            "bid_percentage_type" -> this.bidPercentageType = finalValue
        }

        rebuildItems()
    }

}
