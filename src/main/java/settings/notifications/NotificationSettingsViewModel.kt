/*
 * Keeps four email notification flags as strings and exposes them as four list rows through items.
 * fetchPrefs loads preferences from the server, then reads the flags from HopperConfigStore and
 * rebuilds the rows. updateSetting changes one flag locally from a switch. saveSettings sends all
 * four flags to the server for a hopper. Progress, failures and a successful save are reported
 * through loading, error and updated.
 */
package settings.notifications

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
import unnamed.PelmelixUser

/**
 * ViewModel for Notification Settings
 * Manages notification preferences via API
 */
class NotificationSettingsViewModel : ViewModel() {
    // Notification preferences
    var tradeEmail: String = "0"
    /**
     * Each flag defaults to "0" and matches the send_*_email key of the same name in saveSettings
     * and applyCachedSettings.
     */
    var tradeErrorEmail: String = "0"
    var cancelledEmail: String = "0"
    var portfolioSummaryEmail: String = "0"

    /**
     * Holds a copy of the last map fetched, or an empty map when the result was null.
     */
    var config: Map<String, String> = mutableMapOf()
    /**
     * When this is empty, saveSettings uses the session's current hopper id.
     */
    var hopperId = ""

    private val _items = MutableLiveData<ArrayList<TitleValueItem>>()
    val items: LiveData<ArrayList<TitleValueItem>> get() = _items

    private val _loading = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean> get() = _loading

    private val _updated = MutableLiveData<Boolean>()
    val updated: LiveData<Boolean> get() = _updated

    private val _error = MutableLiveData<String>()
    val error: LiveData<String> get() = _error

    /**
     * Build the list of notification settings items
     */
    private fun buildItems() {
        // Rows always come in the same order (trade, trade error, cancelled, portfolio summary),
        // each with viewType 3 and the flag's current string as its value.
        val list = ArrayList<TitleValueItem>()

        // Trade
        list.add(
            TitleValueItem(
                title = BaseApplication.getInstance().getString(R.string.trade),
                value = tradeEmail,
                viewType = 3
            )
        )

        // Trade error
        list.add(
            TitleValueItem(
                title = BaseApplication.getInstance().getString(R.string.trade_error),
                value = tradeErrorEmail,
                viewType = 3
            )
        )

        // Trade cancelled
        list.add(
            TitleValueItem(
                title = BaseApplication.getInstance().getString(R.string.trade_cancelled),
                value = cancelledEmail,
                viewType = 3
            )
        )

        // Portfolio summary/rebalance
        list.add(
            TitleValueItem(
                title = BaseApplication.getInstance().getString(R.string.portfolio_summary_rebalance),
                value = portfolioSummaryEmail,
                viewType = 3
            )
        )

        // postValue lets this run from the IO coroutine as well as from the main thread.
        _items.postValue(list)
    }

    /**
     * Fetch notification preferences from API
     */
    fun fetchPrefs() {
        // Uses .value, so the caller must be on the main thread.
        _loading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The callback clears loading in both branches. The catch only covers exceptions
                // thrown while starting the call.
                PelmelixUser.getMobilePushNotificationPrefs { result, err ->
                    if (err != null) {
                        // A null message is logged as an empty string.
                        FirebaseCrashlytics.getInstance().log(err.errMessage ?: "")
                        _error.postValue(err.errMessage)
                    } else {
                        config = result?.toMutableMap() ?: mutableMapOf()
                        // The flags are read from HopperConfigStore, not from the config just
                        // stored.
                        applyCachedSettings()
                    }
                    _loading.postValue(false)
                }
            } catch (e: Exception) {
                _loading.postValue(false)
                _error.postValue(e.message)
            }
        }
    }

    /**
     * Save notification settings to API
     */
    fun saveSettings() {
        _loading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Keys match those read in applyCachedSettings, so a saved value round-trips under
                // the same name.
                val settings = mutableMapOf<String, String>()
                settings["send_trade_email"] = tradeEmail
                settings["send_trade_error_email"] = tradeErrorEmail
                settings["send_cancelled_email"] = cancelledEmail
                settings["send_portfolio_summary_email"] = portfolioSummaryEmail

                // Use provided hopperId or fallback to accessor
                val selectedHopperId = if (hopperId.isNotEmpty()) {
                    hopperId
                } else {
                    // If neither source has an id, an empty string is sent.
                    HopperSession.accessor.getInstance().hopper?.id ?: ""
                }

                // Loading is cleared first, then either error or updated is posted.
                PelmelixHopper.updateConfig(selectedHopperId, settings) { _, err ->
                    _loading.postValue(false)
                    if (err != null) {
                        FirebaseCrashlytics.getInstance().log(err.errMessage ?: "")
                        _error.postValue(err.errMessage)
                    } else {
                        // updated is only ever set to true, and only here.
                        _updated.postValue(true)
                    }
                }
            } catch (e: Exception) {
                _loading.postValue(false)
                _error.postValue(e.message)
            }
        }
    }

    /**
     * Apply cached settings from HopperConfigStore
     */
    fun applyCachedSettings() {
        // Get config from HopperConfigStore
        val configStore = HopperConfigStore.getInstance().values


        // A missing key gives "0". For example, a store holding only send_trade_email="1" yields
        // tradeEmail "1" and "0" for the other three.
        tradeEmail = configStore["send_trade_email"] ?: "0"
        tradeErrorEmail = configStore["send_trade_error_email"] ?: "0"
        cancelledEmail = configStore["send_cancelled_email"] ?: "0"
        portfolioSummaryEmail = configStore["send_portfolio_summary_email"] ?: "0"

        buildItems()
    }

    /**
     * Update a local setting (for switches to reflect UI state)
     */
    fun updateSetting(type: String, value: String) {
        // An unrecognised type changes no flag, but the list is still rebuilt and posted.
        when (type) {
            "send_trade_email" -> tradeEmail = value
            "send_trade_error_email" -> tradeErrorEmail = value
            "send_cancelled_email" -> cancelledEmail = value
            "send_portfolio_summary_email" -> portfolioSummaryEmail = value
        }
        buildItems()
    }
}
