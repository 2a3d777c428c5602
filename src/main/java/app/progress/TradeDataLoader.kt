package app.progress

import app.order.TradeTabFragment
import app.order.loadPairsSuspend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TradeDataLoader {
    suspend fun load(fragment: TradeTabFragment) = withContext(Dispatchers.Main) {
        fragment.loadPairsSuspend(CallbackGate())
    }
}
