/*
 * Tests the offline lock timeline by moving ShadowSystemClock forward without new policies and
 * calling workers directly. After a sync with offline lock enabled, the lock is ARMED. It moves to
 * WARNING_REQUIRED at 72 hours, and 24 hours later the phone restricts itself while the server
 * state stays ACTIVE. A recovery token then masks the lock, and a sync whose signed timestamps are
 * shifted 96 hours forward re-arms it.
 */
package lk.kulunu.kulunupayguard

import android.Manifest
import android.provider.Settings
import android.widget.TextView
import java.time.Duration
import java.time.Instant
import lk.kulunu.kulunupayguard.backend.DeviceSyncService
import lk.kulunu.kulunupayguard.experience.DeviceExperience
import lk.kulunu.kulunupayguard.experience.OfflineLockStore
import lk.kulunu.kulunupayguard.experience.ReminderWorker
import lk.kulunu.kulunupayguard.policy.PolicyRepository
import lk.kulunu.kulunupayguard.policy.PolicyState
import lk.kulunu.kulunupayguard.recovery.RecoveryStore
import lk.kulunu.kulunupayguard.stubs.BackendStandIn
import lk.kulunu.kulunupayguard.ui.RestrictedActivity
import lk.kulunu.kulunupayguard.worker.LocalPolicyWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class OfflineLockTest {
    private val standIn = BackendStandIn()

    @After
    fun close() = standIn.close()

    @Test
    fun offlineTooLongLocksUntilFreshPolicyAndRecoveryMasksLock() {
        val app = Host.app
        // Fixes the boot count at 1 before enrolment.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Host.makeDeviceOwner()
        val id = Host.enroll(standIn)
        standIn.setExperience(id, experienceJson(offlineLock = true))
        Host.run { DeviceSyncService(app).syncPolicy() }
        val lock = OfflineLockStore(app)
        val policy = PolicyRepository(app)
        assertEquals("ARMED", lock.status())

        ShadowSystemClock.advanceBy(Duration.ofHours(72))
        // After 72 hours with no fresh policy, a warning is required.
        assertEquals("WARNING_REQUIRED", lock.status())
        Host.run { worker<ReminderWorker>().doWork() }
        // 72 + 23 = 95 hours leaves the phone ACTIVE; one more hour, 96 in all, restricts it.
        ShadowSystemClock.advanceBy(Duration.ofHours(23))
        assertEquals(PolicyState.ACTIVE, policy.state)
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        // Only the local state changes; serverState stays ACTIVE, so the restriction comes from
        // the phone alone.
        assertEquals(PolicyState.RESTRICTED to PolicyState.ACTIVE, policy.state to policy.serverState)
        // The lock status moves to LOCKED only after LocalPolicyWorker runs.
        Host.run { worker<LocalPolicyWorker>().doWork() }
        assertEquals("LOCKED", lock.status())
        // The pending experience report carries the lock status and when it was applied.
        val report = DeviceExperience(app).pendingReport()!!
        assertEquals("LOCKED", report.getString("offline_lock_status"))
        assertFalse(report.isNull("last_offline_lock_applied_at"))
        val screen = Robolectric.buildActivity(RestrictedActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.restriction_offline_message), screen.findViewById<TextView>(R.id.restrictedMessage).text.toString())

        // The token is signed for a challenge freshly made by RecoveryStore.
        val token = standIn.issueRecoveryToken(id, RecoveryStore(app).newChallenge())
        assertTrue(Host.run { DeviceSyncService(app).applyOfflineRecovery(token) })
        // Recovery shows as RECOVERY_ACTIVE and returns the state to ACTIVE.
        assertEquals("RECOVERY_ACTIVE" to PolicyState.ACTIVE, lock.status() to policy.state)

        // The clock has moved 72 + 23 + 1 = 96 hours, so both timestamps are shifted 96 hours
        // before signing to make the policy fresh at the phone's current time.
        val later = Duration.ofHours(96).toMillis()
        standIn.beforeSigning = { payload ->
            for (key in listOf("issued_at", "valid_until")) payload.put(key, Instant.parse(payload.getString(key)).plusMillis(later).toString())
        }
        Host.run { DeviceSyncService(app).syncPolicy() }
        // A fresh policy ends the recovery and re-arms the lock.
        assertEquals("ARMED" to PolicyState.ACTIVE, lock.status() to policy.state)
    }
}
