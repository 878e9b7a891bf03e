/*
 * Keeps reminder state for an enrolled device-owner install and turns it into notifications and
 * status reports. acceptPolicy stores the experience settings from a fresh, managed policy,
 * together with a server-time anchor, an elapsed-realtime anchor and the boot count. recover
 * schedules the periodic ReminderWorker and calls tick, which takes a decision from
 * OfflineLockStore or ExperienceRules and then posts, cancels or records. Every outcome goes
 * through record, which stores a JSON report with a rising sequence; pendingReport returns it
 * until acknowledge catches up. Public entry points lock the shared companion guard, and stop
 * clears everything except last_notification.
 */
package lk.kulunu.kulunupayguard.experience

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.time.Instant
import java.util.concurrent.TimeUnit

import lk.kulunu.kulunupayguard.R
import lk.kulunu.kulunupayguard.backend.PolicyPayload
import lk.kulunu.kulunupayguard.policy.DeviceOwnerController
import lk.kulunu.kulunupayguard.policy.PolicyRepository
import lk.kulunu.kulunupayguard.policy.PolicyState
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository

import org.json.JSONObject

class DeviceExperience(
    private val context: Context,
    private val elapsedNow: () -> Long = SystemClock::elapsedRealtime,
) {
    private val prefs = context.getSharedPreferences("device_experience", Context.MODE_PRIVATE)
    private val manager = context.getSystemService(NotificationManager::class.java)
    /**
     * Gives -1 when the count is unavailable, and anchor_boot defaults to -2, so a missing count
     * or a never-anchored install never counts as the same boot.
     */
    private fun boot() = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
    private fun sameBoot() = ExperienceRules.sameBoot(prefs.getInt("anchor_boot", -2), boot())
    /**
     * Null when nothing is stored or the stored JSON fails to parse; callers treat null as
     * inactive.
     */
    internal fun settings() = runCatching {
        prefs.getString("settings", null)?.let { ExperienceSettings.parse(JSONObject(it)) }
    }.getOrNull()

    /**
     * Also rejects settings stored for a different enrollment id than the one currently
     * provisioned.
     */
    private fun eligible(): Boolean {
        val config = ProvisioningConfigRepository(context)
        if (!config.isEnrolled || config.isManagementReleased ||
            config.enrollmentId != prefs.getString("enrollment_id", null) ||
            PolicyRepository(context).state in setOf(PolicyState.RELEASED, PolicyState.DEPROVISION_WIPE) ||
            PolicyRepository(context).managementProvider != "lab_custom_dpc") return false
        val devicePolicyManager = context.getSystemService(DevicePolicyManager::class.java) ?: return false
        return devicePolicyManager.isDeviceOwnerApp(context.packageName)
    }

    fun acceptPolicy(policy: PolicyPayload) = synchronized(guard) {
        val config = ProvisioningConfigRepository(context)
        // Only a fresh policy for the current enrollment, under lab_custom_dpc, that is neither
        // releasing nor wiping can carry settings.
        val freshManaged = OfflineLockStore(context).isPolicyFresh(policy) &&
            policy.enrollmentId == config.enrollmentId && !config.isManagementReleased &&
            policy.managementProvider == "lab_custom_dpc" &&
            policy.desiredState !in setOf("RELEASED", "DEPROVISION_WIPE")
        val candidate = policy.experience?.let { runCatching { ExperienceSettings.parse(it) }.getOrNull() }
        // A failed check, or a missing or unparseable experience block, wipes all reminder state
        // instead of leaving old settings active.
        if (!freshManaged || candidate == null) {
            stop()
            return@synchronized
        }
        val current = settings()
        // An older revision for the same enrollment is ignored, so a stale policy cannot roll
        // settings back. For example, stored 5 and candidate 4 returns unchanged; an equal
        // revision still refreshes the anchors.
        if (current != null && current.revision > candidate.revision &&
            prefs.getString("enrollment_id", null) == policy.enrollmentId) return@synchronized
        // last_notification is kept, so a new revision does not reset the once-per-day reminder spacing.
        if (current == null || current.revision != candidate.revision ||
            prefs.getString("enrollment_id", null) != policy.enrollmentId)
            // Report history restarts only when the revision or enrollment changes, so sequence
            // numbering starts again at 1.
            prefs.edit().remove("report").remove("fingerprint").putInt("sequence", 0)
                .putInt("acknowledged", 0).remove("posted_at").remove("opened_at").commit()
        // contact_elapsed gets the same value as anchor_elapsed, so accepting a policy counts as a
        // successful contact.
        val elapsed = elapsedNow()
        prefs.edit()
            .putString("settings", policy.experience.toString())
            .putString("enrollment_id", policy.enrollmentId)
            .putLong("server_anchor", Instant.parse(policy.issuedAt).toEpochMilli())
            .putLong("anchor_elapsed", elapsed).putLong("contact_elapsed", elapsed)
            .putInt("anchor_boot", boot()).commit()
        manager.cancel(NOTIFICATION)
        // recover re-schedules or cancels the worker to match the new settings and evaluates at
        // once.
        recover()
    }

    fun recordSuccessfulContact() = synchronized(guard) {
        if (!eligible() || settings() == null) return@synchronized
        // After a reboot the elapsed values are not comparable, so contact is not refreshed and
        // evaluation stays at CLOCK_RECHECK_REQUIRED until a new policy re-anchors.
        if (sameBoot()) prefs.edit().putLong("contact_elapsed", elapsedNow()).commit()
        manager.cancel(NOTIFICATION)
        tick()
    }

    fun recover() = synchronized(guard) {
        val settings = settings()?.takeIf { eligible() } ?: return@synchronized stop()
        if (settings.reminders) {
            // KEEP leaves an already scheduled worker untouched. Fifteen minutes is the shortest
            // periodic interval WorkManager accepts.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK, ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(ReminderWorker::class.java, 15, TimeUnit.MINUTES).build())
        } else WorkManager.getInstance(context).cancelUniqueWork(WORK)
        tick()
    }

    fun tick() = synchronized(guard) {
        val settings = settings()?.takeIf { eligible() } ?: return@synchronized stop()
        val offline = OfflineLockStore(context)
        // A non-null decision from OfflineLockStore takes precedence. Otherwise the defaults of -1
        // and 0 for missing keys fail ExperienceRules' anchor checks.
        val decision = offline.reminderDecision(settings, prefs.getLong("last_notification", 0)) ?: ExperienceRules.evaluate(
            settings.reminders, sameBoot(), elapsedNow(), prefs.getLong("contact_elapsed", -1),
            prefs.getLong("anchor_elapsed", -1), prefs.getLong("server_anchor", 0),
            prefs.getLong("last_notification", 0), settings.quietStart, settings.quietEnd, settings.timezone)
        if (decision.stage == "NORMAL" || decision.stage == "DISABLED") manager.cancel(NOTIFICATION)
        // Every state other than POSTED is recorded without showing anything.
        if (decision.state != "POSTED") return@synchronized record(decision.state, decision.stage)
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Guard reminders", NotificationManager.IMPORTANCE_LOW))
        // Android 13 and later need the runtime notification permission. When posting is blocked,
        // last_notification stays unchanged so a later tick retries.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
            manager.areNotificationsEnabled() &&
            manager.getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE) {
            // FLAG_UPDATE_CURRENT replaces the revision extra on an existing PendingIntent with
            // the same request code.
            val intent = PendingIntent.getActivity(context, NOTIFICATION,
                Intent(context, ReminderActivity::class.java).putExtra("revision", settings.revision),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val message = settings.reminderMessage + if (settings.offlineLock) "\nOffline locking is enabled after ${settings.offlineLockHours} hours without a fresh policy check. Reconnect to restore access. Emergency calls, network setup and offline recovery remain available." else ""
            manager.notify(NOTIFICATION, Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(settings.reminderTitle)
                .setContentText(message).setStyle(Notification.BigTextStyle().bigText(message))
                .setContentIntent(intent).setOnlyAlertOnce(true).setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE).build())
            // ExperienceRules sets serverNow on every POSTED decision.
            val serverNow = checkNotNull(decision.serverNow)
            // Both times are in anchored server time, and opened_at is cleared so an open is tied
            // to this post.
            prefs.edit().putLong("last_notification", serverNow).putLong("posted_at", serverNow).remove("opened_at").commit()
            if (settings.offlineLock) offline.warningPosted()
            record("POSTED", decision.stage)
        } else record("PERMISSION_REQUIRED", decision.stage)
    }

    internal fun recordOpened(revision: Int) = synchronized(guard) {
        val settings = settings() ?: return@synchronized
        // An open counts only for the current revision, after a post, and on the same boot as the
        // anchor.
        if (!eligible() || revision != settings.revision || prefs.getLong("posted_at", 0) <= 0 || !sameBoot()) return@synchronized
        // Server time is the anchor plus elapsed time since anchoring. For example, 1_000_000 +
        // 65_000 - 5_000 gives 1_060_000.
        val serverNow = prefs.getLong("server_anchor", 0) + elapsedNow() - prefs.getLong("anchor_elapsed", 0)
        prefs.edit().putLong("opened_at", serverNow).commit()
        record("OPENED", currentStage())
    }

    internal fun currentStage() = prefs.getString("stage", "NORMAL") ?: "NORMAL"
    internal fun recordEnforcement() = synchronized(guard) {
        // Re-records the last state and stage so that offline-lock changes still produce a new
        // report.
        if (settings() != null) record(prefs.getString("report_state", "NOT_DUE") ?: "NOT_DUE", currentStage())
    }

    private fun record(state: String, stage: String) {
        val settings = settings() ?: return
        val posted = recordTime("posted_at")
        val opened = recordTime("opened_at")
        val offline = OfflineLockStore(context)
        val status = offline.status()
        val task = DeviceOwnerController(context).isLockTaskActive()
        val locked = offline.eventTime("last_lock_at")
        val applied = offline.eventTime("last_applied_at")
        // A new report and sequence number are only stored when something reported has changed.
        val fingerprint = listOf(settings.revision, state, stage, posted, opened, status, task, locked, applied).joinToString("|")
        if (fingerprint == prefs.getString("fingerprint", null)) return
        // The sequence grows by one per stored report, and acknowledge compares against it.
        val next = prefs.getInt("sequence", 0) + 1
        val report = JSONObject().put("revision", settings.revision).put("sequence", next)
            .put("state", state).put("stage", stage).put("notification_posted_at", posted)
            .put("notification_opened_at", opened).put("offline_lock_status", status)
            .put("offline_lock_task_active", task).put("last_offline_lock_at", locked)
            .put("last_offline_lock_applied_at", applied)
        prefs.edit().putString("report", report.toString()).putString("fingerprint", fingerprint)
            .putInt("sequence", next).putString("stage", stage).putString("report_state", state).commit()
    }

    /**
     * Zero or missing gives JSON null; any other value gives an ISO-8601 UTC string.
     */
    private fun recordTime(key: String): Any = prefs.getLong(key, 0).takeIf { it > 0 }?.let {
        Instant.ofEpochMilli(it).toString()
    } ?: JSONObject.NULL

    fun pendingReport() = synchronized(guard) {
        // Returns null once the acknowledged sequence has reached the stored one.
        if (!eligible() || prefs.getInt("acknowledged", 0) >= prefs.getInt("sequence", 0)) return@synchronized null
        prefs.getString("report", null)?.let(::JSONObject)
    }

    fun acknowledge(revision: Int, sequence: Int) = synchronized(guard) {
        // Acknowledgements for another revision or for a future sequence are ignored, and maxOf
        // keeps the stored value from going down.
        if (settings()?.revision != revision || sequence > prefs.getInt("sequence", 0)) return@synchronized
        prefs.edit().putInt("acknowledged", maxOf(sequence, prefs.getInt("acknowledged", 0))).commit()
    }

    fun stop() = synchronized(guard) {
        val lastNotification = prefs.getLong("last_notification", 0)
        // last_notification survives so that the once-per-day spacing holds across a stop and a
        // later acceptPolicy.
        prefs.edit().clear().putLong("last_notification", lastNotification).commit()
        manager.cancel(NOTIFICATION)
        WorkManager.getInstance(context).cancelUniqueWork(WORK)
    }

    companion object {
        private const val CHANNEL = "guard_reminders"; private const val WORK = "guard_reminders"
        /**
         * The guard lives in the companion object, so all DeviceExperience instances in the
         * process serialize on it.
         */
        const val NOTIFICATION = 7401; private val guard = Any()
    }
}
