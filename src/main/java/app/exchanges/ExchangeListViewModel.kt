/*
 * Loads the exchange list in the background and exposes it as LiveData for observers. Construction
 * starts a load, which posts EmptyResult and runs the SDK call on the IO dispatcher.
 * ExchangesCallback receives the SDK's answer and posts either an ErrorResult with the message or
 * a ValueResult with the list.
 */
package app.exchanges

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.result.ApiResult

import pelmelix.android.sdk.API.apiv2.exchange.allv2exchange.V2Exchange
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.PelmelixV2Exchange

/**
 * Exposes the exchange list as a ApiResult. It holds EmptyResult while loading, then either a value
 * or an error message.
 */
class ExchangeListViewModel : ViewModel() {
    /**
     * Starts as EmptyResult, so observers see the loading state before the first response arrives.
     */
    private val mutableExchanges: MutableLiveData<ApiResult<List<V2Exchange>>> = MutableLiveData(ApiResult.EmptyResult())
    val exchanges: LiveData<ApiResult<List<V2Exchange>>> = mutableExchanges


    /**
     * The fetch begins as soon as the view model is created, so the screen does not have to start
     * it.
     */
    init {
        // trigger api
        loadExchanges()
    }


    fun loadExchanges() {
        viewModelScope.launch(Dispatchers.Main) {
            mutableExchanges.postValue(ApiResult.EmptyResult())
        }

        // The SDK call runs on IO, and its outcome comes back only through ExchangesCallback,
        // which keeps a reference to this view model.
        viewModelScope.launch(Dispatchers.IO) {
            PelmelixV2Exchange.getAllExchanges(ExchangesCallback(this@ExchangeListViewModel))
        }
    }

    fun getExchangesLiveData(): LiveData<ApiResult<List<V2Exchange>>> = exchanges

    /**
     * Adapts the SDK's two-argument function type, where the list and the error are both nullable,
     * to the view model's LiveData updates.
     */
    class ExchangesCallback(private val viewModel: ExchangeListViewModel):
        ((List<V2Exchange>?, HopperAPIError?) -> Unit)
    {

        override  fun invoke(p1: List<V2Exchange>?, p2: HopperAPIError?) {
            onResult(p1, p2)
        }

        fun onResult(data: List<V2Exchange>?, error: HopperAPIError?)
        {
            // A non-null error wins even if data is also present; with no error, data is wrapped
            // as-is, so a null list becomes a ValueResult holding null.
            if(error != null) {
                // API Error scenario
                viewModel.viewModelScope.launch(Dispatchers.Main) {
                    viewModel.mutableExchanges.postValue(ApiResult.ErrorResult(error.errMessage))
                }
            } else {
                // All good
                viewModel.viewModelScope.launch(Dispatchers.Main) {
                    viewModel.mutableExchanges.postValue(ApiResult.ValueResult(data))
                }
            }
        }

    }
}
