/*
 * Holds onboarding choices as observable state: the selected bot type, starting at "Copy Bot", and
 * a bot-enabled flag starting false. Each is exposed as a mutable field and as a read-only
 * LiveData view.
 */
package app.copybot.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class OnboardingViewModel : ViewModel() {
    val selectedBotType = MutableLiveData<String>("Copy Bot")
    val selectedBotTypeData: LiveData<String> get() = selectedBotType

    fun setBotType(selectedBotType: String) = selectBotType(selectedBotType)

    fun selectBotType(selectedBotType: String) {
        // Assigning value must happen on the main thread, and observers are notified of each
        // assignment.
        this.selectedBotType.value = selectedBotType
    }

    var botEnabled = MutableLiveData<Boolean>(false)
    val botEnabledData: LiveData<Boolean> get() = botEnabled
}
