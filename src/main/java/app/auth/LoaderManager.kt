/*
 * Shows and hides one non-cancelable, transparent-backed loading dialog, running all dialog work
 * on the main thread in new coroutine scopes. The companion holds one shared instance, returned by
 * every accessor and replaceable through setInstance. showLoader stores the dialog it builds in a
 * single field that dismissLoader later reads. Errors while showing or dismissing are logged to
 * Crashlytics and printed, not thrown.
 */
package app.auth

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.Window
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoaderManager {

    companion object {
        /**
         * Mutable so setInstance can swap it; a dialog held by a replaced instance can no longer
         * be dismissed through the shared accessors.
         */
        @JvmField var instance: LoaderManager = LoaderManager()
        fun getInstance(): LoaderManager {
            return instance
        }

        fun instance() = instance
        fun init() = instance

        fun setInstance(loaderManager: LoaderManager) {
            instance = loaderManager
        }
    }

    private var dialog: Dialog? = null

    fun dismissLoader() {
        // Posting to Main lets callers on any thread request dismissal.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                if (dialog != null && dialog!!.isShowing) {
                    try {
                        dialog!!.dismiss()
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().log(e.localizedMessage ?: "Error dismissing Loader");
                        print(e.localizedMessage);
                    }
                }
            } catch (e: Exception) {}
        }
    }

    fun hideLoader() = dismissLoader()

    fun showLoader(c: Context?) {
        // Without a context no dialog can be built, so the call does nothing.
        if (c == null) return
        // Skip if a loader is already on screen
        if (dialog?.isShowing == true) return
        CoroutineScope(Dispatchers.Main).launch {
            // Checked again here because two calls can both pass the outer check before either
            // queued block creates its dialog.
            if (dialog?.isShowing == true) return@launch
            dialog = Dialog(c);
            dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog?.setContentView(R.layout.loader_layout);
            dialog?.setCancelable(false);
            dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent);

            val errorMessage = "Error showing Loader"

            // A finishing Activity skips show, but the field still keeps the unshown dialog.
            if (c is Activity) {
                if (!c.isFinishing) {
                    try {
                        dialog?.show()
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().log(e.localizedMessage ?: errorMessage)
                        print(e.localizedMessage)
                    }
                }
            } else {
                try {
                    dialog?.show()
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().log(e.localizedMessage ?: errorMessage)
                    print(e.localizedMessage)
                }
            }
        }
    }

}
