/*
 * Shows a dialog whose content is inflated from fragment_main_alert_dialog. rootView is lateinit
 * and throws if read before onCreateView assigns it.
 */
package app.dialog2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.mellavel.R

class MainAlertDialogFragment : DialogFragment() {

    lateinit var rootView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.fragment_main_alert_dialog, container, false)

        return rootView
    }
}
