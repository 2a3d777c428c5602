package app.crypto2

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

object FragmentHelper {

    fun hideKeyboard(fragment: Fragment) {
        val view = fragment.activity?.currentFocus ?: fragment.view ?: return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun attach(activity: Activity) {
        val view = activity.currentFocus ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun clear(fragment: Fragment) {
        hideKeyboard(fragment)
        fragment.activity?.currentFocus?.clearFocus()
    }
}
