/*
 * Shows a full-screen translucent tutorial dialog whose skip card logs an analytics event and then
 * dismisses the dialog.
 */
package app.tutorial.config

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.analytics.AnalyticsTracker
import com.mellavel.R
import com.google.android.material.card.MaterialCardView

class ConfigEducationDialogFragment : DialogFragment() {
    /**
     * Set in onCreateView. Reading it before then throws an uninitialized-property exception.
     */
    lateinit var root: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run in onCreate, before the dialog is built, so the translucent no-title
        // full-screen theme applies to it.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.tutorial_positions_edit_dialog_fragment, container, false)
        root.findViewById<MaterialCardView>(R.id.editTutorialSkipButton).setOnClickListener {
            onSkipClicked(it)
        }

        return root
    }

    private fun onSkipClicked(view: View)
    {
        // Logs the shared skip event with ScreenName ConfigEducation. Other tutorials use the same
        // event name with their own screen name.
        AnalyticsTracker.getInstance().logEvent("skip_all_selected_education", mapOf("ScreenName" to "ConfigEducation"))
        dismiss()
    }

}
