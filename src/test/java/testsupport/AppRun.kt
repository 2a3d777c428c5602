package testsupport

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.server.StandInServer
import java.util.concurrent.TimeUnit

/**
 * Runs the app as Android would under Robolectric: a fresh stand-in server first (the app's host setting
 * points at it), then the host's part (the manifest's permissions granted, its providers created),
 * then the launcher activity; screens that an activity starts are followed as the system would.
 */
object AppRun {
    const val USER = "demo"
    const val PASSWORD = "demo-password"

    /** A fresh stand-in server for each run of the app, so that no test sees another's changes. */
    lateinit var server: StandInServer
        private set

    fun startServer(): StandInServer {
        if (::server.isInitialized) server.stop()
        server = StandInServer(0).start()
        System.setProperty("pelmelix.api.baseUrl", server.baseUrl)
        System.setProperty("pelmelix.ticker.wsUrl", server.wsUrl)
        return server
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** The host's part: grant what the manifest asks for and create its content providers. */
    fun hostPart() {
        startServer()
        val info = app.packageManager.getPackageInfo(
            app.packageName, PackageManager.GET_PERMISSIONS or PackageManager.GET_PROVIDERS
        )
        info.requestedPermissions?.let { shadowOf(app).grantPermissions(*it) }
        info.providers?.forEach { p ->
            val type = runCatching { Class.forName(p.name) }.getOrNull() ?: return@forEach
            @Suppress("UNCHECKED_CAST")
            runCatching { Robolectric.setupContentProvider(type as Class<ContentProvider>, p.authority) }
        }
    }

    /** Starts the activity that the launcher intent names, and lets the main looper run. */
    fun launch(): Activity {
        hostPart()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return start(intent)
    }

    /** Each started activity's controller, to move it through the lifecycle as the system would when another covers it. */
    val controllers = java.util.WeakHashMap<Activity, ActivityController<Activity>>()

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers[controller.get()] = controller
        idle()
        return controller.get()
    }

    /** Waits until [from] (or the app) starts another activity, and starts it. */
    fun follow(from: Activity, timeoutMs: Long = 10_000): Activity {
        var next: Intent? = null
        waitUntil(timeoutMs) { next = shadowOf(from).nextStartedActivity ?: shadowOf(app).nextStartedActivity; next != null }
        return start(next!!)
    }

    /** Follows started activities until one of [type] is reached. */
    fun <T : Activity> reach(from: Activity, type: Class<T>, timeoutMs: Long = 20_000): T {
        var current = from
        val end = System.currentTimeMillis() + timeoutMs
        while (!type.isInstance(current)) {
            current = follow(current, end - System.currentTimeMillis())
        }
        return type.cast(current)!!
    }

    /** Runs the main looper, the clock and the background work until [done] holds. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out; screen shows: ${visibleTexts()}" }
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the screen run for [ms] of clock and background time. */
    fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        idle()
    }

    /** The root views of every window that is showing. */
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (field.get(instance) as List<View>).toList()
    }

    /** The texts a person sees: every shown TextView (and hint of an empty field) of every window. */
    fun visibleTexts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView) {
                val t = if (v is EditText && v.text.isEmpty()) v.hint else v.text
                if (!t.isNullOrBlank()) out += t.toString()
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        windows().forEach(::walk)
        return out
    }

    fun type(activity: Activity, id: Int, text: String) {
        activity.findViewById<EditText>(id).setText(text)
        idle()
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }
}
