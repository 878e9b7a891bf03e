/*
 * Opens LauncherActivity as device owner against a running BackendStandIn, then prints its visible
 * texts, the backend address and a fresh provisioning code, and saves the drawn screen as a PNG.
 */
package lk.kulunu.kulunupayguard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import lk.kulunu.kulunupayguard.stubs.BackendStandIn
import lk.kulunu.kulunupayguard.ui.LauncherActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The README's start example: the app on its host with the backend stand-in. Not part of the test run. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        // use closes the backend when the block ends, so the printed address answers only while
        // this method runs.
        BackendStandIn().use { standIn ->
            Host.makeDeviceOwner()
            val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val root = activity.window.decorView
            texts(root).forEach(::println)
            println("Backend stand-in: ${standIn.baseUrl}")
            println("Provisioning code to type: ${standIn.createProvisioningCode()}")
            // Sized from the laid-out decor view; native graphics mode makes draw produce real
            // pixels.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/launcher.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved as target/launcher.png")
        }
    }

    /**
     * Walks the tree depth first and skips hidden views together with their children; an empty
     * TextView prints its hint in brackets, such as "[Code]", or "[]" when it has no hint.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString().ifEmpty { "[${view.hint ?: ""}]" })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
