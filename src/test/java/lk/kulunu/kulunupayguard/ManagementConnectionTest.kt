/*
 * Tests startup of ManagementConnectionService. On a device-owner phone with a validated network,
 * the service runs in the foreground and records its progress in ManagementHealthStore. It then
 * applies a queued RESTRICTED command by starting RestrictedActivity and acknowledging the
 * command. On a phone that is not device owner, the service stops itself without posting a
 * foreground notification.
 */
package lk.kulunu.kulunupayguard

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.delay
import lk.kulunu.kulunupayguard.management.ManagementConnectionService
import lk.kulunu.kulunupayguard.management.ManagementHealthStore
import lk.kulunu.kulunupayguard.stubs.BackendStandIn
import lk.kulunu.kulunupayguard.ui.CustomerAppAccess
import lk.kulunu.kulunupayguard.ui.RestrictedActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ManagementConnectionTest {
    private val standIn = BackendStandIn()
    /**
     * Health entries are read by key; a time of 0 means that entry has not been recorded yet.
     */
    private val health = ManagementHealthStore(Host.app)

    @After
    fun close() = standIn.close()

    @Test
    fun eligiblePhoneRunsInForegroundEnforcesAndSyncs() {
        val connectivity = Host.app.getSystemService(ConnectivityManager::class.java)
        // Gives the active network a validated capability, which the first test treats as part of
        // an eligible phone.
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        Host.makeDeviceOwner()
        val id = Host.enroll(standIn)
        // Enrolment itself is expected to start the service.
        assertEquals(ManagementConnectionService::class.java.name, shadowOf(Host.app).nextStartedService.component!!.className)
        // The command is queued before the service is created so its first sync sees it, and its
        // id is kept to match the acknowledgement.
        val command = standIn.setDesiredState(id, "RESTRICTED")

        val service = Robolectric.buildService(ManagementConnectionService::class.java).create().get()
        assertEquals(CustomerAppAccess.NOTIFICATION, shadowOf(service).lastForegroundNotificationId)
        // Polls every 10 ms until a nonzero success time for the connection is stored.
        Host.run { while (health.time("connection_success") == 0L) delay(10) }

        assertEquals("started", health.result("service"))
        assertEquals("connection", health.result("connection_attempt"))
        assertEquals("Success", health.result("connection_result"))
        assertEquals(RestrictedActivity::class.java.name, shadowOf(Host.app).nextStartedActivity.component!!.className)
        // Compares command id and result together as one pair.
        assertEquals(command to "APPLIED", standIn.commandAcks.last().let { it.getString("command_id") to it.getString("result") })
    }

    @Test
    fun ineligiblePhoneStopsTheService() {
        // Without makeDeviceOwner the phone is ineligible, which is the only difference from the
        // first test's setup.
        Host.enroll(standIn)
        val service = Robolectric.buildService(ManagementConnectionService::class.java).create().get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(shadowOf(service).lastForegroundNotification)
    }
}
