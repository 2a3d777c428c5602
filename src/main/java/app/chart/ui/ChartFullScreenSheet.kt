/*
 * Shows a web page in a bottom sheet stretched to nearly the full screen height. The caller sets
 * url before the view is created. onCreateView inflates the layout, looks up the close button and
 * web view, then configures the view and loads the page with a fullscreen flag appended. When the
 * dialog is shown, its show listener resizes the sheet container and forces it open, and the close
 * button dismisses the sheet.
 */
package app.chart.ui

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lokalise.sdk.R

class ChartFullScreenSheet() : BottomSheetDialogFragment()  {

    lateinit var rootView: View
    lateinit var webView : WebView
    lateinit var closeButton : ImageView
    /**
     * Must be assigned before the view is created, because configureWebView reads it and loads it
     * during onCreateView.
     */
    var url = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setStyle(STYLE_NORMAL, com.mellavel.R.style.AppBottomSheetDialogTheme)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener { dialogInterface ->
                val bottomSheetDialog = dialogInterface as BottomSheetDialog
                expandSheet(bottomSheetDialog)
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(com.mellavel.R.layout.fragment_chart_full_screen_bottom_sheet, container, false)

        findViews()
        // Must follow findViews, which initialises the lateinit webView that this call uses.
        configureWebView()
        bindClickListeners()

        return rootView
    }

    fun findViews(){
        closeButton = rootView.findViewById(com.mellavel.R.id.chartFullScreenCloseButton)
        webView = rootView.findViewById(com.mellavel.R.id.fullScreenTradingViewChart)
    }

    fun bindClickListeners(){
        closeButton.setOnClickListener {
            this.dismiss()
        }
    }

    fun configureWebView(){

        webView.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY;
        webView.isScrollbarFadingEnabled = true;

        // Cache, history and every cookie in the shared cookie store are cleared before loading,
        // so the page starts without data left from earlier loads.
        webView.clearCache(true)
        webView.clearHistory()

        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)

        webView.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY;
        webView.isScrollbarFadingEnabled = true;

        val webSettings: WebSettings = webView.getSettings()
        webSettings.setJavaScriptEnabled(true)
        webSettings.useWideViewPort = true
        webSettings.builtInZoomControls = true
        webSettings.loadWithOverviewMode = true
        webSettings.domStorageEnabled = true
        // Appends the flag to whatever url holds. For example, a url ending in ?symbol=X becomes
        // ?symbol=X&fullscreen=1.
        url += "&fullscreen=1"
        webView.loadUrl(url)
    }

    private fun expandSheet(bottomSheetDialog: BottomSheetDialog) {
        val sheet: FrameLayout? =bottomSheetDialog.findViewById(R.id.design_bottom_sheet)
        val behavior = BottomSheetBehavior.from<View?>(sheet!!)
        val params: ViewGroup.LayoutParams? =sheet.layoutParams
        val screenHeight = getScreenHeight()
        // Leaves a 50 px gap below full height. For example, a 2000 px tall display gives a 1950
        // px sheet.
        params?.height =  screenHeight - 50
        sheet.layoutParams = params
        // Forcing the expanded state keeps the sheet from opening at its peek height.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED;
    }

    private fun getScreenHeight() :Int {
        // The fragment's context must be an Activity, or the cast throws.
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager!!.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

}
