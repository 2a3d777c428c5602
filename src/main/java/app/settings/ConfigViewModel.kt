/*
 * Holds a hopper's settings as editable strings, turns them into sectioned title/value rows, and
 * sends them to PelmelixHopper to be saved. loadConfig fills the fields from HopperConfigStore,
 * and updateSetting changes one field; both then republish the rows through LiveData. submitConfig
 * packs the fields into a map under the store's key names and passes it to saveConfig. saveConfig
 * sets loading while the update runs on the IO dispatcher, then reports either saveDone or
 * errorMessage.
 */
package app.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.analytics.HopperSession
import config.HopperConfigStore
import app.onboarding.model.TitleValueItem

import kotlin.math.ceil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.PelmelixHopper

class ConfigViewModel : ViewModel() {

    /**
     * The private mutable holders are exposed below as read-only LiveData; rows is replaced with a
     * whole new list on each publish.
     */
    private val _rows = MutableLiveData<ArrayList<TitleValueItem>>()
    private val _loading = MutableLiveData<Boolean>()
    private val _saveDone = MutableLiveData<Boolean>()
    private val _errorMessage = MutableLiveData<String>()

    val rows: LiveData<ArrayList<TitleValueItem>> get() = _rows
    val loading: LiveData<Boolean> get() = _loading
    val saveDone: LiveData<Boolean> get() = _saveDone
    val errorMessage: LiveData<String> get() = _errorMessage

    /**
     * Each field holds one config key as text; an empty string means unset and shows as an empty
     * row value.
     */
    var buyOrderType = ""
    var bidPercentage = ""
    var bidPercentageType = ""
    var maxOpenTimeBuy = ""
    var maxOpenPositions = ""
    var maxOpenPositionsPerCoin = ""
    var oneOpenOrder = ""
    var onlyWhenPositive = ""
    var onlyWhenPositiveTime = ""
    var cooldown = ""
    var cooldownWhen = ""
    var cooldownCount = ""
    var cooldownVal = ""
    var onlyWhenNew = ""
    var onlyWhenNewRange = ""
    var autoMergePositions = ""
    /**
     * loadConfig never sets hopperId; while it stays empty, submitConfig falls back to the
     * session's hopper id.
     */
    var hopperId = ""

    fun loadConfig() {
        val cfg = HopperConfigStore.getInstance().getValues()
        // A key that is absent or null gives an empty string; a value of any other type fails the
        // cast.
        buyOrderType = cfg["buy_order_type"] as String? ?: ""
        bidPercentage = cfg["bid_percentage"] as String? ?: ""
        bidPercentageType = cfg["bid_percentage_type"] as String? ?: ""
        maxOpenTimeBuy = cfg["max_open_time_buy"] as String? ?: ""
        maxOpenPositions = cfg["max_open_positions"] as String? ?: ""
        maxOpenPositionsPerCoin = cfg["max_open_positions_per_coin"] as String? ?: ""
        oneOpenOrder = cfg["one_open_order"] as String? ?: ""
        onlyWhenPositive = cfg["only_when_positive"] as String? ?: ""
        onlyWhenPositiveTime = cfg["only_when_positive_time"] as String? ?: ""
        cooldown = cfg["cooldown"] as String? ?: ""
        cooldownWhen = cfg["cooldown_when"] as String? ?: ""
        cooldownCount = cfg["cooldown_count"] as String? ?: ""
        cooldownVal = cfg["cooldown_val"] as String? ?: ""
        onlyWhenNew = cfg["only_when_new"] as String? ?: ""
        onlyWhenNewRange = cfg["only_when_new_range"] as String? ?: ""
        autoMergePositions = cfg["auto_merge_positions"] as String? ?: ""
        // Rows are published only after every field is set, so observers get one list built from
        // the loaded values.
        publishRows()
    }

