package lk.kulunu.kulunupayguard.location

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import lk.kulunu.kulunupayguard.R
import lk.kulunu.kulunupayguard.backend.PolicyPayload
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository

/**
 * Keeps the location settings of the last verified policy, the generation the customer consented
 * to and the status line of the reports. Tracking runs only while the settings are enabled, the
 * current generation is consented to and the permissions are granted.
 */
class LocationTracking(context: Context) {
    private val context = context.applicationContext
    private val prefs = context.getSharedPreferences("location_tracking", Context.MODE_PRIVATE)
    private val manager = context.getSystemService(NotificationManager::class.java)

    /** "" when the policy carries no location settings. */
    val generation: String get() = prefs.getString("generation", "") ?: ""
    val agreementRecorded: Boolean get() = prefs.getBoolean("agreement_recorded", false)

    /** Consent given for an earlier generation never counts for the current one. */
    val consented: Boolean
        get() = generation.isNotEmpty() && prefs.getString("consent_generation", null) == generation

    var status: String
        get() = prefs.getString("status", null) ?: "No location report has been sent yet."
        set(value) { prefs.edit().putString("status", value).apply() }

    fun enabled(): Boolean {
        val provisioning = ProvisioningConfigRepository(context)
        return prefs.getBoolean("enabled", false) && provisioning.isEnrolled && !provisioning.isManagementReleased
    }

    /** Takes the location object of a verified policy; no object or a disabled one stops tracking. */
    fun acceptPolicy(policy: PolicyPayload) {
        val location = policy.location
        prefs.edit()
            .putBoolean("enabled", location?.optBoolean("enabled", false) == true)
            .putString("generation", location?.optString("generation", "").orEmpty())
            // WorkManager runs periodic work at most every 15 minutes.
            .putLong("interval_minutes", (location?.optLong("interval_minutes", 15) ?: 15).coerceAtLeast(15))
            .putBoolean("agreement_recorded", location?.optBoolean("agreement_recorded", false) == true)
            .commit()
        schedule()
    }

    fun permissionGranted(permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** A missing channel counts as not blocked; schedule creates it. */
    fun permissionsReady(): Boolean =
        (permissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION) ||
            permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) &&
            permissionGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION) &&
            (Build.VERSION.SDK_INT < 33 || permissionGranted(Manifest.permission.POST_NOTIFICATIONS)) &&
            manager.areNotificationsEnabled() &&
            manager.getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE

    fun recordConsent(generation: String) {
        if (generation.isEmpty() || generation != this.generation) return
        prefs.edit().putString("consent_generation", generation).commit()
        schedule()
        requestNow()
    }

    /** The signed agreement on file stands for consent once the permissions are granted. */
    fun completeAgreementSetup(generation: String) {
        if (!agreementRecorded) return
        recordConsent(generation)
    }

    /** Anything short of enabled, consented and permitted stops tracking instead. */
    fun schedule() {
        if (!enabled() || !consented || !permissionsReady()) {
            stop()
            return
        }
        val reports = PeriodicWorkRequestBuilder<LocationReportWorker>(
            prefs.getLong("interval_minutes", 15),
            TimeUnit.MINUTES,
        ).setConstraints(connected()).build()
        // UPDATE keeps the running period and applies a changed interval.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(REPORT_WORK, ExistingPeriodicWorkPolicy.UPDATE, reports)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Device location", NotificationManager.IMPORTANCE_LOW),
        )
        manager.notify(
            NOTIFICATION,
            Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.location_notification_title))
                .setContentText(context.getString(R.string.location_notification_text))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build(),
        )
    }

    fun requestNow() {
        // KEEP leaves a report that is still pending or running in place.
        val report = OneTimeWorkRequestBuilder<LocationReportWorker>().setConstraints(connected()).build()
        WorkManager.getInstance(context).enqueueUniqueWork(REPORT_NOW_WORK, ExistingWorkPolicy.KEEP, report)
    }

    fun stop() {
        val workManager = WorkManager.getInstance(context)
        workManager.cancelUniqueWork(REPORT_WORK)
        workManager.cancelUniqueWork(REPORT_NOW_WORK)
        manager.cancel(NOTIFICATION)
    }

    private fun connected() = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    companion object {
        const val CHANNEL = "guard_location"
        const val NOTIFICATION = 7501
        private const val REPORT_WORK = "location_reports"
        private const val REPORT_NOW_WORK = "location_report_now"
    }
}
