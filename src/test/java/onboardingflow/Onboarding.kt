package onboardingflow

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import com.mellavel.screens.auth.login_screen.LoginScreen
import com.mellavel.screens.tutorial.onboarding.main_screen.OnboardingMainScreen
import com.mellavel.screens.tutorial.onboarding.welcome_screen.OnboardingWelcomeScreen
import maintab.MainTabs
import testsupport.AppRun

/** The way a new user (no hopper yet) reaches the guided setup: launcher, login, main tabs, welcome. */
object Onboarding {
    var user = ""
    private var password = ""
    val userId get() = AppRun.server.state.userByLogin(user)!!.get("id").asString

    /** A new account made on the sign-up screen: every sign-up is a trial user. */
    private fun signUp(login: LoginScreen) {
        AppRun.click(login, R.id.loginScreenSignupText)
        val signup = AppRun.follow(login)
        AppRun.type(signup, R.id.signupScreenUsernameEditText, user)
        AppRun.type(signup, R.id.signupScreenEmailEditText, "$user@example.test")
        AppRun.type(signup, R.id.signupScreenPasswordEditText, password)
        AppRun.click(signup, R.id.signupScreenTermsOfServiceImageButton)
        AppRun.click(signup, R.id.signupScreenCreateAccountButton)
        MainTabs.waitFor(signup.getString(R.string.success_register))
        MainTabs.tap(R.id.pelmelixSuccessAlertButton)
    }

    /** What a new app process starts with: no session and no hopper or setup state left from an earlier run. */
    fun freshProcess() {
        pelmelix.android.sdk.PelmelixAuth.logout()
        app.analytics.HopperSession.instance = app.analytics.HopperSession()
        app.botconfig.TradingBotConfig.instance = app.botconfig.TradingBotConfig()
        app.session.ExchangeSession.instance = app.session.ExchangeSession()
        androidx.localbroadcastmanager.content.LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    /** The seed's non-trial user with no hopper, or a trial user signed up first. */
    fun welcome(trial: Boolean = false): OnboardingWelcomeScreen {
        freshProcess()
        var screen: Activity = AppRun.launch()
        user = if (trial) "newstarter" else "starter"
        password = if (trial) "Starter2024!" else "starter-password"
        while (screen !is LoginScreen) {
            screen.findViewById<View>(R.id.skipButton)?.performClick()
            screen = AppRun.follow(screen)
        }
        if (trial) signUp(screen)
        AppRun.type(screen, R.id.loginScreenUsernameEditText, user)
        AppRun.type(screen, R.id.loginScreenPasswordEditText, password)
        AppRun.click(screen, R.id.loginButton)
        return AppRun.reach(screen, OnboardingWelcomeScreen::class.java, 30_000)
    }

    fun start(trial: Boolean = false): OnboardingMainScreen {
        val welcome = welcome(trial)
        AppRun.click(welcome, R.id.onboardingWelcomeStartButton)
        return AppRun.follow(welcome) as OnboardingMainScreen
    }

    fun page(screen: OnboardingMainScreen, index: Int) = AppRun.waitUntil { screen.viewPager.currentItem == index }

    fun list(id: Int): RecyclerView = AppRun.windows().firstNotNullOf { w -> w.findViewById<RecyclerView>(id)?.takeIf { it.isShown } }

    fun tapRow(id: Int, position: Int) {
        row(id, position).performClick()
        AppRun.idle()
    }

    /** The row at [position], scrolled into view as a finger would. */
    fun row(id: Int, position: Int): View {
        val rv = list(id)
        rv.scrollToPosition(position)
        AppRun.idle()
        return MainTabs.row(rv, position)
    }

    /** A finger tap on a row of a list that reacts to touches rather than clicks. */
    fun touchRow(id: Int, position: Int) {
        val recycler = list(id)
        AppRun.waitUntil { !recycler.isLayoutRequested && !recycler.hasPendingAdapterUpdates() && recycler.childCount > position }
        val row = recycler.getChildAt(position)
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val time = android.os.SystemClock.uptimeMillis()
        recycler.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
        recycler.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 50, android.view.MotionEvent.ACTION_UP, x, y, 0))
        AppRun.idle()
    }

    /** Taps the row or button that shows [text], as a finger on that text would. */
    fun tapText(text: String) {
        var found: View? = null
        fun walk(v: View) {
            if (found != null || !v.isShown) return
            if (v is android.widget.TextView && v.text.toString() == text) found = v
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        AppRun.waitUntil { found = null; AppRun.windows().forEach(::walk); found != null }
        var target: View = found!!
        while (!target.hasOnClickListeners()) target = target.parent as View
        target.performClick()
        AppRun.idle()
    }

    /** Step 1: a name; both countries come from the IP-country hook. */
    fun generalInfo(screen: OnboardingMainScreen) {
        page(screen, 0)
        val country = screen.findViewById<android.widget.TextView>(R.id.generalInformationScreenCountryOfOriginText)
        AppRun.waitUntil { country.text.isNotEmpty() }
        AppRun.type(screen, R.id.generalInformationScreenUserNameEditText, "Starter One")
        val next = screen.findViewById<View>(R.id.generalInformationScreenNextButton)
        AppRun.waitUntil { next.isEnabled }
        next.performClick()
        page(screen, 1)
    }

    /** Step 2: an exchange, then simulated funds in the given quote currency. */
    fun paperExchange(screen: OnboardingMainScreen, exchange: String, quote: String) {
        tapText(exchange)
        page(screen, 2)
        row(R.id.onboardingExchangeConfigurationRecyclerView, 1).findViewById<View>(R.id.onboardingExchangeConfigurationFilterCellSimulatedFundsButton).performClick()
        AppRun.idle()
        tapText(quote)
        page(screen, 3)
    }

    /** Steps 1 to 4 for a trading bot at the risk of row [risk] (2 low, 3 medium, 4 high), ending on the subscription page. */
    fun tradingBotSetup(risk: Int = 2): OnboardingMainScreen {
        val screen = start()
        generalInfo(screen)
        paperExchange(screen, "Binance", "USDT")
        tapText(screen.getString(R.string.trading_bot))
        page(screen, 4)
        tapRow(R.id.onboardingBotSettingsRecyclerView, risk)
        page(screen, 5)
        return screen
    }
}
