/*
 * Fetches the checklist for an id on an IO coroutine and publishes it through items, with loading
 * true while the request runs. A null or empty id ends at once with no fetch. On error the
 * previous items stay; null items become an empty list.
 */
package app.healthchecklist

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import pelmelix.android.sdk.SharedModels.Hopper.Models.HealthChecklistItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper

class HealthChecklistViewModel: ViewModel() {
    private val mutableItems = MutableLiveData<List<HealthChecklistItem>>()
    val items: LiveData<List<HealthChecklistItem>> = mutableItems;
    val loading = MutableLiveData<Boolean>()

    fun loadHealthChecklist(internalId: String?) {
        // Set with value, so this call must be on the main thread; later updates come off it and
        // use postValue.
        loading.value = true;

        CoroutineScope(Dispatchers.IO).launch {
            if(internalId == null || internalId.isEmpty()){
                loading.postValue(false)
                return@launch;
            }

            PelmelixHopper.getHealthChecklist(internalId){ items, error ->
                if(error == null) {
                    mutableItems.postValue(items ?: listOf())
                }
                loading.postValue(false)
            }

        }

    }
}
