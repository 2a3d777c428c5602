/*
 * An Android activity that shows a user's profile summary (name, username, email, masked password,
 * device count) and sends taps to the edit and device screens. onCreate inflates the layout and
 * binds views. Every onResume rebinds, attaches click listeners and reloads data, so values edited
 * on a child screen show when the user comes back. loadProfileData starts two callback-based
 * requests on an IO coroutine, each completing its own CompletableDeferred, while a Main coroutine
 * awaits both before filling the views and hiding the loader. The fetched profile is kept in
 * userProfile and passed as Gson JSON to the name, email and password screens.
 */
package com.mellavel.screens.main_tab.more_tab.user_profile

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import dialog.DialogType
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.main_tab.more.user_profile.user_profile_tab.DeviceManagementScreen
import com.mellavel.screens.main_tab.more_tab.user_profile.tabs.email_tab.MoreTabEmailChangeScreen
import com.mellavel.screens.main_tab.more_tab.user_profile.tabs.name_tab.MoreTabNameChangeScreen
import com.mellavel.screens.main_tab.more_tab.user_profile.tabs.password_tab.MoreTabPasswordChangeScreen
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import pelmelix.android.sdk.API.Authentication.DeviceCheck.AuthorizeDevice.HopperAPIAuthDeviceGetListModel
import pelmelix.android.sdk.PelmelixAuth
import alert.AlertDialogManager
import app.analytics.HopperSession
import app.auth.LoaderManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixUser
import unnamed.UserProfile

