package startauth

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.mellavel.R
import com.mellavel.screens.auth.device_auth.OTPScreen
import com.mellavel.screens.auth.login_screen.LoginScreen
import com.mellavel.screens.auth.reset_password.confirmation.ResetPasswordConfirmationScreen
import com.mellavel.screens.auth.reset_password.reset.ResetPasswordScreen
import com.mellavel.screens.auth.signup.SignupScreen
import com.mellavel.screens.auth.two_factor_auth_screen.TwoFactorAuthenticationScreen
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.mellavel.screens.onboarding.Activity.OnBoardingActivity
import com.mellavel.screens.splash.SplashActivity
import maintab.MainTabs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLog
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import pelmelix.android.sdk.PelmelixAuth
import testsupport.AppRun
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartAndSignInTest {
    private val remote get() = FirebaseRemoteConfig.getInstance().remoteValues

    @Before
    @After
    fun reset() {
        remote.clear()
        onboardingflow.Onboarding.freshProcess()
    }

    private fun login(): LoginScreen {
        var screen: Activity = AppRun.launch()
        while (screen !is LoginScreen) {
            screen.findViewById<View>(R.id.skipButton)?.performClick()
            screen = AppRun.follow(screen)
        }
        return screen
    }

    private fun signIn(screen: Activity, user: String, password: String) {
        AppRun.type(screen, R.id.loginScreenUsernameEditText, user)
        AppRun.type(screen, R.id.loginScreenPasswordEditText, password)
        AppRun.click(screen, R.id.loginButton)
    }

    @Test
    fun firstLaunchShowsIntroSlidesThenLogin() {
        val splash = AppRun.launch()
        val intro = AppRun.reach(splash, OnBoardingActivity::class.java)
        assertTrue(splash.isFinishing)
        repeat(4) { AppRun.click(intro, R.id.nextButtonOnboarding) }
        AppRun.reach(intro, LoginScreen::class.java)
        assertTrue(intro.getSharedPreferences("PelmelixAndroidAppPrefs", 0).getBoolean("isOnboardingShown999", false))
    }

    @Test
    fun maintenanceBlocksTheStart() {
        remote["maintenance_android"] = true
        val splash = AppRun.launch()
        MainTabs.waitFor("We are performing some maintenance work")
        assertTrue(splash is SplashActivity)
        assertTrue(runCatching { AppRun.follow(splash, 3_000) }.isFailure)
    }

    @Test
    fun anOlderMinimumVersionPassesTheGate() {
        remote["minimumAppVersionAndroid"] = "0.99.9"
        AppRun.reach(AppRun.launch(), OnBoardingActivity::class.java)
    }

    @Test
    fun tooOldVersionSendsToTheStore() {
        remote["minimumAppVersionAndroid"] = "2.0.0-rc1"
        val splash = AppRun.launch()
        AppRun.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Play Store not found in your device", ShadowToast.getTextOfLatestToast())
        assertTrue(runCatching { AppRun.follow(splash, 3_000) }.isFailure)
    }

    @Test
    fun loginWithPasswordOpensMainTabs() {
        val screen = login()
        signIn(screen, AppRun.USER, AppRun.PASSWORD)
        AppRun.reach(screen, TabBarMainActivity::class.java)
        assertTrue(PelmelixAuth.isAuthenticated())
    }

    @Test
    fun loginNeedsBothFieldsAndRejectsWrongPassword() {
        val screen = login()
        AppRun.type(screen, R.id.loginScreenUsernameEditText, AppRun.USER)
        assertFalse(screen.findViewById<View>(R.id.loginButton).isEnabled)
        AppRun.type(screen, R.id.loginScreenPasswordEditText, "wrong")
        AppRun.click(screen, R.id.loginButton)
        MainTabs.waitFor(screen.getString(R.string.username_password_incorrect))
        assertFalse(PelmelixAuth.isAuthenticated())
    }

    @Test
    fun signUpMakesAnAccount() {
        val login = login()
        AppRun.click(login, R.id.loginScreenSignupText)
        val signup = AppRun.follow(login) as SignupScreen
        AppRun.type(signup, R.id.signupScreenUsernameEditText, AppRun.USER)
        AppRun.type(signup, R.id.signupScreenEmailEditText, "new@example.test")
        AppRun.type(signup, R.id.signupScreenPasswordEditText, "Trader2024!")
        AppRun.click(signup, R.id.signupScreenTermsOfServiceImageButton)
        AppRun.click(signup, R.id.signupScreenCreateAccountButton)
        MainTabs.waitFor(signup.getString(R.string.error_4002))
        AppRun.type(signup, R.id.signupScreenUsernameEditText, "newtrader")
        AppRun.type(signup, R.id.signupScreenPasswordEditText, "short")
        assertEquals("Password must be at least 8 characters long", signup.findViewById<android.widget.TextView>(R.id.signupScreenPasswordErrorText).text)
        AppRun.type(signup, R.id.signupScreenPasswordEditText, "Trader2024!")
        AppRun.click(signup, R.id.signupScreenCreateAccountButton)
        MainTabs.waitFor(signup.getString(R.string.success_register))
        assertTrue(AppRun.server.state.userByLogin("newtrader") != null)
        MainTabs.tap(R.id.pelmelixSuccessAlertButton)
        assertTrue(signup.isFinishing)
    }

    @Test
    fun twoFactorCodeCompletesTheLogin() {
        val screen = login()
        signIn(screen, "secure", "secure-password")
        val twoFactor = AppRun.reach(screen, TwoFactorAuthenticationScreen::class.java)
        AppRun.type(twoFactor, R.id.twoFactorAuthAuthCodeEditText, "135790")
        AppRun.click(twoFactor, R.id.twoFactorAuthNextButton)
        AppRun.reach(twoFactor, TabBarMainActivity::class.java)
    }

    @Test
    fun newDeviceIsAuthorizedWithTheEmailCode() {
        remote["isDeviceCheckEnabledAndroid"] = true
        val screen = login()
        signIn(screen, "secure", "secure-password")
        val twoFactor = AppRun.reach(screen, TwoFactorAuthenticationScreen::class.java)
        AppRun.type(twoFactor, R.id.twoFactorAuthAuthCodeEditText, "135790")
        AppRun.click(twoFactor, R.id.twoFactorAuthNextButton)
        val otp = AppRun.reach(twoFactor, OTPScreen::class.java)
        val resend = otp.findViewById<View>(R.id.newDeviceLoginScreenResendEmailTextButton)
        assertFalse(resend.isEnabled)
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        assertTrue(resend.isEnabled)
        AppRun.click(otp, R.id.newDeviceLoginScreenResendEmailTextButton)
        AppRun.waitUntil { AppRun.server.state.userByLogin("secure")?.get("_codesSent")?.asInt == 1 }
        val fields = listOf(R.id.otpCode1, R.id.otpCode2, R.id.otpCode3, R.id.otpCode4, R.id.otpCode5, R.id.otpCode6)
        AppRun.type(otp, fields[0], " 11223")
        assertEquals("3", otp.findViewById<EditText>(fields[4]).text.toString())
        "11223".forEachIndexed { i, c -> AppRun.type(otp, fields[i], c.toString()) }
        assertFalse(otp.findViewById<View>(R.id.newDeviceLoginScreenContinueButton).isEnabled)
        AppRun.type(otp, fields[5], "3")
        AppRun.click(otp, R.id.newDeviceLoginScreenContinueButton)
        AppRun.reach(otp, TabBarMainActivity::class.java)
    }

    @Test
    fun forgottenPasswordIsReset() {
        val login = login()
        AppRun.click(login, R.id.loginScreenForgotPasswordButton)
        val reset = AppRun.follow(login) as ResetPasswordScreen
        AppRun.type(reset, R.id.resetPasswordScreenEmailEditText, "demo@example.test")
        AppRun.click(reset, R.id.resetPasswordScreenNextButton)
        val done = AppRun.reach(reset, ResetPasswordConfirmationScreen::class.java)
        assertEquals("1", AppRun.server.state.userByLogin("demo@example.test")?.get("_passwordResetRequested")?.asString)
        AppRun.click(done, R.id.resetPasswordConfirmationScreenLoginButton)
        AppRun.follow(done) as LoginScreen
    }

    @Test
    fun supportOpensTheMessenger() {
        val screen = login()
        signIn(screen, "secure", "secure-password")
        val twoFactor = AppRun.reach(screen, TwoFactorAuthenticationScreen::class.java)
        AppRun.click(twoFactor, R.id.twoFactorAuthHelpButton)
        assertTrue(ShadowLog.getLogsForTag("Intercom").any { "messenger requested" in it.msg })
    }

    @Test
    fun facebookSignInOpensMainTabs() {
        val screen = login()
        AppRun.click(screen, R.id.loginWithFacebookButton)
        val started = org.robolectric.Shadows.shadowOf(screen).nextStartedActivityForResult
        val extras = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY)!!.apply { classLoader = LoginClient.Request::class.java.classLoader }
        val request = extras.getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)!!
        val token = AccessToken("facebook-demo-token", request.applicationId, "fb-demo", request.permissions, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        val result = Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token))
        org.robolectric.Shadows.shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, result)
        AppRun.reach(screen, TabBarMainActivity::class.java)
    }

    private fun reopenWithBiometrics(): Activity {
        val screen = login()
        signIn(screen, AppRun.USER, AppRun.PASSWORD)
        AppRun.reach(screen, TabBarMainActivity::class.java)
        screen.getSharedPreferences("PelmelixAndroidAppPrefs", 0).edit().putBoolean("biometricEnabled", true).commit()
        val app = RuntimeEnvironment.getApplication()
        val splash = AppRun.start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        AppRun.waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        return splash
    }

    @Test
    fun biometricUnlockOpensMainTabs() {
        val splash = reopenWithBiometrics()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        AppRun.reach(splash, TabBarMainActivity::class.java)
    }

    @Test
    fun biometricErrorSignsOut() {
        val splash = reopenWithBiometrics()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts")
        AppRun.reach(splash, LoginScreen::class.java)
        assertFalse(PelmelixAuth.isAuthenticated())
    }
}
