/*
 * Drives company branding from BackendStandIn through a policy sync into the restricted screen and
 * CompanyBrandingStore. A helper builds a branding block with a revision number, a real PNG logo
 * as a data URL and that logo's SHA-256 hex. The test shows revision 2 on the screen, then checks
 * that an older revision leaves the stored branding alone and that a null block clears it.
 */
package lk.kulunu.kulunupayguard

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import javax.imageio.ImageIO
import lk.kulunu.kulunupayguard.backend.DeviceSyncService
import lk.kulunu.kulunupayguard.experience.CompanyBrandingStore
import lk.kulunu.kulunupayguard.stubs.BackendStandIn
import lk.kulunu.kulunupayguard.ui.RestrictedActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Native graphics, as on a phone: legacy Robolectric decodes no PNG type or bounds from a byte array. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class CompanyBrandingTest {
    private val standIn = BackendStandIn()

    @After
    fun close() = standIn.close()

    private fun branding(revision: Int, organization: String): JSONObject {
        // A 16 by 16 RGB image encoded as PNG, so the logo decodes to a real bitmap under native
        // graphics.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        return JSONObject().put("schema_version", 1).put("revision", revision).put("enabled", true)
            .put("organization", organization).put("support_phone", "").put("accent", "#0F766E")
            .put("logo_data_url", "data:image/png;base64," + Base64.getEncoder().encodeToString(png))
            .put("logo_sha256", MessageDigest.getInstance("SHA-256").digest(png).joinToString("") { "%02x".format(it) })
    }

    @Test
    fun brandingIsShownOnRestrictedScreenKeptAgainstOlderRevisionsAndCleared() {
        val app = Host.app
        Host.makeDeviceOwner()
        val id = Host.enroll(standIn)
        standIn.setCompanyBranding(id, branding(2, "Lanka Mobile"))
        standIn.setDesiredState(id, "RESTRICTED")
        // Branding reaches the device only through syncPolicy; Host.run pumps the main looper
        // while the sync runs.
        Host.run { DeviceSyncService(app).syncPolicy() }
        val screen = Robolectric.buildActivity(RestrictedActivity::class.java).setup().get()
        assertEquals("Lanka Mobile", screen.findViewById<TextView>(R.id.restrictedOrganization).text.toString())
        val logo = screen.findViewById<ImageView>(R.id.restrictedLogo)
        assertEquals(View.VISIBLE, logo.visibility)
        assertNotNull(logo.drawable)

        // Revision 1 is below the stored 2, so the store still holds Lanka Mobile after this sync.
        standIn.setCompanyBranding(id, branding(1, "Old Name"))
        Host.run { DeviceSyncService(app).syncPolicy() }
        assertEquals("Lanka Mobile", CompanyBrandingStore(app).current()?.organization)

        // A null block clears the store, unlike the older revision, which was ignored.
        standIn.setCompanyBranding(id, null)
        Host.run { DeviceSyncService(app).syncPolicy() }
        assertNull(CompanyBrandingStore(app).current())
    }
}
