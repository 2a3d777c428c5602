package app.order

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.fragment.app.Fragment
import alert.AlertDialogManager
import app.auth.LoaderManager
import dialog.DialogResult
import dialog.DialogType
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TradeTabFragment : Fragment() {

    /**
     * No-op handlers for dialogs whose button result needs no follow-up.
     */
    object IgnoreResultFirst : (DialogResult) -> Unit {
        override operator fun invoke(result: DialogResult) {
        }
    }

    object IgnoreResultSecond : (DialogResult) -> Unit {
        override operator fun invoke(result: DialogResult) {
        }
    }

    class OrderResultCallback(
        private val tradeTab: TradeTabFragment
    ) : (String?, HopperAPIError?) -> Unit {

        override fun invoke(errorMessage: String?, apiError: HopperAPIError?) {
            // The loader and dialogs touch views, so this work runs on the main dispatcher
            // whatever thread invoked the callback.
            CoroutineScope(Dispatchers.Main).launch {
                // The loader is dismissed before either dialog, so it never stays over the error
                // or success message.
                LoaderManager.getInstance().dismissLoader()
                // Only apiError selects the branch; a non-null errorMessage with a null apiError
                // still counts as success.
                if (apiError != null) {
                    // A null errMessage is logged and shown as an empty string.
                    FirebaseCrashlytics.getInstance().log(apiError.errMessage ?: "")
                    print(apiError.errMessage ?: "")
                    AlertDialogManager.getInstance().show(
                        DialogType.ERROR, tradeTab.activity,
                        apiError.errMessage ?: "",
                        tradeTab.context?.getString(R.string.close) ?: tradeTab.requireContext()
                            .getString(R.string.close),
                        tradeTab.context?.getString(R.string.close) ?: tradeTab.requireContext()
                            .getString(R.string.close),
                        IgnoreResultFirst
                    )
                } else {
                    AlertDialogManager.getInstance().show(
                        DialogType.SUCCESS, tradeTab.context,
                        tradeTab.context?.getString(R.string.order_place_success)
                            ?: tradeTab.requireContext()
                                .getString(R.string.order_place_success),
                        tradeTab.context?.getString(R.string.ok) ?: tradeTab.requireContext()
                            .getString(R.string.ok),
                        tradeTab.context?.getString(R.string.ok) ?: tradeTab.requireContext()
                            .getString(R.string.ok),
                        IgnoreResultSecond
                    )
                    // Order state is refreshed only after success; on error the screen keeps its
                    // current values.
                    tradeTab.refreshOrderUi()
                }
            }
        }
    }

    object EmptyResultAction : (DialogResult) -> Unit {
        override operator fun invoke(result: DialogResult) {
            // Action ignored
        }
    }

    object EmptyResultAction2 : (DialogResult) -> Unit {
        override operator fun invoke(result: DialogResult) {
            // Action ignored
        }
    }

    class IntentTriggerReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent is dropped without launching anything.
            if (intent == null) return

            CoroutineScope(Dispatchers.Main).launch {
            }
        }
    }

    class BalanceRefreshCoroutine(
        private val tradeTab: TradeTabFragment
    ) {

        /**
         * Steps run in order: hopper info, totals, market price, then balance labels.
         */
        fun run() {
            tradeTab.refreshHopperInfo()

            // Sonra toplamları hesapla
            tradeTab.updateTotalLabels()

            tradeTab.refreshMarketPrice()

            // UI hazırsa balance label'ı güncelle
            if (tradeTab.isAdded) {
                tradeTab.updateBalanceLabels()
            }

            Log.d(
                "manuelbuybiewmodel amount : ",
                tradeTab.getTradeState().getAmount().toString()
            )
        }
    }

    class ReloadOrdersCoroutine(
        private val tradeTab: TradeTabFragment
    ) {

        fun run() {

            // Reloads hopper info only, without recomputing totals, market price or balances.
            tradeTab.refreshHopperInfo()
        }
    }

}
