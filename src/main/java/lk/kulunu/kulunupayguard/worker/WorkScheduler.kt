/*
 * Enqueues and cancels the app's background workers under fixed unique names, so repeated calls
 * replace or keep existing work instead of stacking duplicates. The recurring heartbeat and
 * policy-sync jobs and the immediate sync are skipped once management is released, and
 * cancelManagedWork clears every name this object uses.
 */
package lk.kulunu.kulunupayguard.worker

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository

object WorkScheduler {
    private const val RECOVERY_EXPIRY_WORK = "recovery_expiry"
    private const val HEARTBEAT_WORK = "heartbeat_work"
    private const val POLICY_SYNC_WORK = "policy_sync_work"
    private const val LOCAL_ENFORCEMENT_WORK = "local_policy_enforcement"
    private const val IMMEDIATE_POLICY_SYNC_WORK = "policy_sync_now"

    /**
     * Runs LocalPolicyWorker once at the deadline, given in epoch millis; a deadline already
     * passed gives a delay of 0 and runs as soon as possible. REPLACE lets a later call move the
     * deadline, e.g. a deadline of now+60000 replaces any pending run with a 60-second delay.
     */
    fun scheduleRecoveryExpiry(context: Context, deadline: Long) {
        val delay = (deadline - System.currentTimeMillis()).coerceAtLeast(0)
        WorkManager.getInstance(context).enqueueUniqueWork(
            RECOVERY_EXPIRY_WORK,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<LocalPolicyWorker>().setInitialDelay(delay, TimeUnit.MILLISECONDS).build(),
        )
    }

    fun scheduleRecurringWork(context: Context) {
        // Once management is released, recurring work is torn down rather than scheduled.
        if (ProvisioningConfigRepository(context).isManagementReleased) {
            cancelManagedWork(context)
            return
        }

        // 15 minutes is the shortest periodic interval WorkManager accepts; UPDATE below keeps the
        // existing schedule while applying changed settings.
        val heartbeat = PeriodicWorkRequestBuilder<HeartbeatWorker>(15, TimeUnit.MINUTES)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
            .build()
        val policySync = PeriodicWorkRequestBuilder<PolicySyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
            .build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(HEARTBEAT_WORK, ExistingPeriodicWorkPolicy.UPDATE, heartbeat)
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(POLICY_SYNC_WORK, ExistingPeriodicWorkPolicy.UPDATE, policySync)
    }

    fun requestImmediatePolicySync(context: Context, reason: String) {
        if (ProvisioningConfigRepository(context).isManagementReleased) {
            return
        }

        val localEnforcement = OneTimeWorkRequestBuilder<LocalPolicyWorker>().build()
        // KEEP leaves an already queued enforcement run in place, while the sync below uses
        // REPLACE so the newest reason wins and its network wait restarts.
        WorkManager.getInstance(context).enqueueUniqueWork(LOCAL_ENFORCEMENT_WORK, ExistingWorkPolicy.KEEP, localEnforcement)

        val policySync = OneTimeWorkRequestBuilder<PolicySyncWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setInputData(workDataOf("reason" to reason))
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            IMMEDIATE_POLICY_SYNC_WORK,
            ExistingWorkPolicy.REPLACE,
            policySync,
        )
    }

    /**
     * Cancels all five unique names, including the recovery-expiry timer.
     */
    fun cancelManagedWork(context: Context) {
        val workManager = WorkManager.getInstance(context)
        workManager.cancelUniqueWork(RECOVERY_EXPIRY_WORK)
        workManager.cancelUniqueWork(LOCAL_ENFORCEMENT_WORK)
        workManager.cancelUniqueWork(HEARTBEAT_WORK)
        workManager.cancelUniqueWork(POLICY_SYNC_WORK)
        workManager.cancelUniqueWork(IMMEDIATE_POLICY_SYNC_WORK)
    }
}
