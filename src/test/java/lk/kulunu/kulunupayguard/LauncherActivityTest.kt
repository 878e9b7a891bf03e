/*
 * Uses LauncherActivity's manual activation form against BackendStandIn. An empty code is refused
 * with a status message and nothing is saved. A fresh code then enrols the phone, syncs the policy
 * to ACTIVE, hides the form and leads to at least one heartbeat.
 */
package lk.kulunu.kulunupayguard

import android.os.Looper
import android.view.View
import android.widget.TextView
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository
import lk.kulunu.kulunupayguard.stubs.BackendStandIn
import lk.kulunu.kulunupayguard.ui.LauncherActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    private val standIn = BackendStandIn()

    @After
    fun close() = standIn.close()

    @Test
    fun manualActivationRefusesEmptyCodeThenEnrolsWithStandIn() {
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        val activate = activity.findViewById<View>(R.id.activateButton)
        activity.findViewById<TextView>(R.id.backendBaseUrlInput).text = standIn.baseUrl
        // Only the URL is filled in, so this click must stop at the missing code.
        activate.performClick()
        assertEquals(activity.getString(R.string.activation_required), text(R.id.manualActivationStatus))
        assertEquals(null, ProvisioningConfigRepository(activity).provisioningCode)

        activity.findViewById<TextView>(R.id.activationCodeInput).text = standIn.createProvisioningCode()
        activate.performClick()
        // The button stays disabled while activation runs in the background, so the loop pumps the
        // main looper until the button is enabled again, for up to a minute.
        val deadline = System.currentTimeMillis() + 60_000
        while (!activate.isEnabled) {
            assertTrue("Timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals(activity.getString(R.string.activation_saved), text(R.id.manualActivationStatus))
        // The policy status begins with the state line and a newline before any further detail.
        assertTrue(text(R.id.policyStatus), text(R.id.policyStatus).startsWith("Policy: ACTIVE\n"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.manualActivationContainer).visibility)
        assertFalse(standIn.heartbeats.isEmpty())
    }
}
