/*
 * Shows the positions tutorial as a full-screen dialog and logs education_started when the dialog
 * is created. Its skip-all card logs its own event and closes the dialog.
 */
package tutorial2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.mellavel.R
import com.google.android.material.card.MaterialCardView
import app.analytics.AnalyticsTracker

class PositionsTutorialDialogFragment : DialogFragment() {
    lateinit var root: View
    lateinit var title: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets a translucent, full-screen, title-less theme before the dialog is built.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        AnalyticsTracker.getInstance().logEvent("education_started", null)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.tutorial_navigation_positions_fragment, container, false)
        return root
    }

    /**
     * Must be called after onCreateView, because root is only set there. Until it is called, the
     * skip-all card has no click handler.
     */
    fun setupSkipAllButton() {
        root.findViewById<MaterialCardView>(R.id.positionsTutorialSkipAllButton).setOnClickListener{ this.onSkipAllClicked(it) }
    }

    private fun onSkipAllClicked(view: View) {
        // Tags the event with the DashboardEducation screen name before dismissing.
        AnalyticsTracker.getInstance().logEvent("skip_all_selected_education", mapOf("ScreenName" to "DashboardEducation"))
        this.dismiss()
    }
}
