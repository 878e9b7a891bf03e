/*
 * Checks how the app enforces each desired state set on BackendStandIn once a policy sync runs, as
 * seen through Robolectric's shadows. A shadow of DevicePolicyManager replaces the wipe. It
 * reaches the backend through the companion's static field, which each new test instance sets, so
 * a test can see which command acks had been delivered at the moment of the wipe.
 */
package lk.kulunu.kulunupayguard

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.UserManager
import android.provider.Settings
import android.telecom.TelecomManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import lk.kulunu.kulunupayguard.admin.KulunuDeviceAdminReceiver
import lk.kulunu.kulunupayguard.backend.DeviceSyncService
import lk.kulunu.kulunupayguard.policy.PolicyRepository
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository
import lk.kulunu.kulunupayguard.stubs.BackendStandIn
import lk.kulunu.kulunupayguard.ui.RestrictedActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager

/** The policy states from the stand-in as the device enforces them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EnforcementTest.WipingDevicePolicyManager::class])
class EnforcementTest {
    /** Android's wipe, which Robolectric leaves unshadowed on API 34+: records the acks delivered by then. */
    @Implements(DevicePolicyManager::class)
    class WipingDevicePolicyManager : ShadowDevicePolicyManager() {
        /**
         * Takes effect on API 34 and later and records one list per wipe, with each delivered ack
         * written as its result, a space and its message.
         */
        @Implementation(minSdk = 34)
        protected fun wipeDevice(flags: Int) {
            wipes += standIn!!.commandAcks.map { it.getString("result") + " " + it.getString("message") }
        }
    }

    /**
     * Static because Robolectric creates the shadow itself, so this field is the shadow's only
     * route to the current test's backend.
     */
    companion object {
        var standIn: BackendStandIn? = null
        val wipes = mutableListOf<List<String>>()
    }

    /**
     * Building the backend also hands it to the shadow and clears wipes left over from an earlier
     * test.
     */
    private val backend = BackendStandIn().also { standIn = it; wipes.clear() }
    private val app = Host.app
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)
    private val admin = KulunuDeviceAdminReceiver.componentName(app)
    private val managedHome = ComponentName(app, "${app.packageName}.ui.ManagedHome")

    @After
    fun close() = backend.close()

    private fun sync() = Host.run { DeviceSyncService(app).syncPolicy() }

    /**
     * The last delivered ack as a command id paired with its result, ready to compare with the id
     * that setDesiredState returned.
     */
    private fun ack() = backend.commandAcks.last().let { it.getString("command_id") to it.getString("result") }

    /**
     * A minimal resolvable activity for packageName, so the package manager shadow can answer an
     * intent with it.
     */
    private fun resolve(packageName: String) = ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { this.packageName = packageName; name = "$packageName.Main" }
    }

    @Test
    fun restrictedLocksOnlyOnceLockTaskIsActiveAndActiveEases() {
        Host.makeDeviceOwner()
        // A default dialer and a settings panel handler, which the lock task allow-list is
        // expected to include beside the app itself.
        shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage("com.android.dialer")
        val packages = shadowOf(app.packageManager)
        packages.addResolveInfoForIntent(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY), resolve("com.android.settings"))
        packages.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), resolve("com.example.home"))
        val id = Host.enroll(backend)
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))

        // While the keyguard reports the device as locked, the sync sends no ack and records the
        // waiting error instead.
        keyguard.setIsDeviceLocked(true)
        val lock = backend.setDesiredState(id, "RESTRICTED")
        sync()
        assertTrue(backend.commandAcks.isEmpty())
        assertEquals(
            "Waiting for Android to apply the policy; unlock the screen and retry sync",
            PolicyRepository(app).getLastSyncError(),
        )

        // Once unlocked, the restricted screen starts and Host.run turns lock task on, and only
        // then is APPLIED acked with lock_task_active true.
        keyguard.setIsDeviceLocked(false)
        sync()
        assertEquals(lock to "APPLIED", ack())
        assertTrue(backend.commandAcks.last().getJSONObject("management_report").getBoolean("lock_task_active"))
        assertEquals(RestrictedActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val users = app.getSystemService(UserManager::class.java)
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS))
        assertEquals(
            setOf(app.packageName, "com.android.dialer", "com.android.settings"),
            dpm.getLockTaskPackages(admin).toSet(),
        )
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(managedHome))
        val homes = mutableListOf<ComponentName>()
        packages.getPersistentPreferredActivities(mutableListOf<IntentFilter>(), homes, app.packageName)
        assertEquals(listOf(managedHome), homes)

        // Going back to ACTIVE lifts the accounts restriction and empties lock task but keeps
        // factory reset blocked, then disables ManagedHome and starts the other home app.
        val unlock = backend.setDesiredState(id, "ACTIVE")
        sync()
        assertEquals(unlock to "APPLIED", ack())
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS))
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        assertEquals(0, dpm.getLockTaskPackages(admin).size)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(managedHome))
        assertEquals("com.example.home", shadowOf(app).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun releasedLetsGoOnlyAfterItsAckIsDelivered() {
        Host.makeDeviceOwner()
        val id = Host.enroll(backend)
        backend.setDesiredState(id, "RELEASED")
        // The hook clears itself, so it fires only once: before the first ack is signed it sets
        // RELEASED again. That sync delivers no ack, and management must not be released yet.
        backend.beforeSigning = { backend.beforeSigning = null; backend.setDesiredState(id, "RELEASED") }
        sync()
        assertTrue(backend.commandAcks.isEmpty())
        assertFalse(ProvisioningConfigRepository(app).isManagementReleased)

        // The second sync delivers APPLIED. Only after that is uninstall blocking lifted, the
        // factory reset restriction removed and the heartbeat work cancelled.
        sync()
        assertEquals("APPLIED", ack().second)
        assertTrue(ProvisioningConfigRepository(app).isManagementReleased)
        assertFalse(dpm.isUninstallBlocked(admin, app.packageName))
        assertFalse(app.getSystemService(UserManager::class.java).hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        val heartbeat = WorkManager.getInstance(app).getWorkInfosForUniqueWork("heartbeat_work").get().single()
        assertEquals(WorkInfo.State.CANCELLED, heartbeat.state)
    }

    @Test
    fun wipeFollowsItsDeliveredAckAndNeedsDeviceOwner() {
        // Without device owner, the wipe command is acked FAILED with a reason and wipeDevice is
        // not reached.
        val id = Host.enroll(backend)
        val refused = backend.setDesiredState(id, "DEPROVISION_WIPE")
        sync()
        assertEquals(refused to "FAILED", ack())
        assertEquals("device_not_owner_for_wipe", backend.commandAcks.last().getString("message"))
        assertTrue(wipes.isEmpty())

        Host.makeDeviceOwner()
        backend.setDesiredState(id, "DEPROVISION_WIPE")
        sync()
        // One wipe, made after both acks were delivered: the earlier failure and the new APPLIED.
        assertEquals(listOf(listOf("FAILED device_not_owner_for_wipe", "APPLIED wipe_requested_locally")), wipes)
    }
}
