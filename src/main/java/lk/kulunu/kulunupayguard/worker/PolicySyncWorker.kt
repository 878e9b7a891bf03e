/*
 * Background job that seeds policy state if needed and applies the local policy before the backend
 * sync, so enforcement does not wait on the network result.
 */
package lk.kulunu.kulunupayguard.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import lk.kulunu.kulunupayguard.backend.DeviceSyncService
import lk.kulunu.kulunupayguard.backend.SyncOutcome
import lk.kulunu.kulunupayguard.management.ManagementHealthStore
import lk.kulunu.kulunupayguard.policy.PolicyRepository

class PolicySyncWorker(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        PolicyRepository(applicationContext).bootstrapIfNeeded()
        DeviceSyncService(applicationContext).enforceLocalPolicy()
        // The outcome name is recorded under "policy_work" before branching, so every outcome,
        // permanent failures included, leaves a health record.
        return when (DeviceSyncService(applicationContext).syncPolicy().also { ManagementHealthStore(applicationContext).record("policy_work", it.name) }) {
            SyncOutcome.Success -> Result.success()
            SyncOutcome.RetryableFailure -> Result.retry()
            // Permanent failure ends the run as success to stop retries.
            SyncOutcome.PermanentFailure -> Result.success()
        }
    }
}
