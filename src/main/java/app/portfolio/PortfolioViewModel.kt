/*
 * Holds a hopper's editable portfolio settings and publishes them as TitleValueItem rows through
 * LiveData. The settings are a quote currency, allowed coins joined by "||", a max allocation and
 * a percentage string per coin. loadConfig fills the fields from HopperConfigStore, then asks the
 * exchange which coins are available and builds rows for the allowed coins it returns.
 * onFieldChanged, resetPortfolio and redistributePercentages change the shared fields, and all but
 * percentage edits rebuild the rows. saveConfig sends the current fields through
 * PelmelixHopper.updateConfig and reports loading, success or an error message.
 */
package app.portfolio

import android.util.Log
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.Locale
import unnamed.PelmelixExchange
import unnamed.PelmelixHopper

class PortfolioViewModel : ViewModel() {
    /**
     * Each mutable holder is private so only this class sets values, while observers get the
     * read-only LiveData beside it.
     */
    private val _items = MutableLiveData<ArrayList<TitleValueItem>>()
    val items: LiveData<ArrayList<TitleValueItem>> = _items

    private val _loading = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean> = _loading

    private val _saved = MutableLiveData<Boolean>()
    val saved: LiveData<Boolean> = _saved

    private val _errorMessage = MutableLiveData<String>()
    val errorMessage: LiveData<String> = _errorMessage

    /**
     * Plain string state shared by every method; wherever allowedCoins is split on "||", empty
     * segments are dropped.
     */
    var collectCurrency: String = ""
    var allowedCoins: String = ""
    var maxAmount: String = ""
    /**
     * Maps a coin symbol to its percentage as text, such as "33.33"; entries for coins outside
     * allowedCoins can stay here and are still placed in the saved config.
     */
    var portfolio: MutableMap<String, String> = mutableMapOf()
    /**
     * When empty, saveConfig falls back to the session hopper's id.
     */
    var hopperId: String = ""

    /**
     * Rescales the allowed coins' percentages to total 100 by flooring each share to two decimals
     * and giving the last coin what is left; missing or unparsable values count as 0.
     */
    fun redistributePercentages() {
        val coins = allowedCoins.split("||").filter { it.isNotEmpty() }
        if (coins.isEmpty()) return
        
        // Get the current sum of all percentages
        val currentSum = coins.sumOf { portfolio[it]?.toDoubleOrNull() ?: 0.0 }
        
        // If sum is not positive (e.g. all coins reset), distribute equally
        if (!(currentSum > 0.0)) {
            // With three coins, 100/3 floors to 33.33, the first two get "33.33" and the last gets
            // 100 - 66.66, written as "33.34".
            val equalShare = 100.0 / coins.size
            // Multiplying by 100 before floor truncates to two decimals instead of rounding, so
            // the floored shares never sum past 100.
            val roundedEqualShare = Math.floor(equalShare * 100) / 100
            
            // Set all but the last one
            coins.dropLast(1).forEach { coin ->
                portfolio[coin] = String.format(Locale.US, "%.2f", roundedEqualShare)
            }
            
            // Give the remainder to the last coin
            val remainder = 100.0 - (roundedEqualShare * (coins.size - 1))
            portfolio[coins.last()] = String.format(Locale.US, "%.2f", remainder)
        } else {
            // Distribute remaining percentage proportionally
            var usedPercentage = 0.0
            
            // Calculate the new percentage for each coin (except the last one)
            coins.dropLast(1).forEach { coin ->
                val coinPercentage = portfolio[coin]?.toDoubleOrNull() ?: 0.0
                // Example: 50, 30 and 30 sum to 110, so the first two become 45.45 and 27.27, used
                // is 72.72, and the last coin gets 27.28.
                val normalizedPercentage = (coinPercentage / currentSum) * 100.0
                val roundedPercentage = Math.floor(normalizedPercentage * 100) / 100
                
                portfolio[coin] = String.format(Locale.US, "%.2f", roundedPercentage)
                usedPercentage += roundedPercentage
            }
            
            // Calculate the remainder for the last coin
            val remainingPercentage = 100.0 - usedPercentage
            val lastCoin = coins.last()
            val originalLastPercentage = portfolio[lastCoin]?.toDoubleOrNull() ?: 0.0
            val normalizedLastPercentage = (originalLastPercentage / currentSum) * 100.0
            
            // The last coin takes the remainder so the total comes to exactly 100
            // The earlier shares are floored, so this is never less than its fair share
            val finalPercentage = remainingPercentage
            portfolio[lastCoin] = String.format(Locale.US, "%.2f", finalPercentage)
        }
        
        // Rebuild items to reflect the new percentages
        val updatedCoins = allowedCoins.split("||").filter { it.isNotEmpty() }
        // buildItems posts the new rows; percentages of coins outside allowedCoins are left as
        // they were.
        buildItems(updatedCoins)
    }