class MoreTabUserProfileScreen : BaseActivity() {
    lateinit var backButton : ConstraintLayout
    lateinit var nameButton : ConstraintLayout
    lateinit var emailButton : ConstraintLayout
    lateinit var passwordView : ConstraintLayout
    lateinit var deviceManagementButton: ConstraintLayout
    /**
     * Stays null until a profile request succeeds; the open methods serialize whatever it holds at
     * the moment of the tap.
     */
    var userProfile : UserProfile?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_tab_user_profile_screen)
        bindViews()
    }

    @SuppressLint("SetTextI18n")
    override fun onResume() {
        super.onResume()
        // Repeats the lookups from onCreate; since setContentView only runs in onCreate, these
        // find the same view objects again.
        bindViews()
        setClickListeners()
        loadProfileData()
    }

    lateinit  var deviceManagementCountText : TextView
    lateinit  var emailText : TextView
    lateinit  var nameText : TextView
    lateinit  var passwordText : TextView
    lateinit  var userNameText : TextView
    @SuppressLint("SetTextI18n")
    private fun loadProfileData() {
        LoaderManager.getInstance().showLoader(this)
        // On error each deferred completes with null instead of staying pending, so the Main
        // coroutine below can still reach the loader dismissal.
        val deviceListDeffer = CompletableDeferred<List<HopperAPIAuthDeviceGetListModel>?>()
        val pelmeLixUserDeffer = CompletableDeferred<UserProfile?>()

        // Results go through the deferreds rather than being returned, so the order in which the
        // two callbacks fire does not matter.
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixAuth.authDeviceList { data, err ->
                if (err != null) {
                    FirebaseCrashlytics.getInstance()
                        .log("Authorize Device List Fail : ${err.errMessage}")
                    deviceListDeffer.complete(null)
                } else {
                    deviceListDeffer.complete(data)
                }
            }

            PelmelixUser.getUserProfile { profile, err ->
                if (err != null) {
                    println(err)
                    // A null errMessage becomes an empty dialog message; the dialog callback does
                    // nothing.
                    AlertDialogManager.getInstance().show(DialogType.ERROR, this@MoreTabUserProfileScreen, err.errMessage ?: "", getString(R.string.ok), getString(R.string.ok)) { }
                    pelmeLixUserDeffer.complete(null)
                } else {
                    // Besides completing the deferred, the profile is stored in the
                    // HopperSession.instance singleton.
                    HopperSession.instance.userProfile = profile
                    pelmeLixUserDeffer.complete(profile)
                }
            }
        }

        // Waits for both requests before updating the views and hiding the loader
        CoroutineScope(Dispatchers.Main).launch {
            // Both requests are already running, so awaiting the device list first only changes
            // which await returns first; the total wait is that of the slower request.
            val deviceList = deviceListDeffer.await()
            val userProfile = pelmeLixUserDeffer.await()
            // The username is written only inside this branch, so if the device list fails but the
            // profile loads, userNameText keeps its previous text. A list of 3 entries shows "3
            // devices".
            if (deviceList != null) {
                deviceManagementCountText.setText(deviceList.size.toString() + " devices")
                userNameText.setText(userProfile?.username ?: "")
            }

            if (userProfile != null) {
                this@MoreTabUserProfileScreen.userProfile = userProfile
                nameText.setText(userProfile.name)
                // A fixed mask; no password value is read from the profile.
                passwordText.setText("*********")
                emailText.setText(userProfile.email)
            }

            // Runs whether one request, both or neither failed.
            LoaderManager.getInstance().dismissLoader()
        }
    }

    private fun setClickListeners() {

        backButton.setOnClickListener {
            onBackClicked(this, it)
        }

        nameButton.setOnClickListener {
            onNameClicked(this, it)
        }

        emailButton.setOnClickListener {
            onEmailClicked(this, it)
        }

        passwordView.setOnClickListener {
            onPasswordClicked(this, it)
        }

        deviceManagementButton.setOnClickListener {
            onDeviceManagementClicked(this, it)
        }

    }

    /**
     * The handlers have no instance of their own, so the activity is passed in as this0; the view
     * argument is not read.
     */
    companion object {
        fun onBackClicked(
            this0: MoreTabUserProfileScreen,
            view: View
        ) {
            this0.finish()
        }

        fun onNameClicked(
            this0: MoreTabUserProfileScreen,
            view: View
        ) {
            this0. openNameChange()
        }

        fun onEmailClicked(
            this0: MoreTabUserProfileScreen,
            view: View
        ) {
            // The email tap first shows an ERROR-type dialog with the more_change_email_err text
            // and both buttons labelled ok; the lambda passed last calls openEmailChange, and when
            // it runs depends on AlertDialogManager.
            AlertDialogManager.getInstance().show(DialogType.ERROR,
                this0, this0.getString(R.string.more_change_email_err),
                this0.getString(R.string.ok), this0.getString(R.string.ok),  { this0.openEmailChange() })
        }

        fun onPasswordClicked(
            this0: MoreTabUserProfileScreen,
            view: View
        ) {
            this0. openPasswordChange()
        }

        fun onDeviceManagementClicked(
            this0: MoreTabUserProfileScreen,
            view: View
        ) {
            this0. openDeviceManagement()
        }
    }

    private fun openPasswordChange() {
        val intent = Intent(this, MoreTabPasswordChangeScreen::class.java)
        // The profile travels as a JSON string under the "profile" key.
        intent.putExtra("profile", Gson().toJson(userProfile))
        // If this activity is already in the task, it is brought to the front instead of a new
        // instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent)
    }

    private fun openDeviceManagement() {
        // Unlike the other targets, this screen gets no profile extra.
        val intent = Intent(this, DeviceManagementScreen::class.java)
        startActivity(intent)
    }

    /**
     * Lookups by id from the layout set in onCreate; the lateinit fields must be assigned here
     * before setClickListeners or loadProfileData use them.
     */
    private fun bindViews() {
        backButton = findViewById(R.id.moreTabUserProfileScreenBackButton);
        nameButton = findViewById(R.id.moreTabUserProfileScreenNameView)
        emailButton = findViewById(R.id.moreTabUserProfileScreenEmailView)
        passwordView = findViewById(R.id.moreTabUserProfileScreenPasswordView)
        deviceManagementButton = findViewById(R.id.moreTabUserProfileScreenDeviceManagementView)

        nameText = findViewById(R.id.moreTabUserProfileScreenNameDescription)
        userNameText = findViewById(R.id.moreTabUserProfileScreenUserNameDescription)
        emailText = findViewById(R.id.moreTabUserProfileScreenEmailDescription)
        passwordText = findViewById(R.id.moreTabUserProfileScreenPasswordDescription)
        deviceManagementCountText = findViewById(R.id.moreTabUserProfileScreenDeviceManagementDescription)
    }

    fun openEmailChange() {
        val intent = Intent(this, MoreTabEmailChangeScreen::class.java)
        intent.putExtra("profile", Gson().toJson(userProfile))
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent)
    }

    fun openNameChange() {
        val intent = Intent(this, MoreTabNameChangeScreen::class.java)
        intent.putExtra("profile", Gson().toJson(userProfile))
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent)
    }
}
