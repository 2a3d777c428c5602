/*
 * Loads a statistics web page into a WebView, passing a transformed stored access token and the
 * current hopper id as URL query parameters. onCreate binds the view before calling loadStatsPage,
 * which reads webView. loadStatsPage reads the token from shared preferences and clears the
 * WebView cache and history. It then enables JavaScript and DOM storage, loads the URL through
 * HopperAPIEnvironment.local, and finally swaps in a client that handles later navigations.
 */
package com.mellavel.screens.main_tab.positions.stats.web_view_stats_screen

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.analytics.HopperSession
import app.crypto.Base64Cipher
import com.mellavel.BaseActivity
import com.mellavel.R
import java.net.URLEncoder
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIEnvironment

class PositionsStatisticsWebViewScreen: BaseActivity() {

    lateinit var webView: WebView
    var loaded = false
    var statsUrl = ""
    var lastUrl = ""
    /**
     * Holds the URL-encoded hopper id. It stays empty when the session has no hopper, so the
     * hopper_id parameter is then sent blank.
     */
    var hopperId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_positionss_statistics_web_view_screen)

        bindViews()
        loadStatsPage()
    }

    fun bindViews(){
        webView = findViewById(R.id.statsWebView)
    }


    @SuppressLint("SetJavaScriptEnabled")
    fun loadStatsPage(){
        val client_id = getString(R.string.pelmelix_android_client_id)
        // The token is read under the client id plus the AccessToken suffix, with an empty default
        // when absent, and passed through Base64Cipher before it goes into the URL.
        val encryipted_access_token = Base64Cipher.encryptBase64String(getSharedPreferences("pelmelix-android-group", MODE_PRIVATE).getString(client_id +"#AccessToken", ""), "CIPHER_KEY_PLACEHOLDER")

        val tmpl = "component"
        val encodedTmpl = URLEncoder.encode(tmpl, "utf-8")

        val authCode = encryipted_access_token
        // The cipher output may contain characters such as plus or equals that carry meaning in a
        // query string, so it is encoded first.
        val encodedAuthCode = URLEncoder.encode(authCode, "utf-8")

        if(HopperSession.instance.hopper != null){
            val encodedHopperId = URLEncoder.encode(HopperSession.instance.hopper?.id, "utf-8")
            hopperId = encodedHopperId
        }


        // Clearing cache and history before loading means the page is fetched again each time this
        // screen opens.
        webView.clearCache(true)
        webView.clearHistory()
        val cookieManager = CookieManager.getInstance()
        cookieManager.flush()
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
        webView.setScrollbarFadingEnabled(true)
        val webSettings = webView.settings
        webView.webViewClient = WebViewClient()
        webSettings.javaScriptEnabled = true
        webSettings.useWideViewPort = true
        webSettings.builtInZoomControls = true
        webSettings.loadWithOverviewMode = true
        webSettings.domStorageEnabled = true

        statsUrl = "https://www.pelmelix.com/app/mobile-stats"

        statsUrl = statsUrl + "?tmpl=" + encodedTmpl
        statsUrl = statsUrl + "&auth_code=" + encodedAuthCode
        statsUrl = statsUrl + "&hopper_id=" + hopperId

        webView.loadUrl(HopperAPIEnvironment.local(statsUrl))

        webView.progress

        // Blocks every further navigation inside the web view
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if(lastUrl == statsUrl) {
                }
                // Returning true tells the WebView the app handled the request, so the view stays
                // on the page it first loaded.
                return true
            }
        }
    }
}
