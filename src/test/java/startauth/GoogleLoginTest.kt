package startauth

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.mellavel.R
import com.mellavel.screens.auth.login_screen.LoginScreen
import com.mellavel.screens.main_tab.TabBarMainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import testsupport.AppRun

/** The device's Google account service: hands out the token of the account the user picked. */
@Implements(GoogleAuthUtil::class)
class ShadowGoogleAuthUtil {
    companion object {
        @JvmStatic
        @Implementation
        fun getToken(context: Context, account: Account, scope: String): String = "google-demo-token"
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleAuthUtil::class], instrumentedPackages = ["com.google.android.gms.auth"])
class GoogleLoginTest {
    @Test
    fun googleSignInOpensMainTabs() {
        var screen: Activity = AppRun.launch()
        while (screen !is LoginScreen) {
            screen.findViewById<View>(R.id.skipButton)?.performClick()
            screen = AppRun.follow(screen)
        }
        AppRun.click(screen, R.id.loginWithGoogleButton)
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(123, request.requestCode)
        val picked = Intent()
            .putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(Account("demo@example.test", "com.google")))
            .putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, picked)
        AppRun.reach(screen, TabBarMainActivity::class.java)
    }
}
