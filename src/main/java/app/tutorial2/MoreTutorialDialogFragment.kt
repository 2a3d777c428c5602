/*
 * Shows a tutorial dialog whose two buttons only log analytics events when tapped. Skip-all logs
 * with a screen-name parameter, and next logs a completion event with no parameters. Neither
 * handler dismisses the dialog.
 */
package app.tutorial2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.DialogFragment

import com.mellavel.R
import com.google.android.material.card.MaterialCardView

import app.analytics.AnalyticsTracker

class MoreTutorialDialogFragment: DialogFragment() {


    /**
     * Assigned in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var root: View

    // methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        root = inflater.inflate(
            R.layout.tutorial_more_dialog_fragment,
            container,
            false)



        root.findViewById<MaterialCardView>(R.id.moreTutorialSkipAllButton).setOnClickListener {
            AnalyticsTracker.getInstance()
                .logEvent("skip_all_selected_education", mapOf("ScreenName" to "MoreEducation"))
        }


        root.findViewById<Button>(R.id.moreTutorialNextButton).setOnClickListener {
            AnalyticsTracker.getInstance().logEvent("tutorial_completed", null)
        }

        return root
    }
}
