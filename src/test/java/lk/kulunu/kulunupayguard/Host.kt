package lk.kulunu.kulunupayguard

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Looper
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import android.os.SystemClock
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import lk.kulunu.kulunupayguard.admin.KulunuDeviceAdminReceiver
import lk.kulunu.kulunupayguard.backend.DeviceSyncService
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository
import lk.kulunu.kulunupayguard.stubs.BackendStandIn
import lk.kulunu.kulunupayguard.ui.RestrictedActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** What Android and the shop do around the app in the tests: device owner, lock task, enrolment. */
object Host {
    val app: KulunuPayGuardApp get() = RuntimeEnvironment.getApplication() as KulunuPayGuardApp

    fun makeDeviceOwner() {
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(KulunuDeviceAdminReceiver.componentName(app))
    }

    fun lockTaskActive(active: Boolean) {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setLockTaskModeState(
            if (active) ActivityManager.LOCK_TASK_MODE_LOCKED else ActivityManager.LOCK_TASK_MODE_NONE,
        )
    }

    /**
     * Runs [block] off the main thread while the main looper is pumped, as Android would, and
     * switches lock task mode on when the restricted screen is started in lock task and off when
     * the app's lock task permission is taken away.
     */
    fun <T> run(block: suspend CoroutineScope.() -> T): T {
        val looper = shadowOf(Looper.getMainLooper())
        releaseLeftoverSyncLock(looper)
        val job = CoroutineScope(Dispatchers.IO).async(block = block)
        val deadline = System.currentTimeMillis() + 60_000
        while (!job.isCompleted) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            actAsAndroid()
            looper.idle()
            val next = looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
            if (looper.nextScheduledTaskTime > Duration.ZERO && next <= 500) looper.idleFor(Duration.ofMillis(next))
            else Thread.sleep(2)
        }
        looper.idle()
        return runBlocking { job.await() }
    }

    private var lockCheckedFor: Any? = null

    /**
     * The sync lock is static, so it outlives a test whose coroutine still held it, waiting for a
     * main looper that Robolectric has since reset. A lock this test's own work holds is let go
     * once the looper is pumped; one still held after that belongs to an earlier test.
     */
    private fun releaseLeftoverSyncLock(looper: ShadowLooper) {
        if (lockCheckedFor === app) return
        lockCheckedFor = app
        val lock = DeviceSyncService::class.java.getDeclaredField("syncMutex").apply { isAccessible = true }.get(null) as Mutex
        val deadline = System.currentTimeMillis() + 2_000
        while (lock.isLocked && System.currentTimeMillis() < deadline) {
            looper.idle()
            Thread.sleep(10)
        }
        if (lock.isLocked) lock.unlock()
    }

    private fun actAsAndroid() {
        val started = shadowOf(app).peekNextStartedActivity()
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        if (started?.component?.className == RestrictedActivity::class.java.name && dpm.isLockTaskPermitted(app.packageName)) {
            lockTaskActive(true)
        } else if (!dpm.isLockTaskPermitted(app.packageName)) {
            lockTaskActive(false)
        }
    }

    /** Points the phone at the stand-in with a fresh code, as staff do on the launcher, and syncs. */
    fun enroll(standIn: BackendStandIn): String {
        ProvisioningConfigRepository(app).saveActivation(standIn.baseUrl, standIn.createProvisioningCode())
        run { DeviceSyncService(app).syncPolicy() }
        return ProvisioningConfigRepository(app).enrollmentId!!
    }
}

/** A worker built as WorkManager builds it, for a test to run its doWork through [Host.run]. */
inline fun <reified W : ListenableWorker> worker(input: Data = Data.EMPTY): W {
    val workManager = WorkManagerImpl.getInstance(Host.app)
    val params = WorkerParameters(
        UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
        workManager.configuration.executor, Dispatchers.Default, workManager.workTaskExecutor,
        workManager.configuration.workerFactory,
        WorkProgressUpdater(workManager.workDatabase, workManager.workTaskExecutor),
        WorkForegroundUpdater(workManager.workDatabase, workManager.processor, workManager.workTaskExecutor),
    )
    return W::class.java.getConstructor(Context::class.java, WorkerParameters::class.java).newInstance(Host.app, params)
}