    fun saveConfig(cfg: String, config: Map<String, Any>) {
        // This uses setValue, so saveConfig must be called on the main thread; the callback uses
        // postValue, which works from any thread.
        _loading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            // The first callback argument is ignored; whether errorInfo is null decides between
            // saveDone and the error message.
            PelmelixHopper.updateConfig(cfg, config) { _, errorInfo ->
                _loading.postValue(false)
                if (errorInfo != null) {
                    _errorMessage.postValue(errorInfo.errMessage)
                } else {
                    _saveDone.postValue(true)
                }
            }
        }
    }

    fun publishRows() {
        // setValue needs the main thread, so publishRows, loadConfig and updateSetting must all be
        // called from it.
        _rows.value = buildRows()
    }

    fun updateSetting(type: String, value: String) {
        // A value starting with a decimal separator gets a leading zero
        val fixed = if (value.isNotEmpty() && (value.first() == '.' || value.first() == ',')) "0$value" else value
        // A type that matches no branch changes nothing, but the rows are still republished.
        when (type) {
            "buy_order_type" -> buyOrderType = fixed
            "bid_percentage" -> bidPercentage = fixed
            "bid_percentage_type" -> bidPercentageType = fixed
            "max_open_time_buy" -> maxOpenTimeBuy = fixed
            "max_open_positions" -> maxOpenPositions = fixed
            "max_open_positions_per_coin" -> maxOpenPositionsPerCoin = fixed
            "one_open_order" -> oneOpenOrder = fixed
            "only_when_positive" -> onlyWhenPositive = fixed
            "only_when_positive_time" -> onlyWhenPositiveTime = fixed
            "cooldown" -> cooldown = fixed
            "cooldown_when" -> cooldownWhen = fixed
            "cooldown_count" -> cooldownCount = fixed
            "cooldown_val" -> cooldownVal = fixed
            "only_when_new" -> onlyWhenNew = fixed
            "only_when_new_range" -> onlyWhenNewRange = fixed
            "auto_merge_positions" -> autoMergePositions = fixed
        }
        publishRows()
    }

    /**
     * The third argument 1 marks the section headers, each with an empty value; 2 and 3 mark the
     * setting rows beneath them.
     */
    fun buildRows(): ArrayList<TitleValueItem> {
        val rows = ArrayList<TitleValueItem>()

        rows.add(TitleValueItem("Bid", "", 1))
        rows.add(TitleValueItem("Order Type", buyOrderType, 2))
        rows.add(TitleValueItem("Percentage Bid", bidPercentage, 2))
        rows.add(TitleValueItem("Percentage Bid Type", bidPercentageType, 2))

        rows.add(TitleValueItem("Open", "", 1))
        rows.add(TitleValueItem("Max Time Buy", maxOpenTimeBuy, 2))
        rows.add(TitleValueItem("Max Open Positions", maxOpenPositions, 2))
        rows.add(TitleValueItem("Max Perc Open", maxOpenPositionsPerCoin, 2))
        // Number of positions allowed per coin, at least one once both values are set
        val maxPos = if (maxOpenPositions.isNotEmpty() && maxOpenPositionsPerCoin.isNotEmpty()) {
            val maxPosDouble = maxOpenPositions.toDoubleOrNull() ?: 0.0
            val percPerCoin = maxOpenPositionsPerCoin.toDoubleOrNull() ?: 0.0
            // With 10 positions and 25 percent, 10 * 0.25 = 2.5 rounds up to 3; with 10 and 1
            // percent, 0.1 rounds up to 1. Text that doesn't parse counts as 0.0, so the product
            // is 0 and is raised to 1.
            ceil(maxPosDouble * (percPerCoin / 100.0)).toInt().coerceAtLeast(1)
        } else {
            0
        }
        // This count exists only for display; submitConfig doesn't send it.
        rows.add(TitleValueItem("Max Num Pos", maxPos.toString(), 2))
        rows.add(TitleValueItem("Only One Per Coin", oneOpenOrder, 3))

        rows.add(TitleValueItem("Pos Pairs", "", 1))
        rows.add(TitleValueItem("Only Buy Pos", onlyWhenPositive, 3))
        rows.add(TitleValueItem("Pos Pair Timeframe", onlyWhenPositiveTime, 2))

        rows.add(TitleValueItem("Cooldown", "", 1))
        rows.add(TitleValueItem("Enable Cooldown", cooldown, 3))
        rows.add(TitleValueItem("Cooldown When", cooldownWhen, 2))
        rows.add(TitleValueItem("Cooldown Period", cooldownVal, 2))
        rows.add(TitleValueItem("Cooldown Count", cooldownCount, 2))

        rows.add(TitleValueItem("Positions", "", 1))
        rows.add(TitleValueItem("Only Buy if Not Already in Positions", onlyWhenNew, 3))
        rows.add(TitleValueItem("Percent Range", onlyWhenNewRange, 2))
        rows.add(TitleValueItem("Auto Merge Positions", autoMergePositions, 3))

        return rows
    }

    fun submitConfig() {
        // Only max_open_positions is sent as an Int, with 0 for empty or non-numeric text; every
        // other value goes as its string.
        val cfgMap = mapOf(
            "buy_order_type" to buyOrderType,
            "bid_percentage" to bidPercentage,
            "bid_percentage_type" to bidPercentageType,
            "max_open_time_buy" to maxOpenTimeBuy,
            "max_open_positions" to (maxOpenPositions.toIntOrNull() ?: 0),
            "max_open_positions_per_coin" to maxOpenPositionsPerCoin,
            "one_open_order" to oneOpenOrder,
            "only_when_positive" to onlyWhenPositive,
            "only_when_positive_time" to onlyWhenPositiveTime,
            "cooldown" to cooldown,
            "cooldown_when" to cooldownWhen,
            "cooldown_count" to cooldownCount,
            "cooldown_val" to cooldownVal,
            "only_when_new" to onlyWhenNew,
            "only_when_new_range" to onlyWhenNewRange,
            "auto_merge_positions" to autoMergePositions
        )
        // The Elvis belongs to the else branch, so an empty hopperId with no session hopper sends
        // an empty id.
        val id = if (hopperId.isNotEmpty()) hopperId else HopperSession.getInstance().getHopper()?.id ?: ""
        saveConfig(id, cfgMap)
    }
}
