/*
 * Presents a list of exchanges during onboarding, fetched off the main thread. onCreate binds
 * views before wiring the back button, because both use the lateinit fields. loadExchanges then
 * shows a loader and starts the fetch on the IO dispatcher. The callback class switches to the
 * main dispatcher and either reports the error with an alert or builds and fills the adapter. It
 * dismisses the loader in both branches.
 */
package com.mellavel.screens.tutorial.onboarding.choose_exchange.info_screen

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.auth.LoaderManager
import app.onboarding.exchange.ExchangeSignupAdapter
import app.ui.alert.TopAlertManager
import com.mellavel.BaseActivity
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pelmelix.android.sdk.API.apiv2.exchange.allv2exchange.V2Exchange
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.ui.message.MessageType
import unnamed.PelmelixV2Exchange

class OnboardingConnectToExchangeInformationScreen : BaseActivity() {

    lateinit var backButton: ConstraintLayout
    lateinit var recycler: RecyclerView
    /**
     * Set only by initRecycler, which runs after a successful fetch, so this field is
     * uninitialized until then.
     */
    lateinit var infoAdapter: ExchangeSignupAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.onboarding_connect_to_exchange_information_screen_activity)
        bindViews()
        setupBackButton()
        loadExchanges()
    }

    override fun onResume() {
        super.onResume()
        AnalyticsTracker.getInstance().trackScreen("OnboardingWhyDoINeedExchangeScreen")
    }

    /**
     * Creates a fresh adapter and layout manager on each call, and runs on the main thread from
     * the success branch.
     */
    fun initRecycler(){
        infoAdapter = ExchangeSignupAdapter(this)
        recycler.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recycler.adapter = infoAdapter
    }

    fun bindViews(){
        backButton = findViewById(R.id.onboardingConnectToExchangeInformationBackButton)
        recycler = findViewById(R.id.onboardingConnectToExchangeInformationRecyclerView)
    }

    fun setupBackButton(){
        backButton.setOnClickListener { closeScreen(this, it) }
    }

    /**
     * Hands the address to whichever app handles ACTION_VIEW for that URI; startActivity throws
     * ActivityNotFoundException if none does.
     */
    fun openExchangeWebsite(exchangeWebSite: String){
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(exchangeWebSite))
        startActivity(intent)
    }

    fun loadExchanges(){
        LoaderManager.getInstance().showLoader(this)
        // The callback holds this screen and does its own switch back to the main thread.
        CoroutineScope(Dispatchers.IO).launch { PelmelixV2Exchange.getAllExchanges(ExchangesResultCallback(this@OnboardingConnectToExchangeInformationScreen)) }
    }

    // Handles the exchange list result on the main thread: shows an error alert or fills the list.
    private class ExchangesResultCallback(screen: OnboardingConnectToExchangeInformationScreen) : (List<V2Exchange>?, HopperAPIError?) -> Unit {
        private val screen = screen

        override fun invoke(exchanges: List<V2Exchange>?, err: HopperAPIError?) {
            if (err != null) {
                // The error message goes to the Crashlytics log and the full error to logcat
                // before any view is touched.
                FirebaseCrashlytics.getInstance().log("Get Exchanges " + err.errMessage)
                Log.d("err", err.toString())

                // Alert and loader changes are posted to the main dispatcher because views must be
                // changed on the UI thread.
                CoroutineScope(Dispatchers.Main).launch {
                    TopAlertManager.getInstance().show(MessageType.ERROR, screen, screen.getString(R.string.contact_support))
                    LoaderManager.getInstance().dismissLoader()
                }
            }else{
                CoroutineScope(Dispatchers.Main).launch {
                    screen.initRecycler()
                    // A null list with no error leaves the new adapter empty but still dismisses
                    // the loader.
                    exchanges?.let { screen.infoAdapter.updateExchanges(it) }
                    LoaderManager.getInstance().dismissLoader()
                }
            }
        }

    }


    companion object {
        fun closeScreen(screen: Activity, view: View) {
            screen.finish()
        }
    }
}
