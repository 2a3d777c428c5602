/*
 * Dialog fragment that shows the status message layout. onCreateView inflates the layout and keeps
 * it in rootView, and the create and dismiss overrides only call the DialogFragment defaults.
 * Nothing in it sets the message text.
 */
package app.statusmessage

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.mellavel.R

class StatusMessageFragment: DialogFragment() {
    /**
     * Assigned only in onCreateView, so reading it before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var rootView: View
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment attaches the returned view to its container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_status_message_alertview_dialog, container, false)
        return rootView
    }


    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

    }
}
