package lk.kulunu.kulunupayguard.policy

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import lk.kulunu.kulunupayguard.management.ManagementConnection
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository
import lk.kulunu.kulunupayguard.ui.CustomerAppAccess

class PolicyEnforcer(private val context: Context) {
    /**
     * Returns true only once the stored state is in effect on the device. Returns false when the
     * device is not managed by this provider or the state cannot be applied.
     */
    suspend fun applyStoredPolicy(): Boolean = withContext(Dispatchers.Main) {
        val repository = PolicyRepository(context)
        val dpm = DeviceOwnerController(context)
        val provisioning = ProvisioningConfigRepository(context)
        // A refresh failure is swallowed, so policy enforcement still runs.
        runCatching { CustomerAppAccess(context).refresh() }
        // A null or any other provider value returns false without touching device-owner state.
        if (!provisioning.isEnrolled || repository.managementProvider != "lab_custom_dpc") {
            return@withContext false
        }
        repository.enforceExpiryIfNeeded()

        if (!dpm.isDeviceOwner()) {
            return@withContext false
        }
        ManagementConnection.start(context)

        // state reports a stored RESTRICTED as ACTIVE while recovery is active, and an offline lock as RESTRICTED.
        return@withContext when (repository.state) {
            PolicyState.RESTRICTED -> {
                if (dpm.isLockTaskActive() && dpm.isLockTaskPermitted()) {
                    dpm.applyBaselineRestrictions()
                } else if (dpm.showRestrictedScreen()) {
                    // Wait up to ~2 s for lock task mode to start.
                    repeat(20) {
                        if (dpm.isLockTaskActive()) return@withContext true
                        delay(100L)
                    }
                    false
                } else {
                    false
                }
            }
            PolicyState.ACTIVE,
            PolicyState.GRACE,
            PolicyState.RELEASED -> {
                // Sampled before release or unrestrict, because those calls can clear these flags.
                // Afterwards they could no longer tell whether normal home must be reopened.
                val managedHomeWasOpen = dpm.isLockTaskActive() ||
                    dpm.isLockTaskPermitted() ||
                    dpm.isManagedHomeEnabled()
                val applied = if (repository.state == PolicyState.RELEASED) {
                    dpm.releaseManagement()
                } else {
                    dpm.applyBaselineRestrictions(false)
                }
                if (applied) {
                    // Wait up to ~2 s for lock task mode to end.
                    repeat(20) {
                        if (!dpm.isLockTaskActive()) {
                            if (managedHomeWasOpen) dpm.openNormalHome()
                            return@withContext true
                        }
                        delay(100L)
                    }
                }
                // Reached when the call fails or lock task is still active after 20 polls.
                false
            }
            PolicyState.DEPROVISION_WIPE -> false
        }
    }
}
