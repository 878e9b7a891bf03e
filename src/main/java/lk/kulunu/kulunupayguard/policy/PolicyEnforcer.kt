/*
 * Reconciles the device with the policy state held in PolicyRepository and returns true only when
 * the expected lock-task outcome is observed. It refreshes CustomerAppAccess, then requires
 * enrollment, the expected management provider and device-owner status before starting
 * ManagementConnection. It then branches on the effective state: RESTRICTED pins the restricted
 * screen, ACTIVE, GRACE and RELEASED relax restrictions or release management, and
 * DEPROVISION_WIPE does nothing. Both lock branches poll lock task mode 20 times, 100 ms apart.
 */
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
     * Runs on the main dispatcher, and the polling loops below suspend through delay rather than
     * blocking it.
     */
    suspend fun applyStoredPolicy(): Boolean = withContext(Dispatchers.Main) {
        val repository = PolicyRepository(context)
        val controller = DeviceOwnerController(context)
        val provisioning = ProvisioningConfigRepository(context)
        // A failure in refresh is swallowed, so it cannot stop policy enforcement.
        runCatching { CustomerAppAccess(context).refresh() }
        if (!provisioning.isEnrolled || repository.managementProvider != "lab_custom_dpc") {
            return@withContext false
        }
        repository.enforceExpiryIfNeeded()

        if (!controller.isDeviceOwner()) {
            return@withContext false
        }
        ManagementConnection.start(context)

        // state reports a stored RESTRICTED as ACTIVE while recovery is active, and an offline lock as RESTRICTED.
        return@withContext when (repository.state) {
            PolicyState.RESTRICTED -> {
                // When lock task is already active and permitted, this branch only reapplies
                // restrictions and returns that call's result without waiting.
                if (controller.isLockTaskActive() && controller.isLockTaskPermitted()) {
                    controller.applyBaselineRestrictions()
                } else if (controller.showRestrictedScreen()) {
                    // Wait up to ~2 s for lock task mode to start.
                    repeat(20) {
                        if (controller.isLockTaskActive()) return@withContext true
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
                // Captured before the release or relax call, so the later openNormalHome decision
                // reflects the state from before the change.
                val managedHomeWasOpen = controller.isLockTaskActive() ||
                    controller.isLockTaskPermitted() ||
                    controller.isManagedHomeEnabled()
                val applied = if (repository.state == PolicyState.RELEASED) {
                    controller.releaseManagement()
                } else {
                    controller.applyBaselineRestrictions(false)
                }
                if (applied) {
                    // Wait up to ~2 s for lock task mode to end.
                    repeat(20) {
                        if (!controller.isLockTaskActive()) {
                            if (managedHomeWasOpen) controller.openNormalHome()
                            return@withContext true
                        }
                        delay(100L)
                    }
                }
                // Reached when the call failed or when lock task was still active after all 20
                // polls.
                false
            }
            PolicyState.DEPROVISION_WIPE -> false
        }
    }
}
