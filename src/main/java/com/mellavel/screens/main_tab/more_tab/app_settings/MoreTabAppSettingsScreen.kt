/*
 * Shows the app settings list and opens the system biometric enrollment screen when the view model
 * asks for it. onCreate inflates the layout, then bindViews finds the views, gets the
 * activity-scoped view model and registers this activity as its BiometricEnrollListener.
 * setupRecycler then builds three InfoCard rows (languages, biometric auth, notifications) and
 * hands them with the view model to AppSettingsAdapter. The back button just finishes the
 * activity.
 */
package com.mellavel.screens.main_tab.more_tab.app_settings

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.biometric.BiometricManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.onboarding.info.InfoCard
import app.settings.adapter.AppSettingsAdapter
import com.mellavel.BaseActivity
import com.mellavel.R

class MoreTabAppSettingsScreen : BaseActivity(), MoreTabAppSettingsViewModel.BiometricEnrollListener {

    private lateinit var backButton : ConstraintLayout
    private lateinit var recyclerView : RecyclerView

    /**
     * buildSettingsItems clears and refills this same list and returns it, so the adapter holds
     * this instance.
     */
    private var items = ArrayList<InfoCard>()
    private lateinit var appSettingsAdapter : AppSettingsAdapter

    private lateinit var viewModel: MoreTabAppSettingsViewModel



    private fun buildSettingsItems(): ArrayList<InfoCard> {
        // Clearing first keeps a repeated call from adding a second set of the three rows.
        items.clear()

        val title = getString(R.string.languages)
        items.add(
            InfoCard(
                R.drawable.languages_icon,
                title,
                "Should be shared pref value"
            )
        )

        val biometricTitle = getString(R.string.more_bio_auth)
        items.add(InfoCard(R.drawable.biometric_auth_icon, biometricTitle, ""))

        val notificationTitle = getString(R.string.all_notf_available)
        items.add(InfoCard(R.drawable.notifications_icon, notificationTitle, ""))

        return items
    }



    private fun setupBackButton() {
        backButton.setOnClickListener {
            onBackClicked()
        }
    }

    private fun onBackClicked() {
        finish()
    }



    private fun bindViews() {
        backButton = findViewById(R.id.moreTabAppSettingsBackButton)
        recyclerView = findViewById(R.id.moreTabAppSettingsRecyclerView)

        // The view model is scoped to this activity, so it survives configuration changes; setting
        // the listener lets its no-biometrics-enrolled branch call openBiometricEnrollment here.
        viewModel = ViewModelProvider(this).get(MoreTabAppSettingsViewModel::class.java)
        viewModel.listener = this
    }

    private fun setupRecycler() {
        val items = buildSettingsItems()

        // This needs viewModel, so it must run after bindViews.
        appSettingsAdapter = AppSettingsAdapter(this, items, viewModel, this)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = appSettingsAdapter
    }



    override fun openBiometricEnrollment() {
        try {
            // Asks for enrollment of weak biometrics or device credential, the same set the view
            // model checks with canAuthenticate before calling this.
            val intent = Intent(Settings.ACTION_BIOMETRIC_ENROLL).apply {
                putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or
                            BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            }
            startActivity(intent)
        } catch (e: Exception) {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_tab_app_settings_screen)

        bindViews()
        setupRecycler()
        setupBackButton()
    }

}
