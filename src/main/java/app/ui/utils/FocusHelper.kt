package app.ui.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView

object FocusHelper {

    // Recursively applies makeFocusable to every TextView in the hierarchy, skipping RecyclerViews
    fun makeTextViewsNonEditable(view: ViewGroup) {
        // Only direct children are visited here, and nested groups recurse. RecyclerViews are
        // skipped because their rows are created and recycled by their adapter.
        for (viewItem in view.children) {
            if (viewItem is TextView) {
                makeFocusable(viewItem)
            } else if (viewItem is ViewGroup && viewItem !is RecyclerView) {
                makeTextViewsNonEditable(viewItem)
            }
        }
    }

    // Hides the keyboard from the screen
    fun hideKeyboard(context: Context?, view: View?) {
        // A null context or view makes this a no-op.
        if (context == null || view == null) return
        try {
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
            view.clearFocus()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Sets the TextView to be focusable if it is not an EditText
    fun makeFocusable(view: TextView) {
        // EditTexts are left alone so they stay editable. Other TextViews can take focus from keys
        // or navigation but not from a touch.
        if (view !is EditText) {
            view.isFocusable = true
            view.isFocusableInTouchMode = false
        }
    }

    // Utility: Clear focus-in the given view
    fun clearFocusIn(rootView: View?) {
        if (rootView == null) return
        try {
            val current = rootView.findFocus()
            current?.clearFocus()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Utility: Safely request focus-in a view without crashing
    fun requestFocusSafely(view: View?): Boolean {
        if (view == null) return false
        return try {
            // Returns true once requestFocus is called, even if the view did not actually take
            // focus.
            if (view.isFocusable && view.isEnabled) {
                view.requestFocus()
                true
            } else {
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
