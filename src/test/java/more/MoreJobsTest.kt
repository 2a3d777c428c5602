package more

import android.app.AlertDialog
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.analytics.HopperSession
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonElement
import com.mellavel.R
import com.mellavel.screens.auth.login_screen.LoginScreen
import com.mellavel.screens.main_tab.TabBarMainActivity
import com.mellavel.screens.main_tab.more.app_settings.languages.LanguagesActivity
import com.mellavel.screens.main_tab.more.user_profile.user_profile_tab.DeviceManagementScreen
import com.mellavel.screens.main_tab.more_tab.app_settings.MoreTabAppSettingsScreen
import com.mellavel.screens.main_tab.more_tab.delete_acc_flow.first_screen.DeleteAccountAreYouSureScreen
import com.mellavel.screens.main_tab.more_tab.delete_acc_flow.second_screen.DeleteAccountSorryScreen
import com.mellavel.screens.main_tab.more_tab.legal.MoreTabLegalScreen
import com.mellavel.screens.main_tab.more_tab.user_profile.MoreTabUserProfileScreen
import com.mellavel.screens.main_tab.more_tab.user_profile.tabs.email_tab.MoreTabEmailChangeScreen
import com.mellavel.screens.main_tab.more_tab.user_profile.tabs.name_tab.MoreTabNameChangeScreen
import com.mellavel.screens.main_tab.more_tab.user_profile.tabs.password_tab.MoreTabPasswordChangeScreen
import com.onesignal.OneSignal
import maintab.MainTabs
import maintab.MainTabs.showing
import maintab.MainTabs.tap
import maintab.MainTabs.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowLog
import testsupport.AppRun
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MoreJobsTest {
    private val user get() = AppRun.server.state.userByLogin("demo")!!

    private fun menu(row: Int): TabBarMainActivity {
        val main = MainTabs.open(R.id.moreTab)
        MainTabs.tapRow(main.findViewById(R.id.moreTabRecyclerView), row)
        return main
    }

    private fun profile(): MoreTabUserProfileScreen =
        MainTabs.next(menu(0), MoreTabUserProfileScreen::class.java).also { waitFor("*********") }

    private fun settings(): MoreTabAppSettingsScreen = MainTabs.next(menu(3), MoreTabAppSettingsScreen::class.java)

    private fun switchOf(screen: MoreTabAppSettingsScreen, row: Int): Switch =
        MainTabs.row(screen.findViewById(R.id.moreTabAppSettingsRecyclerView), row).findViewById(R.id.moreAppSettingsCellSwitch)

    @Test
    fun menuListsTheRowsAndSupportOpensTheMessenger() {
        val main = MainTabs.open(R.id.moreTab)
        waitFor("Delete acc")
        listOf("More user prof", "More support", "Legal", "App settings").forEach { assertTrue(it, showing(it)) }
        MainTabs.tapRow(main.findViewById(R.id.moreTabRecyclerView), 1)
        assertTrue(ShadowLog.getLogsForTag("Intercom").any { "messenger requested" in it.msg })
    }

    @Test
    fun profileShowsTheAccount() {
        profile()
        listOf("demo", user.get("name").asString, user.get("email").asString).forEach { assertTrue(it, showing(it)) }
        assertTrue(showing("${user.getAsJsonArray("_devices").count { it.asJsonObject.get("revokedAt").let { r -> r == null || r.isJsonNull || r.asInt == 0 } }} devices"))
    }

    @Test
    fun nameChangeIsSaved() {
        val profile = profile()
        tap(R.id.moreTabUserProfileScreenNameView)
        val screen = MainTabs.next(profile, MoreTabNameChangeScreen::class.java)
        AppRun.type(screen, R.id.moreTabUserNameChangeScreenNameEditText, "Demo Renamed")
        tap(R.id.moreTabUserNameChangeScreenSaveButton)
        waitFor("Successfully updated")
        assertEquals("Demo Renamed", user.get("name").asString)
    }

    @Test
    fun unchangedNameHidesSave() {
        val profile = profile()
        tap(R.id.moreTabUserProfileScreenNameView)
        val screen = MainTabs.next(profile, MoreTabNameChangeScreen::class.java)
        AppRun.type(screen, R.id.moreTabUserNameChangeScreenNameEditText, user.get("name").asString)
        assertFalse(screen.findViewById<TextView>(R.id.moreTabUserNameChangeScreenSaveButton).isShown)
    }

    @Test
    fun emailChangeChecksTheAddressThenSends() {
        val profile = profile()
        tap(R.id.moreTabUserProfileScreenEmailView)
        waitFor("More change email err")
        tap(R.id.pelmelixMainAlertButton)
        val screen = MainTabs.next(profile, MoreTabEmailChangeScreen::class.java)
        AppRun.type(screen, R.id.moreTabEmailChangeScreenNameEditText, "")
        tap(R.id.moreTabEmailChangeScreenSaveButton)
        waitFor("Email field can't be empty!")
        tap(R.id.pelmelixMainAlertButton)
        AppRun.type(screen, R.id.moreTabEmailChangeScreenNameEditText, "not-an-address")
        tap(R.id.moreTabEmailChangeScreenSaveButton)
        waitFor("Invalid email format!")
        tap(R.id.pelmelixMainAlertButton)
        AppRun.type(screen, R.id.moreTabEmailChangeScreenNameEditText, "trader@example.test")
        tap(R.id.moreTabEmailChangeScreenSaveButton)
        waitFor("We have sent you 2 emails")
        assertEquals("trader@example.test", user.get("email").asString)
    }

    @Test
    fun passwordChangeLogsOutToLogin() {
        val profile = profile()
        tap(R.id.moreTabUserProfileScreenPasswordView)
        val screen = MainTabs.next(profile, MoreTabPasswordChangeScreen::class.java)
        AppRun.type(screen, R.id.moreTabPasswordChangeScreenNewPasswordEditText, "Str0ng!Pass")
        AppRun.type(screen, R.id.moreTabPasswordChangeScreenConfirmNewPasswordEditText, "Str0ng!Pass")
        tap(R.id.moreTabPasswordChangeScreenSaveButton)
        waitFor("Saved success")
        assertEquals("Str0ng!Pass", user.get("_password").asString)
        tap(R.id.pelmelixSuccessAlertButton)
        MainTabs.next(screen, LoginScreen::class.java)
    }

    @Test
    fun weakOrMismatchedPasswordIsRefused() {
        val profile = profile()
        tap(R.id.moreTabUserProfileScreenPasswordView)
        val screen = MainTabs.next(profile, MoreTabPasswordChangeScreen::class.java)
        AppRun.type(screen, R.id.moreTabPasswordChangeScreenNewPasswordEditText, "short")
        AppRun.type(screen, R.id.moreTabPasswordChangeScreenConfirmNewPasswordEditText, "short")
        tap(R.id.moreTabPasswordChangeScreenSaveButton)
        waitFor("Password must be at least 8 characters long")
        tap(R.id.pelmelixMainAlertButton)
        AppRun.type(screen, R.id.moreTabPasswordChangeScreenConfirmNewPasswordEditText, "shorter")
        tap(R.id.moreTabPasswordChangeScreenSaveButton)
        waitFor("Password mismatch")
        assertEquals(AppRun.PASSWORD, user.get("_password").asString)
    }

    private fun tabletRevokedAt() = user.getAsJsonArray("_devices").map { it.asJsonObject }.first { it.get("name").asString == "iPad (iOS)" }.get("revokedAt")

    /** Opens the device list and the tablet's revoke sheet. */
    private fun tabletSheet(): DeviceManagementScreen {
        val profile = profile()
        tap(R.id.moreTabUserProfileScreenDeviceManagementView)
        val screen = MainTabs.next(profile, DeviceManagementScreen::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.deviceManagementScreenRecyclerView)
        fun tablet() = (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.deviceManagementCellDeviceNameText)?.text == "iPad (iOS)" }
        AppRun.waitUntil { tablet() != null }
        val close = tablet()!!.findViewById<View>(R.id.deviceManagementCloseButton)
        assertTrue(close.isShown)
        close.performClick()
        AppRun.idle()
        return screen
    }

    /** Revokes the tablet with [code]; answers its revokedAt from before. */
    private fun revokeTablet(code: String): JsonElement? {
        tabletSheet()
        val before = tabletRevokedAt()
        tap(R.id.deviceManagementRevokeButton)
        AppRun.idle()
        AppRun.windows().firstNotNullOf { it.findViewById<TextView>(R.id.twoFactorInput) }.text = code
        tap(R.id.twoFactorConfirmButton)
        return before
    }

    @Test
    fun deviceIsRevokedWithTheCode() {
        val active = revokeTablet("246810")
        AppRun.waitUntil { tabletRevokedAt() != active }
        AppRun.waitUntil { !showing("iPad (iOS)") }
    }

    @Test
    fun wrongCodeKeepsTheDeviceAndTheCodeSheet() {
        val active = revokeTablet("000000")
        waitFor("The code is not valid")
        assertEquals(active, tabletRevokedAt())
        tap(R.id.pelmelixMainAlertButton)
        assertTrue(AppRun.windows().any { it.findViewById<TextView>(R.id.twoFactorInput)?.isShown == true })
    }

    @Test
    fun revokeSheetClosesWhenTheScreenIsRecreated() {
        val screen = tabletSheet()
        AppRun.controllers[screen]!!.recreate()
        AppRun.idle()
        assertFalse(AppRun.windows().any { it.findViewById<View>(R.id.deviceManagementRevokeButton)?.isShown == true })
        waitFor("iPad (iOS)")
    }

    @Test
    fun legalPagesComeFromTheServer() {
        val legal = MainTabs.next(menu(2), MoreTabLegalScreen::class.java)
        for ((view, text) in listOf(R.id.moreTabLegalScreenTermsView to "Stand-in terms page.", R.id.moreTabLegalScreenPrivacyView to "Stand-in privacy page.")) {
            AppRun.click(legal, view)
            val page = shadowOf(legal).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, page.action)
            assertTrue(URL(AppRun.server.baseUrl + page.data!!.path).readText().contains(text))
        }
    }

    @Test
    fun pickedLanguageIsStoredAndApplied() {
        val main = menu(3)
        val screen = MainTabs.next(main, MoreTabAppSettingsScreen::class.java)
        waitFor("English")
        MainTabs.tapRow(screen.findViewById(R.id.moreTabAppSettingsRecyclerView), 0)
        val picker = MainTabs.next(screen, LanguagesActivity::class.java)
        val list = picker.findViewById<ListView>(R.id.languagesListView)
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        assertEquals("nl", picker.getAppPreferences().getString("selectedLanguageCode", null))
        MainTabs.tapRow(main.findViewById(R.id.moreTabRecyclerView), 3)
        val again = MainTabs.next(main, MoreTabAppSettingsScreen::class.java)
        waitFor("Dutch")
        assertEquals("nl", again.resources.configuration.locales[0].language)
    }

    @Test
    fun biometricLoginTurnsOnAndOff() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
        Shadow.extract<ShadowBiometricManager>(manager).setCanAuthenticate(true)
        val screen = settings()
        val switch = switchOf(screen, 1)
        switch.performClick()
        assertTrue(screen.getAppPreferences().getBoolean("biometricEnabled", false))
        switch.performClick()
        assertFalse(screen.getAppPreferences().getBoolean("biometricEnabled", true))
    }

    @Test
    fun biometricLoginStaysOffWithoutHardware() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
        Shadow.extract<ShadowBiometricManager>(manager).setCanAuthenticate(false)
        val screen = settings()
        val switch = switchOf(screen, 1)
        switch.performClick()
        AppRun.idle()
        assertFalse(switch.isChecked)
        assertFalse(screen.getAppPreferences().getBoolean("biometricEnabled", true))
    }

    @Test
    fun pushConsentFollowsTheSwitch() {
        val screen = settings()
        val switch = switchOf(screen, 2)
        assertFalse(switch.isChecked)
        switch.performClick()
        assertTrue(OneSignal.getConsentGiven())
        assertTrue(screen.getAppPreferences().getBoolean("notificationEnabled", false))
    }

    @Test
    fun deletedAccountIsLoggedOut() {
        val sure = MainTabs.next(menu(4), DeleteAccountAreYouSureScreen::class.java)
        AppRun.click(sure, R.id.deleteAccountAreYouSureDeleteButton)
        MainTabs.next(MainTabs.next(sure, DeleteAccountSorryScreen::class.java), LoginScreen::class.java)
        assertEquals("1", AppRun.server.state.users[0].asJsonObject.get("_deleted").asString)
    }

    @Test
    fun failedDeletionShowsTheErrorAndLetsTheUserBack() {
        val sure = MainTabs.next(menu(4), DeleteAccountAreYouSureScreen::class.java)
        AppRun.click(sure, R.id.deleteAccountAreYouSureDeleteButton)
        val sorry = MainTabs.next(sure, DeleteAccountSorryScreen::class.java)
        AppRun.server.state.sessions.clear()
        AppRun.waitUntil { AppRun.windows().any { it.findViewById<View>(R.id.pelmelixMainAlertButton)?.isShown == true } }
        tap(R.id.pelmelixMainAlertButton)
        assertTrue(sorry.isFinishing)
        assertFalse(AppRun.server.state.users[0].asJsonObject.has("_deleted"))
    }

    @Test
    fun logoutReturnsToLoginOnce() {
        val main = MainTabs.open(R.id.moreTab)
        AppRun.click(main, R.id.moreTabMenuLogoutView)
        waitFor("Sure logout")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val login = MainTabs.next(main, LoginScreen::class.java)
        AppRun.settle(1_000)
        assertFalse(login.isFinishing)
    }

    @Test
    fun loggingInAgainKeepsTheHopperRefreshing() {
        val main = MainTabs.open(R.id.tradeTab)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.moreTab
        AppRun.idle()
        AppRun.click(main, R.id.moreTabMenuLogoutView)
        waitFor("Sure logout")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val login = MainTabs.next(main, LoginScreen::class.java)
        AppRun.type(login, R.id.loginScreenUsernameEditText, AppRun.USER)
        AppRun.type(login, R.id.loginScreenPasswordEditText, AppRun.PASSWORD)
        AppRun.click(login, R.id.loginButton)
        val again = MainTabs.next(login, TabBarMainActivity::class.java)
        AppRun.waitUntil { HopperSession.instance.hopper != null }
        again.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.marketPlaceTab
        AppRun.server.state.hopper("1")!!.addProperty("startBalance", "0")
        AppRun.waitUntil { again.findViewById<TextView>(R.id.hopperPercentageTextViewMarketplace).text.toString() == "0.0%" }
    }
}
