/*
 * Holds the list of trading signals for a screen as LiveData, along with whether the bot config
 * has a signal selected. Loading starts on construction: the state is reset to an empty result,
 * then an IO coroutine fetches signals for the configured exchange. That fetch posts either an
 * error result or the filtered, sorted list. The connected flag is refreshed only when
 * updateConnectedState is called.
 */
package app.signals

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.botconfig.TradingBotConfig
import app.result.ApiResult as Result
import pelmelix.android.sdk.API.apiv2.signals.getsignals.V2Signal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixV2Signal

class SignalsViewModel: ViewModel() {
    /**
     * Starts as EmptyResult so observers see a no-data state before the fetch returns.
     */
    private val signalsState = MutableLiveData<Result<List<V2Signal>>>(Result.EmptyResult())
    var isConnected = MutableLiveData(false)
    val signals: LiveData<Result<List<V2Signal>>> = signalsState

    init {
        loadSignals()
    }

    fun updateConnectedState() {
        this.isConnected.value = TradingBotConfig.getInstance().signal != null
    }

    fun signalsLiveData(): LiveData<Result<List<V2Signal>>> = signals

    fun connectedLiveData(): LiveData<Boolean> = isConnected

    private fun loadSignals() {
        viewModelScope.launch(Dispatchers.Main) {
            signalsState.postValue(Result.EmptyResult())
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Falls back to the binance key when no exchange is configured.
            val exchangeKey = TradingBotConfig.getInstance().exchange?.key ?: "binance"
            PelmelixV2Signal.getSignals(exchangeKey) { result, hopperAPIError ->
                if(hopperAPIError != null) {
                    viewModelScope.launch(Dispatchers.Main) {
                        Log.i("onboardingExchanges", hopperAPIError.status.toString())
                        signalsState.postValue(Result.ErrorResult(hopperAPIError.errMessage))
                    }
                } else {
                    viewModelScope.launch(Dispatchers.Main) {
                        // Skip signals without results and list the best performing first
                        signalsState.postValue(Result.ValueResult(result?.filter {
                            it.resultSumPerct != 0.0
                        }?.sortedByDescending {
                            it.resultSumPerct
                        }))
                    }
                }
            }
        }
    }
}
