/*
 * Walks RestrictedActivity through one restricted period on a device-owner phone enrolled with
 * BackendStandIn. It checks the screen's texts and buttons, then a manual check, a tampered
 * policy, a language change and finally the ACTIVE sync that closes the screen. All steps share
 * one backend, one enrollment and one activity controller, so their order matters. afterSigning
 * must be cleared before the last sync, or that sync would fail verification and the screen would
 * not finish.
 */
package lk.kulunu.kulunupayguard

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.work.WorkManager
import lk.kulunu.kulunupayguard.backend.DeviceSyncService
import lk.kulunu.kulunupayguard.stubs.BackendStandIn
import lk.kulunu.kulunupayguard.ui.LockScreenLanguage
import lk.kulunu.kulunupayguard.ui.RecoveryActivity
import lk.kulunu.kulunupayguard.ui.RestrictedActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The restricted screen on a phone the stand-in restricted. */
@RunWith(RobolectricTestRunner::class)
class RestrictedActivityTest {
    /**
     * A new BackendStandIn for each test instance, because JUnit builds one instance per test
     * method; close() stops its servers afterwards.
     */
    private val backend = BackendStandIn()
    private val app = Host.app

    @After
    fun close() = backend.close()

    @Test
    fun restrictedScreenOffersItsWaysOutAndLeavesWhenEased() {
        Host.makeDeviceOwner()
        val id = Host.enroll(backend)
        // The organization and support phone set here are the values the screen and the dial
        // intent are checked against below; the backend sends this object in the policy as
        // company_branding.
        backend.setCompanyBranding(
            id,
            JSONObject().put("schema_version", 1).put("revision", 1).put("enabled", true).put("organization", "Kandy Phones")
                .put("support_phone", "+94 81 222 3344").put("accent", "#0F766E").put("logo_data_url", JSONObject.NULL),
        )
        // Besides setting the state, this issues a LOCK command that travels with the policy.
        backend.setDesiredState(id, "RESTRICTED")
        // Synced before the activity is built, so the phone already holds the restricted policy
        // when the screen starts.
        Host.run { DeviceSyncService(app).syncPolicy() }
        val controller = Robolectric.buildActivity(RestrictedActivity::class.java).setup()
        val screen = controller.get()
        val shadow = shadowOf(screen)
        // These helpers read the first instance only; after the language change the test reads the
        // recreated activity directly.
        fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
        fun click(id: Int) = screen.findViewById<TextView>(id).performClick()

        assertEquals(app.getString(R.string.restriction_title), text(R.id.restrictedTitle))
        assertEquals(app.getString(R.string.restriction_company_message), text(R.id.restrictedMessage))
        assertEquals("Kandy Phones", text(R.id.restrictedOrganization))

        click(R.id.networkButton)
        // nextStartedActivity removes the intent it returns, so each click is checked against
        // exactly the intent it started.
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, shadow.nextStartedActivity.action)
        click(R.id.supportCallButton)
        shadow.nextStartedActivity.let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            assertEquals("+94 81 222 3344", it.data!!.schemeSpecificPart)
        }
        click(R.id.emergencyCallButton)
        assertEquals(Intent.ACTION_DIAL_EMERGENCY, shadow.nextStartedActivity.action)
        click(R.id.recoveryButton)
        assertEquals(RecoveryActivity::class.java.name, shadow.nextStartedActivity.component!!.className)

        click(R.id.syncNowButton)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("policy_sync_now").get().size)
        assertTrue(text(R.id.syncStatus).startsWith(app.getString(R.string.restriction_check_requested)))
        // Changes desired_state to ACTIVE after signing, so the signature no longer matches; the
        // phone must keep its restricted state and report the failure.
        backend.afterSigning = { it.put("desired_state", "ACTIVE") }
        Host.run { DeviceSyncService(app).syncPolicy() }
        assertEquals("Policy signature verification failed", text(R.id.syncStatus))
        backend.afterSigning = null

        click(R.id.restrictionLanguageButton)
        // The item index comes from LockScreenLanguage.supported, so the dialog must list its
        // items in that same order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(LockScreenLanguage.supported.indexOf("ta"))
        val saved = app.getSharedPreferences(LockScreenLanguage.PREFERENCES, Context.MODE_PRIVATE)
        assertEquals("ta", saved.getString("language", null))
        // Runs the posted recreation, after which the controller hands back a new activity
        // instance.
        shadowOf(Looper.getMainLooper()).idle()
        val recreated = controller.get()
        assertTrue(recreated !== screen)
        assertEquals("ta", recreated.resources.configuration.locales[0].language)
        val title = recreated.findViewById<TextView>(R.id.restrictedTitle).text.toString()
        assertEquals("இந்தத் தொலைபேசி கட்டுப்படுத்தப்பட்டுள்ளது", title)
        assertNotEquals(app.getString(R.string.restriction_title), title)

        backend.setDesiredState(id, "ACTIVE")
        // Checked before the sync, so the finishing asserted below is caused by the ACTIVE policy
        // and not by an earlier step.
        assertFalse(recreated.isFinishing)
        Host.run { DeviceSyncService(app).syncPolicy() }
        assertTrue(recreated.isFinishing)
    }
}
