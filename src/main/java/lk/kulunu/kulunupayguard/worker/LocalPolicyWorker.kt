/*
 * Background job that applies the locally stored policy and then reports success, so it never asks
 * WorkManager for a retry.
 */
package lk.kulunu.kulunupayguard.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import lk.kulunu.kulunupayguard.backend.DeviceSyncService

class LocalPolicyWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        DeviceSyncService(applicationContext).enforceLocalPolicy()
        return Result.success()
    }
}
