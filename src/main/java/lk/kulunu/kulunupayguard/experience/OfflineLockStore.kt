/*
 * Keeps an offline-lock countdown in private preferences, driven by monotonic elapsed time and the
 * boot count rather than the wall clock. acceptVerifiedPolicy rebuilds the state when a fresh
 * policy for the current enrollment arrives. refresh, called by the readers, subtracts the time
 * passed since the stored baseline. It sets a sticky lock once the main countdown and a 24-hour
 * warning countdown both reach zero. warningPosted starts that warning countdown, and status,
 * isLocked and reminderDecision report the result, with lock changes announced through
 * notifyOfflineChanged.
 */
package lk.kulunu.kulunupayguard.experience

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings

import java.time.Instant

import lk.kulunu.kulunupayguard.backend.PolicyPayload
import lk.kulunu.kulunupayguard.policy.DeviceOwnerController
import lk.kulunu.kulunupayguard.policy.PolicyRepository
import lk.kulunu.kulunupayguard.policy.PolicyState
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository
import lk.kulunu.kulunupayguard.recovery.RecoveryStore

import org.json.JSONObject

/**
 * elapsedNow and bootNow can be replaced to drive the countdown; bootNow yields -1 when the
 * setting is absent, which makes every advance invalid.
 */
class OfflineLockStore(
    private val context: Context,
    private val elapsedNow: () -> Long = { SystemClock.elapsedRealtime() },
    private val bootNow: () -> Int = {
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
    }
) {
    // Every key lives in this one file, so a clear wipes the countdown, the lock flag and the
    // event times together.
    private val prefs: SharedPreferences =
        context.getSharedPreferences("kulunupayguard_offline_lock", Context.MODE_PRIVATE)

    // A policy is fresh when it is not older than the stored one and is still valid at the trusted time.
    internal fun isPolicyFresh(policy: PolicyPayload): Boolean = synchronized(guard) {
        // An unparseable issuedAt or validUntil becomes 0, which fails the checks at the end.
        val issued = runCatching { Instant.parse(policy.issuedAt).toEpochMilli() }.getOrDefault(0L)
        val validUntil = runCatching { Instant.parse(policy.validUntil).toEpochMilli() }.getOrDefault(0L)
        // The stored issue time counts only for the same enrollment, so a policy for another
        // enrollment is compared against 0.
        val storedIssued =
            if (prefs.getString("enrollment", null) == policy.enrollmentId) prefs.getLong("issued", 0) else 0L
        val step = OfflineLockTiming.advance(
            prefs.getInt("boot", -1), bootNow(), prefs.getLong("elapsed", -1), elapsedNow()
        )
        // With no stored policy the wall clock is used; otherwise trusted time is the stored
        // trusted_now plus monotonic time since the baseline, adding nothing when the step is
        // invalid.
        val trustedNow = if (storedIssued > 0) {
            prefs.getLong("trusted_now", storedIssued) + if (step.valid) step.delta else 0L
        } else System.currentTimeMillis()
        // Example: issued 1000, validUntil 5000, trustedNow 3000, storedIssued 1000 gives true; an
        // equal issue time passes, an older one fails.
        issued > 0 && validUntil > issued && validUntil > trustedNow && issued >= storedIssued
    }

    // Each call builds new repositories, so the checks read current values: enrolled under the
    // stored enrollment, not released, the "lab_custom_dpc" provider, no released or wipe server
    // state, and this app as device owner.
    private fun eligible(): Boolean {
        val config = ProvisioningConfigRepository(context)
        val policies = PolicyRepository(context)
        return config.isEnrolled &&
            !config.isManagementReleased &&
            config.enrollmentId == prefs.getString("enrollment", null) &&
            policies.managementProvider == "lab_custom_dpc" &&
            policies.serverState !in setOf(PolicyState.RELEASED, PolicyState.DEPROVISION_WIPE) &&
            context.getSystemService(DevicePolicyManager::class.java).isDeviceOwnerApp(context.packageName)
    }

    internal fun acceptVerifiedPolicy(policy: PolicyPayload) {
        // synchronized is reentrant, so the nested refresh and isPolicyFresh calls take the shared
        // guard again without blocking.
        synchronized(guard) {
            val config = ProvisioningConfigRepository(context)
            if (policy.enrollmentId != config.enrollmentId) return
            // Brings trusted time and the baseline forward before freshness is judged.
            refresh()
            val issued = runCatching { Instant.parse(policy.issuedAt).toEpochMilli() }.getOrDefault(0L)
            val identityChanged = prefs.getString("enrollment", null) != policy.enrollmentId
            if (!isPolicyFresh(policy)) return
            val settings = runCatching { policy.experience?.let { ExperienceSettings.parse(it) } }.getOrNull()
            // Read before the clear erases "locked", so a fresh policy always unlocks and the
            // change is then announced.
            val wasLocked = prefs.getBoolean("locked", false)
            // Event times survive a reset only for the same enrollment.
            val lastLockAt = if (identityChanged) 0L else prefs.getLong("last_lock_at", 0)
            val lastApplied = if (identityChanged) 0L else prefs.getLong("last_applied_at", 0)
            // Trusted time restarts at the issue time, the warning is idle (-1) and remaining is
            // the full period, e.g. the 72-hour default gives 259,200,000 ms.
            prefs.edit()
                .clear()
                .putString("enrollment", policy.enrollmentId)
                .putLong("issued", issued)
                .putLong("trusted_now", issued)
                .putLong("elapsed", elapsedNow())
                .putInt("boot", bootNow())
                .putLong("warning_remaining", -1)
                .putBoolean(
                    "enabled",
                    settings?.offlineLock == true &&
                        policy.managementProvider == "lab_custom_dpc" &&
                        policy.desiredState !in setOf("RELEASED", "DEPROVISION_WIPE") &&
                        !config.isManagementReleased
                )
                .putInt("hours", settings?.offlineLockHours ?: 72)
                .putLong("last_lock_at", lastLockAt)
                .putLong("last_applied_at", lastApplied)
                .putLong("remaining", (settings?.offlineLockHours ?: 72) * OfflineLockTiming.HOUR)
                .commit()
            if (wasLocked) PolicyRepository(context).notifyOfflineChanged()
        }
    }

    internal fun warningPosted() {
        synchronized(guard) {
            // Starts the warning countdown only while it is idle, and refresh runs first so time
            // already passed is charged to the old values.
            if (prefs.getBoolean("enabled", false) && eligible() && prefs.getLong("warning_remaining", -1) < 0) {
                refresh()
                prefs.edit().putLong("warning_remaining", 24 * OfflineLockTiming.HOUR).commit()
            }
        }
    }
    // Refreshing first makes the answer include time passed since the last call.
    fun isLocked(): Boolean { synchronized(guard) {
        refresh(); return prefs.getBoolean("locked", false) && eligible()
    } }
    internal fun reminderDecision(config: ExperienceSettings, lastPosted: Long): ExperienceRules.Decision? =
        synchronized(guard) {
            if (!prefs.getBoolean("enabled", false) || !eligible()) return@synchronized null
            refresh()
            // elapsed is the offline time already counted down: 72 hours configured with 70
            // remaining gives 2 hours, and now is trusted_now minus that amount.
            val elapsed = prefs.getInt("hours", 72) * OfflineLockTiming.HOUR - prefs.getLong("remaining", 0)
            val now = prefs.getLong("trusted_now", 0) - elapsed
            ExperienceRules.evaluate(true, !prefs.getBoolean("clock_invalid", false), elapsed, 0, 0, now, lastPosted, config.quietStart, config.quietEnd, config.timezone)
        }

    // Records the trusted time at which the lock is seen in force, only outside recovery with lock
    // task active and once per lock.
    internal fun recordAndroidState() {
        synchronized(guard) {
            if (isLocked() && !RecoveryStore(context).isActive() &&
                DeviceOwnerController(context).isLockTaskActive() &&
                prefs.getLong("last_applied_at", 0) < prefs.getLong("last_lock_at", 0)
            ) prefs.edit().putLong("last_applied_at", prefs.getLong("trusted_now", 0)).commit()
        }
    }
    // Not synchronized; gives an ISO-8601 string, or JSONObject.NULL when the key is missing or
    // not positive.
    internal fun eventTime(key: String): Any =
        prefs.getLong(key, 0).takeIf { it > 0 }?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL

    fun status(): String = synchronized(guard) {
        refresh()
        // Checks run in order: disabled, then the locked variants, then clock trouble, then a
        // pending warning.
        if (!prefs.getBoolean("enabled", false) || !eligible()) return@synchronized "DISABLED"
        if (prefs.getBoolean("locked", false)) return@synchronized when {
            RecoveryStore(context).isActive() -> "RECOVERY_ACTIVE"
            DeviceOwnerController(context).isLockTaskActive() -> "LOCKED"
            else -> "LOCK_DUE"
        }
        when {
            prefs.getBoolean("clock_invalid", false) -> "CLOCK_RECHECK_REQUIRED"
            // Default 1 keeps a missing value from reading as expired; a warning is required while
            // the warning countdown is idle or still running.
            prefs.getLong("remaining", 1) == 0L && prefs.getLong("warning_remaining", -1) != 0L -> "WARNING_REQUIRED"
            else -> "ARMED"
        }
    }

    // Advances the offline countdown by the monotonic time passed since the last check.
    private fun refresh() {
        if (!prefs.getBoolean("enabled", false) || !eligible()) {
            return
        }
        val currentElapsed = elapsedNow()
        val currentBoot = bootNow()
        val step = OfflineLockTiming.advance(
            prefs.getInt("boot", -1), currentBoot, prefs.getLong("elapsed", -1), currentElapsed
        )
        // An invalid step keeps the old baseline and freezes the countdown; only
        // acceptVerifiedPolicy, which clears preferences, lifts clock_invalid.
        if (!step.valid) {
            prefs.edit().putBoolean("clock_invalid", true).commit(); return
        }
        if (prefs.getBoolean("clock_invalid", false)) return
        val nextRemaining = OfflineLockTiming.remaining(prefs.getLong("remaining", 0), step.delta)
        val warningRemaining =
            prefs.getLong("warning_remaining", -1).takeIf { it >= 0 }
                ?.let { OfflineLockTiming.remaining(it, step.delta) } ?: -1L
        val wasLocked = prefs.getBoolean("locked", false)
        // Once locked it stays locked until a reset; remaining 0 with 3 warning hours left does
        // not lock.
        val locked = wasLocked || OfflineLockTiming.due(nextRemaining, warningRemaining)
        val nextTrustedNow = prefs.getLong("trusted_now", 0) + step.delta
        prefs.edit().putLong("remaining", nextRemaining)
            .putLong("warning_remaining", warningRemaining).putLong("elapsed", currentElapsed)
            .putInt("boot", currentBoot).putLong("trusted_now", nextTrustedNow)
            .putBoolean("locked", locked).apply {
                // last_lock_at is written only on the transition into the lock.
                if (locked && !wasLocked) putLong("last_lock_at", nextTrustedNow)
            }.commit()
        if (locked != wasLocked) {
            PolicyRepository(context).notifyOfflineChanged()
        }
    }
    fun clear() {
        synchronized(guard) {
            val changed = prefs.getBoolean("locked", false)
            // Also drops the enrollment, so eligible fails until acceptVerifiedPolicy stores one
            // again.
            prefs.edit().clear().commit()
            if (changed) PolicyRepository(context).notifyOfflineChanged()
        }
    }
    // One guard for every instance serializes access to the shared preferences file.
    companion object { private val guard = Any() }
}
