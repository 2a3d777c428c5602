package app.onboarding5

import alert.AlertDialogManager
import android.content.Context
import com.mellavel.R
import dialog.DialogType

object ApiErrorHandler {
    fun showSuccessMessage(context: Context, message: String, callback: Callback<Any>) =
        AlertDialogManager.instance.show(DialogType.SUCCESS, context, message, context.getString(R.string.ok), context.getString(R.string.ok)) { callback.onSuccess(null) }

    fun showErrorMessage(context: Context, title: String, error: String?, callback: Callback<Any>?) =
        AlertDialogManager.instance.show(DialogType.ERROR, context, error ?: title, context.getString(R.string.close), context.getString(R.string.close)) { callback?.onFail(error) }
}
