/*
 * Holds the current HopperPosition in LiveData and re-emits it every 3 seconds so observers
 * refresh periodically. setPosition has to supply a value first. The loop stops when
 * viewModelScope is cancelled as the ViewModel is cleared.
 */
package app.position.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import unnamed.HopperPosition

class PositionPollingViewModel : ViewModel() {

    private val positionData = MutableLiveData<HopperPosition>()
    val positionLiveData: LiveData<HopperPosition> = positionData

    init {
        // Refresh the position every 3 seconds while the scope is active
        viewModelScope.launch {
            while (isActive) {
                delay(3000)
                refreshPosition()
            }
        }
    }

    fun setPosition(pos: HopperPosition) {
        positionData.value = pos
    }

    /**
     * Does nothing until setPosition has stored a value.
     */
    fun refreshPosition() {
        // Posting a copy notifies the observers again
        positionData.value?.let {
            positionData.value = it.copy()
        }
    }
}
