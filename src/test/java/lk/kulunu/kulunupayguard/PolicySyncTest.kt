/*
 * Tests DeviceSyncService.syncPolicy. A successful run through PolicySyncWorker enrolls, stores
 * the backend's public key, applies GRACE and acknowledges the command with the stored policy
 * version. The second test checks how refusals map to a SyncOutcome and a stored error. A used
 * provisioning code, a payload changed after signing and a foreign enrollment id each end as
 * PermanentFailure, and an unreachable backend ends as RetryableFailure.
 */
package lk.kulunu.kulunupayguard

import androidx.work.ListenableWorker.Result
import java.net.HttpURLConnection
import java.net.URL
import lk.kulunu.kulunupayguard.backend.DeviceSyncService
import lk.kulunu.kulunupayguard.backend.SyncOutcome
import lk.kulunu.kulunupayguard.policy.PolicyRepository
import lk.kulunu.kulunupayguard.policy.PolicyState
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository
import lk.kulunu.kulunupayguard.stubs.BackendStandIn
import lk.kulunu.kulunupayguard.worker.PolicySyncWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PolicySyncTest {
    private val standIn = BackendStandIn()
    /**
     * The getter builds a new PolicyRepository on every read, so each assertion reads stored
     * state.
     */
    private val policy get() = PolicyRepository(Host.app)

    @After
    fun close() = standIn.close()

    private fun sync() = Host.run { DeviceSyncService(Host.app).syncPolicy() }

    @Test
    fun syncEnrolsVerifiesAppliesAndAcknowledgesCommand() {
        Host.makeDeviceOwner()
        val id = Host.enroll(standIn)
        val config = ProvisioningConfigRepository(Host.app)
        assertTrue(config.isEnrolled)
        assertEquals(standIn.publicKeyPem, config.getPolicyPublicKeyPem())
        // Queues GRACE with reason PAYMENT_LATE and keeps the command id for the acknowledgement
        // check.
        val command = standIn.setDesiredState(id, "GRACE", "PAYMENT_LATE")

        assertEquals(Result.success(), Host.run { worker<PolicySyncWorker>().doWork() })
        assertEquals(PolicyState.GRACE, policy.state)
        val ack = standIn.commandAcks.single()
        assertEquals(command, ack.getString("command_id"))
        assertEquals("APPLIED", ack.getString("result"))
        assertEquals("android_lock_state_confirmed", ack.getString("message"))
        // The acknowledgement carries the same policy version the repository stored, and after
        // success neither a pending acknowledgement nor an error remains.
        assertEquals(policy.getPolicyVersion(), ack.getString("policy_version"))
        assertNull(policy.getPendingCommandAck())
        assertNull(policy.getLastSyncError())
    }

    @Test
    fun refusedEnrolmentsAndPoliciesEndAsTheirFailures() {
        // Uses up the code by enrolling a different device_instance_id directly over HTTP; the 200
        // confirms the code was consumed.
        val used = standIn.createProvisioningCode()
        (URL("${standIn.baseUrl}/devices/enroll").openConnection() as HttpURLConnection).run {
            doOutput = true
            setRequestProperty("X-Provisioning-Code", used)
            outputStream.use { it.write("""{"device_instance_id":"another-phone"}""".toByteArray()) }
            assertEquals(200, responseCode)
        }
        // Saves the already-used code as this phone's activation.
        ProvisioningConfigRepository(Host.app).saveActivation(standIn.baseUrl, used)
        assertEquals(SyncOutcome.PermanentFailure, sync())
        assertEquals("Provisioning token was already used. Ask staff to confirm the enrolled device.", policy.getLastSyncError())
        // The failed enrolment leaves the phone unenrolled.
        assertFalse(ProvisioningConfigRepository(Host.app).isEnrolled)

        Host.enroll(standIn)
        // Changing the payload after signing makes the signature check fail.
        standIn.afterSigning = { it.put("desired_state", "RELEASED") }
        assertEquals(SyncOutcome.PermanentFailure, sync())
        assertEquals("Policy signature verification failed", policy.getLastSyncError())

        standIn.afterSigning = null
        // The payload is changed before signing, so the signature is valid but the enrollment id
        // is foreign, and the RESTRICTED state must not be applied.
        standIn.beforeSigning = { it.put("enrollment_id", "enr_0123456789abcdef").put("desired_state", "RESTRICTED") }
        assertEquals(SyncOutcome.PermanentFailure, sync())
        assertEquals("Policy enrollment does not match this device", policy.getLastSyncError())
        assertEquals(PolicyState.ACTIVE, policy.state)

        // With the backend closed, the next request fails at the network level and can be retried.
        standIn.close()
        assertEquals(SyncOutcome.RetryableFailure, sync())
        assertTrue(policy.getLastSyncError()!!.startsWith("Network request failed"))
    }
}
