package lk.kulunu.kulunupayguard.management

import android.content.Context
import android.content.Intent
import lk.kulunu.kulunupayguard.policy.DeviceOwnerController
import lk.kulunu.kulunupayguard.policy.PolicyRepository
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository

object ManagementConnection {
    /** Feeds this phone's stored values to ManagementEligibility's rule. */
    fun eligible(context: Context): Boolean {
        val provisioning = ProvisioningConfigRepository(context)
        val policy = PolicyRepository(context)
        return ManagementEligibility.eligible(
            enrolled = provisioning.isEnrolled,
            released = provisioning.isManagementReleased,
            owner = DeviceOwnerController(context).isDeviceOwner(),
            provider = policy.managementProvider,
            state = policy.state,
        )
    }

    /** Starts the connection service while this phone is eligible for it. */
    fun start(context: Context) {
        if (eligible(context)) runCatching { context.startForegroundService(Intent(context, ManagementConnectionService::class.java)) }
    }
}
