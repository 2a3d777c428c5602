/*
 * Shows the trade navigation tutorial layout as a dialog fragment. It inflates the layout in
 * onCreateView and keeps the resulting root view in rootView.
 */
package ui.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.mellavel.R

class TradeNavigationTutorialFragment : DialogFragment() {
    /**
     * Assigned only in onCreateView. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var rootView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.tutorial_navigation_trade_dialog_fragment, container,
                false)

        return rootView
    }
}
