/*
 * Keeps the trailing stop-loss settings as string LiveData fields, filled from the shared
 * HopperConfigStore settings map when the view model is created. saveSetting cleans a value, sets
 * the matching field, writes it back into the store's map and rebuilds the display rows.
 * buildSettingsMap takes a snapshot of the fields using the same defaults as loadSettings. The
 * rows only read the fields when buildRows runs, so every change to a field must be followed by
 * buildRows.
 */
package app.stoploss

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import config.HopperConfigStore
import app.onboarding.model.TitleValueItem
import kotlinx.coroutines.launch

class TrailingStopLossViewModel : ViewModel() {

    companion object {

        /**
         * These keys are shared by the store map, the when dispatch in saveSetting and
         * buildSettingsMap, so renaming one changes which stored setting is read and written.
         */
        private const val KEY_TRAILING = "stop_loss_trailing"
        private const val KEY_TRAILING_PCT = "stop_loss_trailing_percentage"
        private const val KEY_TRAILING_ARM = "stop_loss_trailing_arm"
        private const val KEY_TRAILING_ONLY = "stop_loss_trailing_only"
        private const val KEY_RESET = "trailing_stop_loss_reset"
        private const val KEY_PROFIT = "trailing_stop_loss_profit"
        private const val KEY_TIMEOUT_UNIT = "trailing_stop_loss_timeout_val"
        private const val KEY_TIMEOUT_COUNT = "trailing_stop_loss_timeout_count"

    }

    private val trailingEnabled = MutableLiveData<String>()
    private val trailingPercentage = MutableLiveData<String>()
    private val trailingArm = MutableLiveData<String>()
    private val trailingOnly = MutableLiveData<String>()
    private val stopLossReset = MutableLiveData<String>()
    private val profitOnly = MutableLiveData<String>()
    private val timeoutCount = MutableLiveData<String>()
    private val timeoutUnit = MutableLiveData<String>()
    /**
     * buildRows replaces this list with a new one each time rather than changing it in place.
     */
    private val rows = MutableLiveData<ArrayList<TitleValueItem>>()

    fun getTrailingEnabled(): LiveData<String> = trailingEnabled
    fun getTrailingPercentage(): LiveData<String> = trailingPercentage
    fun getTrailingArm(): LiveData<String> = trailingArm
    fun getTrailingOnly(): LiveData<String> = trailingOnly
    fun getStopLossReset(): LiveData<String> = stopLossReset
    fun getProfitOnly(): LiveData<String> = profitOnly
    fun getTimeoutCount(): LiveData<String> = timeoutCount
    fun getTimeoutUnit(): LiveData<String> = timeoutUnit
    fun getRows(): LiveData<ArrayList<TitleValueItem>> = rows

    /**
     * Runs once per instance, so the fields hold values before any observer attaches.
     */
    init {
        loadSettings()
    }

    /**
     * Missing keys fall back to defaults: "0" for the flags and the count, empty for the two
     * percentages, and "day(s)" for the timeout unit. Calling it again re-reads the store and
     * overwrites all eight fields.
     */
    fun loadSettings() {
        val settings = HopperConfigStore.getInstance().getSettings()
        trailingEnabled.value = settings[KEY_TRAILING] ?: "0"
        trailingPercentage.value = settings[KEY_TRAILING_PCT] ?: ""
        trailingArm.value = settings[KEY_TRAILING_ARM] ?: ""
        trailingOnly.value = settings[KEY_TRAILING_ONLY] ?: "0"
        stopLossReset.value = settings[KEY_RESET] ?: "0"
        profitOnly.value = settings[KEY_PROFIT] ?: "0"
        timeoutCount.value = settings[KEY_TIMEOUT_COUNT] ?: "0"
        timeoutUnit.value = settings[KEY_TIMEOUT_UNIT] ?: "day(s)"
        buildRows()
    }

    fun saveSetting(key: String, value: String) {
        // viewModelScope runs on the main dispatcher, which is why the fields' value can be set
        // directly here.
        viewModelScope.launch {
            // A value starting with a decimal separator gets a leading zero
            val cleanValue = if (value.isNotEmpty() && (value.first() == '.' || value.first() == ','))
                "0$value"
            else
                value
            // For example ".5" is stored as "0.5" and ",25" as "0,25", and an empty value skips
            // the check. A key outside the eight constants updates no field but is still written
            // to the store below.
            when (key) {
                KEY_TRAILING -> trailingEnabled.value = cleanValue
                KEY_TRAILING_PCT -> trailingPercentage.value = cleanValue
                KEY_TRAILING_ARM -> trailingArm.value = cleanValue
                KEY_TRAILING_ONLY -> trailingOnly.value = cleanValue
                KEY_RESET -> stopLossReset.value = cleanValue
                KEY_PROFIT -> profitOnly.value = cleanValue
                KEY_TIMEOUT_COUNT -> timeoutCount.value = cleanValue
                KEY_TIMEOUT_UNIT -> timeoutUnit.value = cleanValue
            }
            // Writes straight into the map that getSettings returns, which is the same map
            // loadSettings reads.
            HopperConfigStore.getInstance().getSettings()[key] = cleanValue
            buildRows()
        }
    }

    /**
     * Reads only the fields, not the store, and applies the same fallbacks as loadSettings.
     */
    fun buildSettingsMap(): Map<String, Any> = mapOf(
        KEY_TRAILING to (trailingEnabled.value ?: "0"),
        KEY_TRAILING_PCT to (trailingPercentage.value ?: ""),
        KEY_TRAILING_ARM to (trailingArm.value ?: ""),
        KEY_TRAILING_ONLY to (trailingOnly.value ?: "0"),
        KEY_RESET to (stopLossReset.value ?: "0"),
        KEY_PROFIT to (profitOnly.value ?: "0"),
        KEY_TIMEOUT_COUNT to (timeoutCount.value ?: "0"),
        KEY_TIMEOUT_UNIT to (timeoutUnit.value ?: "day(s)")
    )

    /**
     * The third argument groups the rows: flag rows pass 3, percentage rows pass 2 and the timeout
     * row passes 4.
     */
    fun buildRows() {
        rows.value = ArrayList<TitleValueItem>().apply {
            add(TitleValueItem("Enabled", trailingEnabled.value ?: "0", 3))
            add(TitleValueItem("Trailing stop-loss %", trailingPercentage.value ?: "", 2))
            add(TitleValueItem("Arm trailing stop-loss %", trailingArm.value ?: "", 2))
            add(TitleValueItem("Use trailing stop-loss only", trailingOnly.value ?: "0", 3))
            add(TitleValueItem("Reset stop-loss", stopLossReset.value ?: "0", 3))
            add(TitleValueItem("Only sell in profit", profitOnly.value ?: "0", 3))
            // The timeout row uses the unit as its title and the count as its value, so with the
            // defaults its title is "day(s)" and its value is "0".
            add(TitleValueItem(timeoutUnit.value ?: "day(s)", timeoutCount.value ?: "0", 4))
        }
    }

}
