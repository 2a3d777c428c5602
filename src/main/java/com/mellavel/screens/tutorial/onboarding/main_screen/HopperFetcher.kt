/*
 * Loads a hopper by id and stores it in the shared hopper session on success, or logs the failure
 * to Crashlytics. In both cases it closes the loader and then opens the main tab activity from the
 * onboarding screen.
 */
package com.mellavel.screens.tutorial.onboarding.main_screen

import android.content.Intent
import app.analytics.HopperSession
import app.auth.LoaderManager
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import unnamed.PelmelixHopper

class HopperFetcher(private val hopperId: Int, private val screen: OnboardingMainScreen) {
    suspend operator fun invoke() {
        PelmelixHopper.getHopper(hopperId) { hopper, error ->
            if (error != null) {
                LoaderManager.getInstance().dismissLoader()
                print(error)
                FirebaseCrashlytics.getInstance().log("GetAndSelect Error : ${error.errMessage}")
            } else {
                // The session's hopper is set before the activity starts. On error it keeps
                // whatever value it had before.
                HopperSession.getInstance().hopper = hopper
                LoaderManager.getInstance().dismissLoader()
            }
            // The main tabs are opened whether or not the hopper could be loaded
            val intentMyHoppers = Intent(screen, TabBarMainActivity::class.java)
            screen.startActivity(intentMyHoppers)
        }
    }
}
