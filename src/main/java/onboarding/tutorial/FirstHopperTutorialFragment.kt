/*
 * Shows a fixed tutorial layout as a full-screen light dialog with no action bar.
 */
package onboarding.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.mellavel.R

class FirstHopperTutorialFragment : DialogFragment() {
    lateinit var rootView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The style has to be set in onCreate, before the dialog is created, or the full-screen
        // theme does not apply.
        setStyle(STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_create_hopper_create_first_hopper_tutorial, container, false)
        return rootView
    }
}
