package com.mellavel.screens.main_tab.positions.detail_screens.open_detail.screen

import app.analytics.HopperSession
import app.auth.LoaderManager
import dialog.DialogResult
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper
import unnamed.HopperPosition

class OpenPositionDetailScreen {
    private class SplitErrorHandler(
        private val screen: OpenPositionDetailScreen
    ) : (String?, HopperAPIError?) -> Unit {
        override fun invoke(s: String?, e: HopperAPIError?) {
            onSplitResult(s, e)
        }

        // Switches to the main thread before touching the loader and the screen
        private fun onSplitResult(s: String?, e: HopperAPIError?) {
            CoroutineScope(Dispatchers.Main).launch {
                    ShowSplitErrorCoroutine.run(screen, s, e)
            }
        }

    }
    /**
     * Discards every dialog result.
     */
    private object NoOpResultHandler : (DialogResult) -> Unit {
        override fun invoke(result: DialogResult) {
            onResult(result)
        }

        private fun onResult(result: DialogResult) {
            // no-op
        }
    }
    private object ShortOnePositionCoroutine {
        fun run(screen: OpenPositionDetailScreen, position: HopperPosition?) {
            // A missing hopper id is passed on as "" and a missing position id as 0 rather than
            // stopping the short request.
            val hopperId = HopperSession.accessor.getInstance().hopper?.id ?: ""
            val posId = position?.id?.toInt() ?: 0
            PelmelixHopper.shortOnePosition(hopperId, posId, ShortOrderCallback(screen))
        }
    }

    private object ShowSplitErrorCoroutine {
        fun run(screen: OpenPositionDetailScreen, s: String?, e: HopperAPIError?) {
            // Every split reply, success or error, dismisses the loader before the screen handles
            // the result.
            LoaderManager.getInstance().dismissLoader()
            OpenPositionDetailScreen.onSplitResult(screen, s, e)
        }
    }

    private class SplitConfirmHandler(
        private val position: HopperPosition?,
        private val screen: OpenPositionDetailScreen
    ) : (Int) -> Unit {
        override fun invoke(pct: Int) {
            // A hold value of exactly "1" marks the position as locked, so no split request is
            // made and an error is shown instead. A null position falls through to the split path.
            if (position?.hold == "1") {
                OpenPositionDetailScreen.onErrorResult(screen, "Locked positions can't be split")
            } else {
                OpenPositionDetailScreen.onActionResult(screen, pct)
            }
        }
    }

    private object SplitPositionCoroutine {
        fun run(screen: OpenPositionDetailScreen, position: HopperPosition?, pct: Int) {
            val hopperId = HopperSession.accessor.getInstance().hopper?.id ?: ""
            val posId = position?.id?.toInt() ?: 0
            // The split percentage goes to the API as text, e.g. 25 becomes "25".
            PelmelixHopper.splitOnePosition(hopperId, posId, pct.toString(), SplitErrorHandler(screen))
        }
    }
}
