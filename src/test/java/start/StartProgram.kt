package start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testsupport.AppRun
import java.io.File

/**
 * The start command (README): starts the stand-in server, then the app as Android does, follows the
 * screens it opens by itself, and prints what each shows; writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartProgram {
    @Test
    fun start() {
        var screen: Activity = AppRun.launch()
        println("Stand-in server: ${AppRun.server.baseUrl}")
        while (true) {
            AppRun.settle(2_000)
            show(screen)
            screen = runCatching { AppRun.follow(screen, 8_000) }.getOrNull() ?: break
        }
        runCatching {
            val root = screen.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/start-screen.png")
        }.onFailure { println("No screenshot here: $it") }
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.name}")
        AppRun.visibleTexts().forEach { println("   $it") }
    }
}
