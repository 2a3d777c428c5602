/*
 * Shows the user's name, email and a masked password, and sends taps to the name, password and
 * device screens. On each onStart, loadProfile shows a loader and calls
 * PelmelixUser.getUserProfile from an IO coroutine. It stores the result in HopperSession, then
 * switches to Main to dismiss the loader and either show an error dialog or fill the text views
 * and cache the profile. The cached profile is sent to the change screens as Gson JSON under the
 * "profile" extra.
 */
package com.mellavel.screens.main_tab.more.user_profile

import alert.AlertDialogManager
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics.HopperSession
import app.auth.LoaderManager
import dialog.DialogType
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.main_tab.more.user_profile.user_profile_tab.DeviceManagementScreen
import com.mellavel.screens.main_tab.more.user_profile.user_profile_tab.UserNameChangeActivity
import com.mellavel.screens.main_tab.more.user_profile.user_profile_tab.UserPasswordChangeActivity
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixUser
import unnamed.UserProfile

class UserProfileActivity : BaseActivity() {

    /**
     * Set only after a successful load. Until then it is null and is serialized as-is into the
     * change-screen intents.
     */
    var profile: UserProfile? = null

    lateinit var nameLayout: ConstraintLayout
    lateinit var emailLayout: ConstraintLayout
    lateinit var passwordLayout: ConstraintLayout
    lateinit var deviceManagementLayout: ConstraintLayout
    lateinit var backButton: ImageView
    lateinit var title: TextView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tab_menu_user_profile_layout)

        // Must come before setClickListeners, which uses these lateinit fields; reversing them
        // throws UninitializedPropertyAccessException.
        bindViews()
        setClickListeners()
    }

    override fun onStart() {
        super.onStart()

        bindViews()
        // Reloads whenever the screen becomes visible, so the shown values refresh after returning
        // from a change screen.
        loadProfile()
    }

    private fun loadProfile(){
        LoaderManager.getInstance().showLoader(this)
        CoroutineScope(Dispatchers.IO).launch {
            // The session is given whatever the handler passes, even null on error. Only the view
            // updates are moved to the Main dispatcher.
            PelmelixUser.getUserProfile(completionHandler = {profile, error ->
                HopperSession.instance.userProfile = profile
                CoroutineScope(Dispatchers.Main).launch {
                    LoaderManager.getInstance().dismissLoader()
                    if(error != null){
                        println(error)
                        // If errMessage is null, the message is an empty string. Both buttons read
                        // OK, and the result callback ignores the choice.
                        AlertDialogManager.getInstance().show(
                            DialogType.ERROR,
                            this@UserProfileActivity,
                            error.errMessage ?: "",
                            getString(R.string.ok),
                            getString(R.string.ok)
                        ){ _ -> }
                    }else{
                        if (profile != null) {
                            this@UserProfileActivity.profile = profile
                            findViewById<TextView>(R.id.editProfileFullNameTextView).text = profile.name
                            findViewById<TextView>(R.id.editProfileEmailTextView).text = profile.email
                            // Shows a fixed mask; the password itself is never loaded here.
                            findViewById<TextView>(R.id.editProfileCurrentPassTextView).text = "*******"
                        }
                    }

                }
            })
        }
    }

    fun bindViews(){
        title = findViewById(R.id.privacyTitleText)
        nameLayout = findViewById(R.id.fullNameLayout)
        emailLayout = findViewById(R.id.userEmailLayout)
        passwordLayout = findViewById(R.id.userPasswordLayout)
        deviceManagementLayout = findViewById(R.id.deviceManagementLayout)
        backButton = findViewById(R.id.userProfileBackButtonImage)
    }

    fun setClickListeners(){
        backButton.setOnClickListener{ super.onBackPressed() }
        nameLayout.setOnClickListener { openNameChange() }
        // The email can't be changed here, so this row only shows an error dialog.
        emailLayout.setOnClickListener {
            AlertDialogManager.getInstance().show(
                DialogType.ERROR,
                this,
                getString(R.string.more_change_email_err),
                getString(R.string.ok),
                getString(R.string.ok)
            ){ _ -> }
        }
        passwordLayout.setOnClickListener { openPasswordChange() }
        deviceManagementLayout.setOnClickListener { openDeviceManagement() }
    }

    fun openDeviceManagement(){
        val intent = Intent(this, DeviceManagementScreen::class.java)
        startActivity(intent)
    }

    fun openNameChange(){
        val intent = Intent(this, UserNameChangeActivity::class.java)
        intent.putExtra("profile", Gson().toJson(profile))
        // Brings a running instance of the change screen to the front instead of stacking a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    fun openPasswordChange(){
        val intent = Intent(this, UserPasswordChangeActivity::class.java)
        intent.putExtra("profile", Gson().toJson(profile))
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

}
