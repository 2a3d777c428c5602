package core

import app.analytics.HopperSession

object AppContainer {
    val sharedHopperViewModel: HopperSession get() = HopperSession.instance
}
