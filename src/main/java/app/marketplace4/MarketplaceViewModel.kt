/*
 * Fetches marketplace copy bots and exposes them to the UI as LiveData holding an ApiResult.
 * Loading starts when the view model is created: the state is reset to an empty result, then two
 * marketplace requests are sent, each with a callback object that holds this view model. The
 * copy-bot callback filters and sorts the list before posting it. The portfolio callback only logs
 * its data, but both callbacks post errors to the same state.
 */
package app.marketplace4

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.botconfig.TradingBotConfig
import app.result.ApiResult

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import pelmelix.android.sdk.SharedModels.Marketplace.Models.MarketCopyBot
import pelmelix.android.sdk.SharedModels.Marketplace.Models.MarketPortfolioBot

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.PelmelixMarketplace

class MarketplaceViewModel : ViewModel()  {

    /**
     * Kept public so the nested callbacks can post to it; every result lands in this single
     * holder.
     */
    val mutableState = MutableLiveData<ApiResult<List<MarketCopyBot>>>(ApiResult.EmptyResult())
    private val state: LiveData<ApiResult<List<MarketCopyBot>>> = mutableState

    init {
        loadMarkets()
    }

    fun getStateData() : LiveData<ApiResult<List<MarketCopyBot>>>{
        return state
    }

    /**
     * Returns the same LiveData as getStateData.
     */
    fun getMarketCopyBotsData() : LiveData<ApiResult<List<MarketCopyBot>>>{
        return state
    }

    fun loadMarkets(){
        // postValue delivers the empty result to observers on the main thread.
        viewModelScope.launch(Dispatchers.Main) {
            mutableState.postValue(ApiResult.EmptyResult())
        }
        viewModelScope.launch(Dispatchers.IO){
            // Both requests are sent back to back, and their callbacks may arrive in either order.
            PelmelixMarketplace.getMarketCopyBots(MarketCopyBotsCallback(this@MarketplaceViewModel))
            PelmelixMarketplace.getMarketPortfolioBots(PortfolioBotsCallback(this@MarketplaceViewModel))
        }
    }

     class MarketCopyBotsCallback(private val viewModel: MarketplaceViewModel) : ((List<MarketCopyBot>?, HopperAPIError?) -> Unit){



        override operator fun invoke(data: List<MarketCopyBot>?, err: HopperAPIError?) {
            handleResult(data, err)
        }

        // Orders bots by average profit, highest first; a missing value counts as 0.0
        private class ProfitComparator : Comparator<MarketCopyBot> {
            override fun compare(p0: MarketCopyBot, p1: MarketCopyBot): Int {
                // Arguments are swapped for descending order: if p0 has "1.0" and p1 has "2.5",
                // then 2.5.compareTo(1.0) is positive, so p1 comes first.
                return (p1.stats?.lanveZo ?: "0.0").toDouble().compareTo((p0.stats?.lanveZo ?: "0.0").toDouble())
            }
        }

        private fun handleResult(data: List<MarketCopyBot>?, err : HopperAPIError?){
           if (err != null){
               Log.i("onboardingExchanges", err.status.toString())
               viewModel.mutableState.postValue(ApiResult.ErrorResult(err.errMessage))
           }else{

               viewModel.viewModelScope.launch(Dispatchers.Main) {
                   // Matching ignores case. When both the bot's exchange and the config label are
                   // null, they count as equal. Null data posts a ValueResult holding null.
                   val filteredBots = data?.filter { bot ->
                       bot.freeTrial  == "1" &&
                       bot.exchange?.lowercase(Locale.ROOT) == TradingBotConfig.instance.label?.lowercase(Locale.ROOT)
                               && bot.quoteCurrency?.lowercase(Locale.ROOT) == TradingBotConfig.instance.quoteCurrency?.lowercase(Locale.ROOT)
                   }?.sortedWith(ProfitComparator())
                   viewModel.mutableState.postValue(ApiResult.ValueResult(filteredBots))
               }
           }
        }
    }

    class PortfolioBotsCallback(private val viewModel: MarketplaceViewModel) : ((List<MarketPortfolioBot>?, HopperAPIError?) -> Unit){

        override operator fun invoke(data: List<MarketPortfolioBot>?, err: HopperAPIError?) {
            handleResult(data, err)
        }

        private fun handleResult(data: List<MarketPortfolioBot>?, err : HopperAPIError?){
            if (err != null){
                Log.i("onboardingExchanges", err.errMessage.toString())
                // A portfolio error replaces whatever copy-bot result was posted before it.
                viewModel.mutableState.postValue(ApiResult.ErrorResult(err.errMessage))
            }else{
                viewModel.viewModelScope.launch(Dispatchers.Main) {
                    // On success the portfolio bots are only logged and never posted.
                    Log.i("Portfolio Bots : ", data.toString())
                }
            }
        }

    }
}
