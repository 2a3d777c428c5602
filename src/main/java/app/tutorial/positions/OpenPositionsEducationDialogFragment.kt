/*
 * Shows a tutorial dialog in the default dialog style, whose skip text logs an analytics event
 * tagged with this screen.
 */
package app.tutorial.positions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.analytics.AnalyticsTracker
import com.mellavel.R

class OpenPositionsEducationDialogFragment : DialogFragment() {
    /**
     * Assigned in onCreateView. Reading it before then throws.
     */
    lateinit var root: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated on every onCreateView, and root then points at the newest view.
        root = inflater.inflate(R.layout.tutorial_positions_menu_dialog_fragment, container, false)
        root.findViewById<TextView>(R.id.positionsMenuTutorialSkipButton).setOnClickListener {
            onSkipClicked(it)
        }
        return root
    }

    private fun onSkipClicked(view: View)
    {
        // Only logs the shared skip event, with ScreenName set to OpenPositionsEducation.
        AnalyticsTracker.getInstance().logEvent("skip_all_selected_education", mapOf("ScreenName" to "OpenPositionsEducation"))
    }

}
