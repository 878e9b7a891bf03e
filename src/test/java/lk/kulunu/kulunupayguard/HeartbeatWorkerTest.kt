/*
 * Runs HeartbeatWorker.doWork directly and checks what reaches BackendStandIn. After a restricted
 * sync, one heartbeat carries the enrolment id, the stored policy version and a management report.
 * Without a provisioning code the worker still succeeds, records an error and sends nothing.
 */
package lk.kulunu.kulunupayguard

import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import lk.kulunu.kulunupayguard.backend.DeviceSyncService
import lk.kulunu.kulunupayguard.policy.PolicyRepository
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository
import lk.kulunu.kulunupayguard.stubs.BackendStandIn
import lk.kulunu.kulunupayguard.worker.HeartbeatWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HeartbeatWorkerTest {
    private val standIn = BackendStandIn()

    @After
    fun close() = standIn.close()

    @Test
    fun heartbeatReportsPolicyVersionRestrictionAndManagement() {
        // Only the worker under test may send heartbeats.
        WorkManager.getInstance(Host.app).cancelAllWork().result.get()
        Host.makeDeviceOwner()
        val id = Host.enroll(standIn)
        standIn.setDesiredState(id, "RESTRICTED", "PAYMENT_OVERDUE")
        Host.run { DeviceSyncService(Host.app).syncPolicy() }
        // Clears heartbeats sent during enrolment and sync, so the single one left is the
        // worker's.
        standIn.heartbeats.clear()

        // Host.run pumps the main looper while doWork runs off the main thread.
        assertEquals(Result.success(), Host.run { worker<HeartbeatWorker>().doWork() })
        val beat = standIn.heartbeats.single()
        assertEquals(id, beat.getString("enrollment_id"))
        assertEquals(PolicyRepository(Host.app).getPolicyVersion(), beat.getString("policy_version"))
        assertTrue(beat.getBoolean("is_restricted"))
        val report = beat.getJSONObject("management_report")
        assertEquals("RESTRICTED", report.getString("policy_state"))
        assertTrue(report.getBoolean("is_device_owner"))
    }

    @Test
    fun phoneWithoutProvisioningCodeRecordsItAndSendsNothing() {
        // No enrolment happened here, so there is no provisioning code, yet the result is still
        // success.
        assertEquals(Result.success(), Host.run { worker<HeartbeatWorker>().doWork() })
        assertEquals("Provisioning code is not configured", PolicyRepository(Host.app).getLastSyncError())
        assertFalse(ProvisioningConfigRepository(Host.app).isEnrolled)
        assertTrue(standIn.heartbeats.isEmpty())
    }
}
