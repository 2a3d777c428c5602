/*
 * Shows a tutorial dialog with an image and a skip-all button. Tapping the button dismisses the
 * dialog and logs an analytics event naming the marketplace education screen. rootView and img are
 * lateinit and assigned only in onCreateView, so reading either before the view is created throws.
 */
package app.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import app.analytics.AnalyticsTracker
import com.mellavel.R
import com.google.android.material.card.MaterialCardView

class MarketplaceTutorialDialogFragment : DialogFragment() {

    lateinit var rootView: View
    lateinit var img: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.tutorial_marketplace_dialog_fragment, container, false)

        img = rootView.findViewById<ImageView>(R.id.marketplaceTutorialImg)

        // The drawable goes in as the view's background, not its image source.
        img.setBackgroundResource(R.drawable.tutorial_dashboard_icon)

        val skipAllButton = rootView.findViewById<MaterialCardView>(R.id.marketplaceTutorialSkipAllButton)
        // dismiss is called first, then the event is logged in the same click.
        skipAllButton.setOnClickListener {
            dismiss()

            // Analytics
            val param_skipAll = mapOf(
                "ScreenName" to "MarketplaceEducation")
            // The tracker is fetched from its shared instance on each tap rather than kept in a
            // field.
            val curTracker = AnalyticsTracker.getInstance()
            curTracker.logEvent2("skip_all_selected_education",param_skipAll)
        }

        return rootView
    }

}
