/*
 * Runs a web flow inside a WebView that links an exchange account to the current bot. setupWebView
 * builds a URL from the bot id and an access token encrypted with Base64Cipher, wipes the WebView
 * cache, history and cookies, then loads the URL. After each page load, the page's location is
 * read through JavaScript. When it reaches the completion hook, the bot is enabled in the
 * background and local config and the view model are updated. A local broadcast then announces
 * success and the activity finishes. initWebView must run before setupWebView because setupWebView
 * uses webView.
 */
package com.mellavel.screens.tutorial.onboarding.fast_connect_webview

import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.botconfig.TradingBotConfig
import com.mellavel.BaseActivity
import com.mellavel.R
import config.HopperConfigStore
import app.crypto.Base64Cipher
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import unnamed.PelmelixHopper
import app.exchange.setup2.ExchangeSetupViewModel
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIEnvironment

class FastConnectActivity : BaseActivity() {
    lateinit var webView: WebView
    private lateinit var viewModel: ExchangeSetupViewModel
    /**
     * Holds the URL built by setupWebView. Inside the WebViewClient, the url parameters shadow
     * this field.
     */
    var url: String = ""
    private val client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fast_connect)
        initWebView()
        setupWebView()
        viewModel = ViewModelProvider(this).get(ExchangeSetupViewModel::class.java)
    }

    override fun onResume() {
        super.onResume()
        AnalyticsTracker.instance.trackScreen("OnboardingFastConnectActivity")
    }

    fun initWebView() {
        webView = findViewById(R.id.fastConnectWebView)
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebView() {
        val clientId = getString(R.string.pelmelix_android_client_id)
        val sharedPreferenceUserGroup = getSharedPreferences("pelmelix-android-group", Context.MODE_PRIVATE)
        // The token is read under the key clientId + "#AccessToken". A missing value falls back to
        // an empty string, which is still passed to encryptBase64String.
        val encryptedAccessToken = Base64Cipher.encryptBase64String(sharedPreferenceUserGroup.getString(clientId + "#AccessToken", ""), "ACCESS_TOKEN_KEY_PLACEHOLDER")

        // When the extra is absent, the value defaults to "onboarding". This value chooses which
        // hook path goes into the URL below.
        val fromSource = intent.getStringExtra("fast_api_from") ?: "onboarding"

        val component = URLEncoder.encode("component", "utf-8")
        val authCode = URLEncoder.encode(encryptedAccessToken, "utf-8")
        // With no hopper id, the error is logged and bot_id is sent empty rather than stopping the
        // flow.
        val botId = (HopperSession.instance.getHopper()?.id?.let { URLEncoder.encode(it, "utf-8") }) ?: run {
            Log.e("FastConnectActivity", "Hopper ID is null")
            ""
        }

        // Cache, history and cookies are cleared before loading so the flow starts with no earlier
        // web session state.
        webView.clearCache(true)
        webView.clearHistory()
        CookieManager.getInstance().removeAllCookies(null)
        
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        webView.isScrollbarFadingEnabled = true
        val webSettings = webView.settings
        webView.webViewClient = WebViewClient()
        webSettings.javaScriptEnabled = true
        webSettings.useWideViewPort = true
        webSettings.builtInZoomControls = true
        webSettings.loadWithOverviewMode = true
        webSettings.domStorageEnabled = true
        webSettings.setSupportMultipleWindows(true)

        // Falls back from the stored fastApiToken to the exchange's fastApiHook, then to the
        // literal "empty". Only the non-onboarding branch uses this value. Onboarding reads
        // fastApiHook directly and ignores the stored token.
        val fastApiTokenOnboarding = HopperConfigStore.instance.fastApiToken ?: TradingBotConfig.instance.exchange?.fastApiHook ?: "empty"
        url = HopperAPIEnvironment.local(if(fromSource == "onboarding") {
            ("https://www.trading-platform.example${TradingBotConfig.instance.exchange?.fastApiHook ?: "empty"}?bot_id=$botId&redirect=1&redirect_url=aHR0cHM6Ly93d3cuY3J5cHRvaG9wcGVyLmNvbS9ob29rcy9mYXN0X2FwaV9jb21wbGV0ZWQucGhw&auth_code=$authCode")
        } else {
            ("https://www.trading-platform.example${fastApiTokenOnboarding}?bot_id=$botId&redirect=1&redirect_url=aHR0cHM6Ly93d3cuY3J5cHRvaG9wcGVyLmNvbS9ob29rcy9mYXN0X2FwaV9jb21wbGV0ZWQucGhw&auth_code=$authCode")
        })


        webView.webViewClient = object : WebViewClient() {
            // Finishes the flow once the page has reached the completion hook
            private fun handleUrl(url: String) {
                // This is a substring test, so a location with query parameters after the hook
                // path still matches.
                if (url.contains("hooks/fast_api_completed")) {
                    // This scope is not tied to the activity lifecycle, so the enable call keeps
                    // running after finish(). Its errors are only printed.
                    CoroutineScope(Dispatchers.IO).launch {
                        val hopper = HopperSession.instance.getHopper()
                        PelmelixHopper.enableHopper(hopper?.id ?: "") { _, error ->
                            if (error != null) System.out.print(error)
                        }
                    }
                    TradingBotConfig.instance.botPaused = true
                    // Clearing the token makes the next non-onboarding run fall back to the
                    // exchange's fastApiHook.
                    HopperConfigStore.instance.fastApiToken = ""
                    viewModel.setTitle("1")
                    viewModel.putSetting("fast_api_connected", "1")

                    // Receivers listen for this action string, and the extra repeats the connected
                    // flag.
                    val intent = Intent("FAST_API_CONNECTION_SUCCESS")
                    intent.putExtra("fast_api_connected", "1")
                    LocalBroadcastManager.getInstance(this@FastConnectActivity).sendBroadcast(intent)
                    finish()
                }
            }
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // evaluateJavascript hands back the result JSON-encoded, so the href arrives
                // wrapped in quotes. The contains check in handleUrl still matches it.
                view.evaluateJavascript("(function() { return window.location.href; })();") {
                    handleUrl(it!!)
                }
            }
        }
        webView.loadUrl(url)
    }
}