    /**
     * Sets loading with setValue, so this must be called on the main thread; the request itself is
     * prepared on the IO dispatcher.
     */
    fun saveConfig() {
        _loading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val config = mutableMapOf<String, Any>()
                config["collect_currency"] = collectCurrency
                config["max_amount_allocated"] = maxAmount
                config["portfolio"] = portfolio

                // Use the hopperId if it's set, otherwise get it from the current session
                val targetHopperId = if (hopperId.isNotEmpty()) hopperId else {
                    // If neither id is available, the update is sent with an empty id.
                    HopperSession.getInstance().hopper?.id ?: ""
                }

                Log.d("PortfolioCoinsAndAmountsConfigDebug", "Saving config for hopper: $targetHopperId")
                Log.d("PortfolioCoinsAndAmountsConfigDebug", "Config data: collect_currency=$collectCurrency, max_amount_allocated=$maxAmount, portfolio=$portfolio")

                // The callback uses postValue because it may run off the main thread; loading is
                // cleared before either outcome is posted.
                PelmelixHopper.updateConfig(targetHopperId, config) { _, error ->
                    _loading.postValue(false)
                    if (error != null) {
                        FirebaseCrashlytics.getInstance().log("Error updating config: ${error.errMessage}")
                        _errorMessage.postValue(error.errMessage)
                    } else {
                        FirebaseCrashlytics.getInstance().log("Successfully updated config")
                        _saved.postValue(true)
                    }
                }
            } catch (e: Exception) {
                // Only exceptions thrown while building or dispatching the request land here;
                // failures reported by updateConfig arrive through the callback instead.
                _loading.postValue(false)
                FirebaseCrashlytics.getInstance().log("Exception while saving: ${e.message}")
                FirebaseCrashlytics.getInstance().recordException(e)
                _errorMessage.postValue(e.message)
            }
        }
    }

    /**
     * Zeroes only the allowed coins, so a following redistributePercentages call sees a zero sum
     * and splits 100 equally.
     */
    fun resetPortfolio() {
        val coins = allowedCoins.split("||").filter { it.isNotEmpty() }
        coins.forEach { coin ->
            portfolio[coin] = "0.0"
        }

        // Rebuild items to reflect the reset
        val updatedCoins = allowedCoins.split("||").filter { it.isNotEmpty() }
        buildItems(updatedCoins)
    }

    /**
     * Overwrites collectCurrency, allowedCoins and maxAmount from the store, and any missing key
     * becomes an empty string.
     */
    fun loadConfig() {
        val configStore = HopperConfigStore.getInstance()
        val config = configStore.values

        collectCurrency = config["collect_currency"]?.toString() ?: ""
        allowedCoins = config["allowed_coins"]?.toString() ?: ""
        maxAmount = config["max_amount_allocated"]?.toString() ?: ""

        // Load portfolio data
        try {
            val hopperConfig = configStore.config
            val portfolioData = hopperConfig?.portfolio
            val jsonString = portfolioData?.toString()
            // The portfolio is read from its toString form, expected as "{KEY=VALUE, KEY=VALUE}";
            // any other shape leaves the current map unchanged.
            if (jsonString != null && jsonString.startsWith("{") && jsonString.endsWith("}")) {
                val pairs = jsonString.trim('{', '}').split(", ")
                // A pair without "=" throws during destructuring and is caught below, and the
                // entries parsed before it remain in the map.
                portfolio.clear()

                pairs.forEach { pair ->
                    val (key, value) = pair.split("=")
                    portfolio[key] = value
                }
            }
        } catch (e: Exception) {
            // Parse failures are logged and recorded, and the exchange lookup below still runs.
            FirebaseCrashlytics.getInstance().log("Error parsing portfolio data: ${e.message}")
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        // Fetch available coins from exchange
        viewModelScope.launch(Dispatchers.IO) {
            val hopper = HopperSession.getInstance().hopper
            val exchange = hopper?.exchange ?: ""
            
            // Rows are built only in this callback, so loadConfig posts no items until the
            // exchange answers.
            PelmelixExchange.getBaseCurrencyFromExchange(exchange, collectCurrency) { availableCoins, error ->
                if (!viewModelScope.isActive) return@getBaseCurrencyFromExchange
                if (error != null) {
                    FirebaseCrashlytics.getInstance().log("Error fetching available coins: ${error.errMessage}")
                    // Fall back to the unfiltered allowed coins
                    val coins = if (allowedCoins.isEmpty()) emptyList() else allowedCoins.split("||").filter { it.isNotEmpty() }
                    // On error every allowed coin is shown, unfiltered.
                    buildItems(coins)
                } else {
                    // When there is no error but the map is null, no rows are posted.
                    if (availableCoins != null) {
                        // Convert available coins map to list of symbols
                        val availableCoinSymbols = availableCoins.toList().map { it.first.uppercase() }
                        
                        // Filter current allowedCoins against available symbols
                        val currentCoins = if (allowedCoins.isEmpty()) emptyList() else allowedCoins.split("||").filter { it.isNotEmpty() }
                        val filteredCoins = currentCoins.filter { it in availableCoinSymbols }
                        
                        // Filtering changes only the rows; allowedCoins and portfolio still hold
                        // the unavailable coins.
                        buildItems(filteredCoins)
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the full list in a fixed order: quote currency, allowed-coin count, max amount, a
     * total row with the fixed value "0.00", then one row per coin in the given order.
     */
    private fun buildItems(coins: List<String>) {
        val list = ArrayList<TitleValueItem>()
        list.add(
            TitleValueItem(
                BaseApplication.instance.getString(R.string.quote_currency),
                collectCurrency,
                2
            )
        )
        list.add(
            TitleValueItem(
                BaseApplication.instance.getString(R.string.allowed_coins),
                "${coins.size} coins selected",
                2
            )
        )
        list.add(
            TitleValueItem(
                BaseApplication.instance.getString(R.string.max_amount_allocated),
                maxAmount,
                2
            )
        )

        // Add total percentage
        list.add(
            TitleValueItem(
                "Portfolio Total",
                "0.00",
                5
            )
        )

        // A coin without a stored percentage is shown as "0.0".
        coins.forEach { coin ->
            val percentage = portfolio[coin] ?: "0.0"
            list.add(
                TitleValueItem(
                    coin,
                    percentage,
                    4
                )
            )
        }
        // postValue lets this run on the exchange callback's thread, and posts made in quick
        // succession may be merged so observers see only the last list.
        _items.postValue(list)
    }

    /**
     * Routes an edit by its type key and ignores unknown keys; a value starting with a separator
     * gets a leading zero, so ".5" becomes "0.5" and ",5" becomes "0,5".
     */
    fun onFieldChanged(type: String, value: String) {
        // Handle values that start with a decimal point by adding a leading zero
        val formattedValue = if (value.firstOrNull() == '.' || value.firstOrNull() == ',') {
            "0$value"
        } else {
            value
        }
        
        when {
            type == "collect_currency" -> {
                collectCurrency = formattedValue
                // Rebuild items with the new quote currency
                val coins = allowedCoins.split("||").filter { it.isNotEmpty() }
                buildItems(coins)
            }

            type == "allowed_coins" -> {
                allowedCoins = formattedValue
                // Rebuild items from the new allowed coins
                val coins = formattedValue.split("||").filter { it.isNotEmpty() }
                buildItems(coins)
            }

            type == "max_amount_allocated" -> {
                maxAmount = formattedValue
                val coins = allowedCoins.split("||").filter { it.isNotEmpty() }
                buildItems(coins)
            }

            // A percentage edit updates only the map and posts no rows, and the other coins are
            // not rescaled until redistributePercentages runs.
            type.startsWith("percentage_") -> {
                val coin = type.removePrefix("percentage_")
                portfolio[coin] = formattedValue
            }
        }
    }
}
