/*
 * Shares the selected funds type as observable text, starting at "real_funds", with updates that
 * can be posted from any thread.
 */
package app.funds

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class FundsTypeViewModel: ViewModel() {
    private val realFunds = MutableLiveData<String>("real_funds")
    var currentType = realFunds

    fun postType(type: String) {
        // The value reaches observers later on the main thread, and several quick posts may arrive
        // as only the last one.
        currentType.postValue(type)
    }

    fun getCurrentTypeLiveData(): LiveData<String> {
        return currentType
    }
}
