/*
 * Presents the start-tour tutorial layout as a Material bottom sheet.
 */
package app.tutorial5

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.mellavel.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class TutorialStartTourSheet
    : BottomSheetDialogFragment() {
    // This is assigned only in onCreateView, so reading it earlier throws
    // UninitializedPropertyAccessException.
    lateinit var rootView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_hopper_tutorial_start_tour, container, false)
        return rootView
    }
}
