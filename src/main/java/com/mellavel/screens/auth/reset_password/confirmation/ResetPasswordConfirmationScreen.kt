/*
 * Confirms that a password-reset request was sent and offers three exits: the device's email app,
 * LoginScreen, or ResetPasswordScreen to try again. onCreate inflates the layout, then bindViews
 * fills the lateinit button fields, then bindClickListeners wires each button to its navigation
 * method. That order is required because the listeners read those fields.
 */
package com.mellavel.screens.auth.reset_password.confirmation

import app.ui.message.MessageType
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.auth.login_screen.LoginScreen
import com.mellavel.screens.auth.reset_password.reset.ResetPasswordScreen
import com.google.android.material.button.MaterialButton
import app.ui.alert.TopAlertManager

class ResetPasswordConfirmationScreen : BaseActivity()
{
    lateinit var loginButton : MaterialButton
    lateinit var openEmailButton : MaterialButton
    lateinit var tryAgainButton : TextView

    fun openEmailApp()
    {
        try
        {
            // ACTION_MAIN with CATEGORY_APP_EMAIL asks for the main screen of any installed email
            // app. When nothing matches, startActivity throws ActivityNotFoundException, and the
            // catch shows an error alert instead.
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_APP_EMAIL)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
        catch (notFound : ActivityNotFoundException)
        {
            TopAlertManager.getInstance().show(MessageType.ERROR, this, getString(R.string.no_email_install))
        }
    }

    fun openLoginScreen()
    {
        val intent = Intent(this, LoginScreen::class.java)
        // CLEAR_TOP finishes the activities above an existing LoginScreen in the task, so pressing
        // back from login does not return here.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    fun openResetPasswordScreen()
    {
        val intent = Intent(this, ResetPasswordScreen::class.java)
        // REORDER_TO_FRONT brings an existing ResetPasswordScreen in the task to the front instead
        // of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState : Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.authentication_reset_password_confirmation_screen_activity)

        bindViews()
        bindClickListeners()
    }

    fun bindViews()
    {
        loginButton = findViewById(R.id.resetPasswordConfirmationScreenLoginButton)
        openEmailButton = findViewById(R.id.resetPasswordConfirmationScreenOpenEmailAppButton)
        tryAgainButton = findViewById(R.id.resetPasswordConfirmationScreenTryAgainButton)
    }

    fun bindClickListeners()
    {
        loginButton.setOnClickListener { openLoginScreen() }
        openEmailButton.setOnClickListener { openEmailApp() }
        tryAgainButton.setOnClickListener { openResetPasswordScreen() }
    }
}
