/*
 * Shows the synchronize tutorial dialog and logs an analytics event each time its skip card is
 * tapped; the skip handler only logs and does not dismiss the dialog.
 */
package app.tutorial4

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.analytics.AnalyticsTracker
import com.mellavel.R
import com.google.android.material.card.MaterialCardView

class SynchronizeTutorialDialogFragment : DialogFragment() {
    /**
     * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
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
        root = inflater.inflate(R.layout.tutorial_synchronize_dialog_fragment, container, false)

        val skip = root.findViewById<MaterialCardView>(R.id.synchronizeTutorialSkipButton)
        // The method reference fits the click listener because trackSkipAllClicked takes a View
        // and returns Unit.
        skip.setOnClickListener(this::trackSkipAllClicked)

        return root;
    }

    /**
     * Tracking anytime that button is clicked
     */
    private fun trackSkipAllClicked(view: View)
    {
        val params = mapOf(
            "ScreenName" to "SyncronizeEducation",
        )

        // Each tap logs one event carrying a single ScreenName parameter.
        AnalyticsTracker.getInstance().logEvent("skip_all_selected_education", params)
    }
}
