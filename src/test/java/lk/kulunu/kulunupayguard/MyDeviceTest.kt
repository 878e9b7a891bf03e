/*
 * Tests MyDeviceActivity: the enrolment text and QR code, the countdown of an identification code,
 * the states of a code request, and the notices dialog. Expected texts are built from the app's
 * own string and plural resources and searched for in the window's decor view. The countdown is
 * driven by advancing the main looper by hand.
 */
package lk.kulunu.kulunupayguard

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.time.Duration
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository
import lk.kulunu.kulunupayguard.stubs.BackendStandIn
import lk.kulunu.kulunupayguard.ui.MyDeviceActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MyDeviceTest {
    private val standIn = BackendStandIn()

    @After
    fun close() = standIn.close()

    private fun text(id: Int) = Host.app.getString(id)
    /**
     * The count both picks the plural form and fills its placeholder, so the expected text matches
     * the screen for any number.
     */
    private fun expires(seconds: Int) = Host.app.resources.getQuantityString(R.plurals.my_device_expires, seconds, seconds)
    private fun screen() = Robolectric.buildActivity(MyDeviceActivity::class.java).setup().get().window.decorView

    @Test
    fun showsEnrolmentQrAndCountingDownCode() {
        val id = Host.enroll(standIn)
        val root = screen()
        assertTrue(text(R.string.my_device_enrollment).format(id) in root.texts())
        val qr = (root.all<ImageView>().single { it.contentDescription == text(R.string.my_device_qr_description) }.drawable as BitmapDrawable).bitmap
        // The QR payload is the enrolment id with the prefix "KPGID1:".
        assertEquals("KPGID1:$id", decode(qr))

        // Starts a 60-second identification on the backend and returns the digits the screen
        // should show.
        val digits = standIn.startIdentification(id, 60)
        root.button(text(R.string.my_device_show_code)).performClick()
        awaitUi { digits in root.texts() }
        // A few seconds may pass before the digits appear, so any count from 60 down to 55 is
        // accepted, but exactly one must be on screen.
        val shown = (60 downTo 55).single { expires(it) in root.texts() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        // After 20 idle seconds the count must drop by exactly 20, e.g. from 58 to 38.
        assertTrue(expires(shown - 20) in root.texts())
        // Another 60 seconds takes the code past its 60-second life, so the digits disappear and
        // the expired text appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(digits !in root.texts() && text(R.string.my_device_expired) in root.texts())
    }

    @Test
    fun showsRequestStatesBackendUpdateNoticesAndHealth() {
        val id = Host.enroll(standIn)
        // The boot broadcast is handled only once the main looper idles; after that, the boot
        // health line must show a value other than unknown.
        Host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val root = screen()
        val boot = root.texts().single { it.startsWith(text(R.string.management_health_boot) + ": ") }
        assertTrue(boot, !boot.endsWith(text(R.string.management_health_unknown)))

        val show = root.button(text(R.string.my_device_show_code))
        show.performClick()
        // Before any identification is started, asking for a code shows the no-request state.
        awaitUi { text(R.string.my_device_no_request) in root.texts() }
        standIn.confirmIdentification(id, standIn.startIdentification(id))
        show.performClick()
        awaitUi { text(R.string.my_device_confirmed) in root.texts() }
        val config = ProvisioningConfigRepository(Host.app)
        // Saves a base URL for a different API version under the same provisioning code, and the
        // screen then shows the backend-update message.
        config.saveActivation(config.backendBaseUrl!!.replace("/api/v1", "/api/v0"), config.provisioningCode!!)
        show.performClick()
        awaitUi { text(R.string.my_device_backend_update) in root.texts() }

        root.button(text(R.string.my_device_notices)).performClick()
        val notices = ShadowDialog.getLatestDialog().window!!.decorView.texts()
        // The notices dialog must credit ZXing together with its Maven coordinate.
        assertTrue(notices.any { it.startsWith("ZXing") && "com.google.zxing:core" in it })
    }

    private fun decode(bitmap: Bitmap): String {
        // getPixels fills a row-major ARGB array with a stride equal to the width, which is the
        // layout RGBLuminanceSource expects.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // PURE_BARCODE tells ZXing the image holds only the code, which suits the app-drawn
        // bitmap.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }
}
