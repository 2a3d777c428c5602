/*
 * Holds the selected wallet type as observable LiveData, starting at "real_funds" and updated by
 * posting.
 */
package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class WalletTypeViewModel : ViewModel() {

    private val defaultType = MutableLiveData("real_funds")
    var currentType: MutableLiveData<String> = defaultType

    fun getTypeData(): LiveData<String> {
        return currentType
    }

    fun postType(type: String) {
        // postValue sets the value asynchronously on the main thread, so observers see it later,
        // not on return.
        currentType.postValue(type)
    }

}
