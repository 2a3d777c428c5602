package app.dca2

import alert.AlertDialogManager
import androidx.fragment.app.Fragment
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import dialog.DialogResult
import dialog.DialogType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.auth.LoaderManager

class OpenPositionDetailDcaFragment : Fragment() {

        /**
         * Listener for open DCA success
         */
        private class OpenDcaSuccessListener(private val fragment: OpenPositionDetailDcaFragment) {

            /**
             * Handle open DCA result
             */
            fun onResult(result: String?, error: HopperAPIError?) {
                // Loader and dialogs are touched only on the main dispatcher, whatever thread
                // calls onResult.
                CoroutineScope(Dispatchers.Main). launch {
                    // The loader is dismissed before branching, so it is gone on both the error
                    // and the success path.
                    LoaderManager.getInstance().dismissLoader()

                    if (error != null) {
                        FirebaseCrashlytics.getInstance().log(error.getErrMessage().orEmpty())
                        // A null error message falls back to the fixed text. Crashlytics then logs
                        // an empty string. requireContext throws if the fragment has no context at
                        // this point.
                        AlertDialogManager.getInstance().show(DialogType.ERROR, fragment.context ?:fragment.requireContext(), error.getErrMessage() ?:"There is an error with this request. The order may already be filled.", "Close", "Close", NoOpOpenDcaDialogCallback::onDismiss)
                        return@launch
                    }

                    System.out.println("Open position Dca success")

                    // The position is reloaded only when the success dialog is dismissed. The
                    // error dialog's callback does nothing.
                    AlertDialogManager.getInstance().show(DialogType.SUCCESS, fragment.context ?:fragment.requireContext(), (fragment.context ?:fragment.requireContext()).getString(R.string.open_dca_success), (fragment.context ?:fragment.requireContext()).getString(R.string.ok), (fragment.context ?:fragment.requireContext()).getString(R.string.ok), { reloadPosition(fragment) })
                }
            }
        }

        /**
         * no op for dialog callback
         */
        private object NoOpOpenDcaDialogCallback {
            fun onDismiss(result: DialogResult) {
                // no op for open DCA
            }
        }

        /**
         * Listener for DCA lock result
         */
        private class DcaPositionResultListener(private val fragment: OpenPositionDetailDcaFragment) {

            /**
             * Handle DCA lock result
             */
            fun onResult(result: String?, error: HopperAPIError?) {
                CoroutineScope(Dispatchers.Main). launch{
                    LoaderManager.getInstance().dismissLoader()

                    if (error != null) {
                        FirebaseCrashlytics.getInstance().log(error.getErrMessage().orEmpty())
                        AlertDialogManager.getInstance().show(DialogType.ERROR, fragment.context ?:fragment.requireContext(), error.getErrMessage() ?:"There is an error with this request. The order may already be filled.", "Close", "Close", NoOpDialogCallback::onDismiss)
                        return@launch
                    }

                    System.out.println("Open position Dca success")

                    var msg = (fragment.context ?:fragment.requireContext()).getString(R.string.dca_blocked_for_position)
                    // The lock flag is compared as the exact string "true". Any other value,
                    // including null or "TRUE", keeps the "blocked" wording. replace() changes
                    // every occurrence of "blocked" in the text.
                    if (fragment.position?.getDcaPositionLock() == "true") {
                        msg = msg.replace("blocked", "unblocked")
                    }
                    var finalMsg = msg
                    AlertDialogManager.getInstance().show(DialogType.SUCCESS, fragment.context ?:fragment.requireContext(), finalMsg, (fragment.context ?:fragment.requireContext()).getString(R.string.ok), (fragment.context ?:fragment.requireContext()).getString(R.string.ok), { reloadPosition(fragment) })
                }
            }
        }

        /**
         * no op for dialog callback
         */
        private object NoOpDialogCallback {
            fun onDismiss(result: DialogResult) {
                // no op
            }
        }

        /**
         * Listener for DCA token lock result
         */
        private class DcaTokenLockListener(private val fragment: OpenPositionDetailDcaFragment) {

            /**
             * Handle DCA token lock result
             */
            fun onResult(result: String?, error: HopperAPIError?) {
                CoroutineScope(Dispatchers.Main). launch{
                    LoaderManager.getInstance().dismissLoader()

                    if (error != null) {
                        FirebaseCrashlytics.getInstance().log(error.getErrMessage().orEmpty())
                        AlertDialogManager.getInstance().show(DialogType.ERROR, fragment.context ?:fragment.requireContext(), error.getErrMessage() ?:"There is an error with this request. The order may already be filled.", "Close", "Close", NoOpTokenDialogCallback::onDismiss)
                        return@launch
                    }

                    System.out.println("Open position Dca success")

                    val currency = fragment.position?.currency ?: ""
                    // The "#" placeholder is filled before the "blocked" swap. With a null
                    // position or currency it is replaced by an empty string, so the message never
                    // shows a raw "#". For example, "DCA blocked for #" with currency "BTC"
                    // becomes "DCA blocked for BTC".
                    var msg = (fragment.context ?:fragment.requireContext()).getString(R.string.dca_blocked_for_token).replace("#", currency)
                    // This reads the coin lock, not the position lock, so the two listeners word
                    // their messages independently.
                    if (fragment.position?.getDcaCoinLock() == "true") {
                        msg = msg.replace("blocked", "unblocked")
                    }
                    var finalMsg = msg
                    AlertDialogManager.getInstance().show(DialogType.SUCCESS, fragment.context ?:fragment.requireContext(), finalMsg, (fragment.context ?:fragment.requireContext()).getString(R.string.ok), (fragment.context ?:fragment.requireContext()).getString(R.string.ok), { reloadPosition(fragment) })
                }
            }
        }

        /**
         * no op for dialog callback
         */
        private object NoOpTokenDialogCallback {
            fun onDismiss(result: DialogResult) {
                // no op
            }
        }

        /**
         * Callback for closing DCA dialog
         */
        private class CloseDcaDialogCallback(private val fragment: OpenPositionDetailDcaFragment) {
            /**
             * The dialog result is ignored, so every dismissal reloads.
             */
            fun onDismiss(result: DialogResult) {
                reloadPosition(fragment)
            }
        }
}
