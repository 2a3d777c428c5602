/*
 * Loads marketplace portfolio bots, keeps those matching the exchange and quote currency in the
 * shared TradingBotConfig, sorts them by profit and publishes an ApiResult through botsResult.
 * Loading starts in init and again on each refreshBots call. Results arrive through postValue, so
 * observers get them later. checkCredentials sets a separate flag from the same config.
 */
package app.portfolio2

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.botconfig.TradingBotConfig
import app.result.ApiResult
import pelmelix.android.sdk.SharedModels.Marketplace.Models.MarketPortfolioBot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixMarketplace

class PortfolioBotsViewModel : ViewModel() {

    private val botsResult: MutableLiveData<ApiResult<List<MarketPortfolioBot>>> = MutableLiveData()
    
    private val hasCredentials = MutableLiveData<Boolean>()

    init {
        // Observers first see an EmptyResult until the request succeeds or fails.
        botsResult.postValue(ApiResult.EmptyResult())
        loadBots()
    }

    fun loadBots() {
        viewModelScope.launch(Dispatchers.IO) {
            PelmelixMarketplace.getMarketPortfolioBots { list, error ->
                if (error != null) {
                    Log.i("Portfolio Bots Error", error.errMessage.toString())
                    botsResult.postValue(ApiResult.ErrorResult(error.errMessage))
                } else {
                    // On success the code moves to the main dispatcher to read the config and
                    // filter. An error is posted straight from the callback.
                    viewModelScope.launch(Dispatchers.Main) {
                        Log.i("Portfolio Bots Success", list.toString())
                        
                        val config = TradingBotConfig.getInstance()
                        // A missing exchange becomes an empty filter, which lets every exchange
                        // through. A missing quote currency defaults to USDT.
                        val filterExchange = config.exchange?.key?.lowercase() ?: ""
                        val filterQuoteCurrency = config.quoteCurrency?.uppercase() ?: "USDT"
                        
                        // Matching ignores case, and bots with a null or empty quote currency are
                        // always kept. Example: with exchange key Binance and quote usdt, a
                        // binance bot quoting USDT passes, while one quoting BTC is dropped.
                        val filteredBots = (list ?: emptyList()).let { bots ->
                            bots.filter { bot ->
                                (filterExchange.isEmpty() || bot.exchange?.lowercase() == filterExchange)
                            }.filter { bot ->
                                (bot.quoteCurrency?.uppercase() == filterQuoteCurrency || bot.quoteCurrency.isNullOrEmpty())
                            }
                        }
                        
                        val sortedBots = sortBots(filteredBots)
                        
                        Log.i("Filtered Portfolio Bots", "Original: ${list?.size}, Filtered: ${filteredBots.size}")
                        Log.i("Filter Parameters", "Exchange: $filterExchange, Quote Currency: $filterQuoteCurrency")
                        Log.i("Sorting", "Bots sorted by profit (highest first)")
                        
                        botsResult.postValue(ApiResult.ValueResult(sortedBots))
                    }
                }
            }
        }
    }

    fun refreshBots(): LiveData<ApiResult<List<MarketPortfolioBot>>> {
        loadBots()
        // This returns the same LiveData at once, which keeps the previous result until the new
        // load posts.
        return botsResult
    }

    // Bots without a profit value go last
    private class ProfitNullComparator : Comparator<MarketPortfolioBot> {
        override fun compare(bot1: MarketPortfolioBot, bot2: MarketPortfolioBot): Int {
            // false sorts before true, so bots with a profit come first.
            return compareValues(bot1.profit == null, bot2.profit == null)
        }
    }

    // Ties of the given comparator are ordered by parsed profit, highest first
    private class ProfitComparator(private val comparator: Comparator<MarketPortfolioBot>) : Comparator<MarketPortfolioBot> {
        override fun compare(bot1: MarketPortfolioBot, bot2: MarketPortfolioBot): Int {
            var result = comparator.compare(bot1, bot2)
            if (result == 0) {
                // Unparsable profit ranks as Double.NEGATIVE_INFINITY, and null profits only tie with each
                // other here.
                val profit1 = try { bot1.profit?.toDouble() ?: Double.NEGATIVE_INFINITY } catch (e: NumberFormatException) { Double.NEGATIVE_INFINITY }
                val profit2 = try { bot2.profit?.toDouble() ?: Double.NEGATIVE_INFINITY } catch (e: NumberFormatException) { Double.NEGATIVE_INFINITY }
                // The arguments are swapped to sort in descending order. Example: profits 5.2,
                // null and abc sort as 5.2, abc, null, because abc ties with 5.2 in the null check
                // and then ranks lowest.
                result = compareValues(profit2, profit1)
            }
            return result
        }
    }

    private fun sortBots(bots: List<MarketPortfolioBot>): List<MarketPortfolioBot> {
        return bots.sortedWith(ProfitComparator(ProfitNullComparator()))
    }

    fun checkCredentials() {
        val config = TradingBotConfig.getInstance()
        // This sets value directly, so it must run on the main thread.
        hasCredentials.value = config.portfolioBot != null
    }

    fun getHasCredentials(): LiveData<Boolean> {
        return hasCredentials
    }
}
