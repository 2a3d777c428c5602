/*
 * Shows the statistics tutorial layout in a dialog. Its only action is a skip card that logs the
 * "skip_all_selected_education" event with the screen name and then closes the dialog.
 */
package app.statistics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.analytics.AnalyticsTracker
import com.mellavel.R
import com.google.android.material.card.MaterialCardView

class StatisticsTutorialDialogFragment : DialogFragment() {

    /**
     * Set in onCreateView. Reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var root: View

    /**
     * Adds no setup beyond the base class.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.tutorial_statistics_dialog_fragment, container, false)

        val card = root.findViewById<MaterialCardView>(R.id.statsTutorialSkipButton)
        // Tapping the skip card logs an analytics event tagged with this screen's name and closes the dialog.
        card.setOnClickListener {
            logSkipAllEducation(it)
        }

        return root
    }

    private fun logSkipAllEducation(view: View) {
        val map = mapOf(
            "ScreenName" to "StatisticsEducation"
        )

        AnalyticsTracker.getInstance().logEvent("skip_all_selected_education", map)
        // The dialog is dismissed after the event is logged, so the skip is recorded before it
        // closes.
        dismiss()
    }

}
