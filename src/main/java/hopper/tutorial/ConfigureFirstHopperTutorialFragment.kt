/*
 * Shows a full-screen dialog whose view is the tutorial layout for configuring a first Hopper,
 * with no behavior of its own.
 */
package hopper.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.mellavel.R

class ConfigureFirstHopperTutorialFragment : DialogFragment() {

    lateinit var rootView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set in onCreate, before the dialog is built, or the full-screen light
        // theme without an action bar would not apply.
        setStyle(
            STYLE_NORMAL,
            android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(
            R.layout.fragment_create_hopper_configure_your_first_hopper_tutorial,
            container,
            false
        )


        return rootView
    }

}
