/*
 * Inflates the basic hopper editing layout and keeps its root in rootView. The three boolean flags
 * start false and are not changed in this class.
 */
package app.ui.hopper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.mellavel.R

class HopperBasicFragment : Fragment()  {
    /**
     * This is set only in onCreateView, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var rootView:View
    var isLoaded: Boolean = false
    var isSaving: Boolean = false
    var isDirty: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_positions_edit_hopper_basic, container, false)
        return rootView
    }

    override fun onStart() { super.onStart() }
}
