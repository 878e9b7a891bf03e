/*
 * Background job that seeds policy state if needed, applies the locally stored policy, then sends
 * a heartbeat and turns its outcome into a WorkManager result.
 */
package lk.kulunu.kulunupayguard.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import lk.kulunu.kulunupayguard.backend.DeviceSyncService
import lk.kulunu.kulunupayguard.backend.SyncOutcome
import lk.kulunu.kulunupayguard.policy.PolicyRepository

class HeartbeatWorker(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        PolicyRepository(applicationContext).bootstrapIfNeeded()
        DeviceSyncService(applicationContext).enforceLocalPolicy()
        return when (DeviceSyncService(applicationContext).sendHeartbeat()) {
            SyncOutcome.Success -> Result.success()
            SyncOutcome.RetryableFailure -> Result.retry()
            // A permanent failure still reports success, so this run is not retried; only
            // RetryableFailure triggers the backoff.
            SyncOutcome.PermanentFailure -> Result.success()
        }
    }
}
