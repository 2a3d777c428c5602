/*
 * A dialog fragment that inflates the output education layout. A tap on its root view logs a fixed
 * analytics event marking that all education was skipped.
 */
package app.tutorial3

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.analytics.AnalyticsTracker
import com.mellavel.R

class OutputEducationDialog : DialogFragment() {
    /**
     * The event name and ScreenName value are constant; the passed view does not change what is
     * sent.
     */
    private fun logSkipAllSelected(view: View?) {
        AnalyticsTracker.getInstance()
            .logEvent("skip_all_selected_education", mapOf("ScreenName" to "OutputEducation"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.tutorial_positions_output_dialog_fragment, container, false)
            ?.also {
                // Attached to the inflated root, so taps not consumed by child views reach it.
                it.setOnClickListener {
                    logSkipAllSelected(it)
                }
            }
    }
}
