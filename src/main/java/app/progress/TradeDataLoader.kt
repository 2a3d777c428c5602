package app.progress

import app.order.TradeTabFragment
import app.order.loadPairsSuspend

class TradeDataLoader {
    suspend fun load(fragment: TradeTabFragment) {
        fragment.loadPairsSuspend(CallbackGate())
    }
}
