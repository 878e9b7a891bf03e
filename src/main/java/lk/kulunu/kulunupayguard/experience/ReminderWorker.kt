package lk.kulunu.kulunupayguard.experience

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * The periodic reminder pass DeviceExperience.recover enqueues; tick stops the work itself when
 * reminders no longer apply.
 */
class ReminderWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        DeviceExperience(applicationContext).tick()
        return Result.success()
    }
}
