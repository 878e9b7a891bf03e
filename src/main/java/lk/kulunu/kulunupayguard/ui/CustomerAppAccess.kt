/*
 * Keeps a path to customer support open by switching between an ongoing support notification and a
 * launcher icon, so the icon is hidden only while a clickable support card is actually showing.
 * refresh decides whether to post or cancel the card, then reconcileIcon sets the icon to the
 * opposite of the card's presence, with a 500 ms recheck posted to the main looper. The connection
 * service uses connectionNotification for its card and connectionStarted or connectionStopped to
 * flip the shared running flag. All mutable state lives in the companion object and changes under
 * one lock, so every instance shares it.
 */
package lk.kulunu.kulunupayguard.ui

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import lk.kulunu.kulunupayguard.R
import lk.kulunu.kulunupayguard.location.LocationTracking
import lk.kulunu.kulunupayguard.policy.DeviceOwnerController
import lk.kulunu.kulunupayguard.policy.PolicyRepository
import lk.kulunu.kulunupayguard.policy.PolicyState
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository

/** Owns the launcher icon and the customer support notification. */
class CustomerAppAccess(private val context: Context) {
    /**
     * Holds only the "dismissed" flag, set by notificationDismissed and cleared by
     * resumeNotification.
     */
    private val prefs = context.getSharedPreferences("customer_app_access", Context.MODE_PRIVATE)
    private val manager = context.getSystemService(NotificationManager::class.java)
    /**
     * Disabling this component removes the icon from the launcher without uninstalling anything.
     */
    private val launcher = ComponentName(
        context.packageName,
        "${context.packageName}.ui.CustomerLauncher",
    )

    /** Customer access depends on trusted enrollment, Device Owner, and an active policy. */
    fun managed(): Boolean {
        // All five checks must pass; for example, a device owner whose policy state is RELEASED
        // returns false, so refresh cancels the support card unless a connection is running.
        val provisioning = ProvisioningConfigRepository(context)
        val policy = PolicyRepository(context)
        return provisioning.isEnrolled &&
            !provisioning.isManagementReleased &&
            DeviceOwnerController(context).isDeviceOwner() &&
            policy.managementProvider == "lab_custom_dpc" &&
            policy.state !in setOf(PolicyState.RELEASED, PolicyState.DEPROVISION_WIPE)
    }

    /** Notifications are usable only when the OS permission and channel are enabled. */
    fun notificationsAllowed(): Boolean {
        // Before API 33 there is no runtime notification permission. A missing channel gives null
        // importance, which is not IMPORTANCE_NONE, so it counts as allowed.
        val systemAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        return systemAllowed &&
            manager.areNotificationsEnabled() &&
            manager.getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Any state other than explicitly disabled, including the default, counts as visible.
     */
    fun iconVisible(): Boolean =
        context.packageManager.getComponentEnabledSetting(launcher) !=
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED

    fun resumeNotification() {
        // commit writes synchronously, so the refresh below already sees the flag cleared.
        prefs.edit().remove("dismissed").commit()
        refresh()
    }

    /**
     * The card's delete intent sends ACTION_DISMISSED to CustomerAccessReceiver. The icon is
     * enabled before the card goes, so the user always keeps an entry point.
     */
    fun notificationDismissed() = synchronized(guard) {
        prefs.edit().putBoolean("dismissed", true).commit()
        setIconVisible(true)
        // Cancel only when the connection is stopped; an active connection keeps its card.
        if (!connectionRunning) cancelSupportNotification()
    }

    /** Builds the foreground-service notification and records it as the last post. */
    internal fun connectionNotification(): Notification = synchronized(guard) {
        // Recording title, text and time here means a refresh within 500 ms that builds the same
        // title and text does not post it a second time.
        buildNotification(connectionRunning = true).also {
            lastPostKey = notificationKey(it)
            lastPostAt = SystemClock.elapsedRealtime()
        }
    }

    internal fun connectionStarted() = synchronized(guard) {
        connectionRunning = true
        refresh()
    }

    internal fun connectionStopped() = synchronized(guard) {
        connectionRunning = false
        // The icon comes back before the card changes, so there is no gap with neither visible.
        setIconVisible(true)
        refresh()
        // Refresh again shortly after the synchronous pass above.
        Handler(Looper.getMainLooper()).postDelayed({ refresh() }, 500L)
    }

    fun refresh() = synchronized(guard) {
        try {
            removeLegacyNotification()
            // A dismissal suppresses both the support card and the hiding of the icon until
            // resumeNotification.
            val iconAllowed = managed() && !prefs.getBoolean("dismissed", false)
            val supportVisible = iconAllowed && notificationsAllowed()
            // Keep the launcher icon as a usable path while the support card is not shown.
            if (!supportVisible) setIconVisible(true)
            // A running connection always keeps a card, even when unmanaged or dismissed, and uses
            // the connection text.
            if (connectionRunning || supportVisible) {
                postIfChanged(buildNotification(connectionRunning))
            } else {
                cancelSupportNotification()
            }
            // Runs after posting, so it reads the notifications that are really active rather than
            // what was requested.
            reconcileIcon()
            // Deferred re-check of the legacy notification and the launcher icon.
            Handler(Looper.getMainLooper()).postDelayed({
                synchronized(guard) {
                    runCatching {
                        removeLegacyNotification()
                        reconcileIcon()
                    }.onFailure {
                        Log.w("CustomerAppAccess", "Could not refresh support access", it)
                    }
                }
            }, 500L)
        } catch (error: Exception) {
            // Any failure falls back to showing the icon; runCatching stops a second failure from
            // escaping.
            runCatching { setIconVisible(true) }
            Log.w("CustomerAppAccess", "Keeping the support icon available", error)
        }
    }

    private fun postIfChanged(notification: Notification) {
        val key = notificationKey(notification)
        val active = manager.activeNotifications
            .firstOrNull { it.id == NOTIFICATION }
            ?.notification
        // Skip reposting when the active card already matches the new one.
        val sameVisibleCard = active?.let {
            notificationKey(it) == key &&
                it.channelId == CHANNEL &&
                it.contentIntent == notification.contentIntent &&
                it.deleteIntent == notification.deleteIntent &&
                it.category == notification.category &&
                it.visibility == notification.visibility &&
                it.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0
        } ?: false
        val now = SystemClock.elapsedRealtime()
        // Same title and text are reposted only after 500 ms: with lastPostAt 10000, a call at
        // 10300 is skipped and one at 10500 posts. New text posts at once.
        if (!sameVisibleCard &&
            (lastPostKey != key || now - lastPostAt >= 500L)
        ) {
            manager.notify(NOTIFICATION, notification)
            lastPostKey = key
            lastPostAt = now
        }
    }

    /**
     * A missing title or text becomes the string "null", so two cards both lacking it still
     * compare equal.
     */
    private fun notificationKey(notification: Notification): Pair<String, String> =
        notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to
            notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun cancelSupportNotification() {
        // lastPostKey is cleared on both paths so the next post is never skipped against a key
        // that was cancelled.
        val notificationIsActive =
            lastPostKey != null || manager.activeNotifications.any { it.id == NOTIFICATION }
        // Cancel only when a card was posted or is still active.
        if (!notificationIsActive) {
            lastPostKey = null
            return
        }
        manager.cancel(NOTIFICATION)
        lastPostKey = null
    }

    private fun removeLegacyNotification() {
        // After the first cancel, the legacy id is cancelled again only if it shows up among
        // active notifications.
        if (legacyChecked && manager.activeNotifications.none { it.id == LEGACY_CONNECTION_NOTIFICATION }) {
            return
        }
        manager.cancel(LEGACY_CONNECTION_NOTIFICATION)
        legacyChecked = true
    }

    private fun buildNotification(connectionRunning: Boolean): Notification {
        // Creating a channel that already exists does not change its importance, so a user who
        // lowered or blocked it keeps that setting.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                context.getString(R.string.customer_access_channel),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        // The fixed request code with FLAG_UPDATE_CURRENT makes each build reuse one
        // PendingIntent, keeping the intent comparison in postIfChanged stable.
        val support = PendingIntent.getActivity(
            context,
            NOTIFICATION,
            Intent(context, LauncherActivity::class.java)
                .setAction(ACTION_SUPPORT)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val dismiss = PendingIntent.getBroadcast(
            context,
            NOTIFICATION,
            Intent(context, CustomerAccessReceiver::class.java)
                .setAction(ACTION_DISMISSED),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Location wording is used only when tracking is both enabled and consented to.
        val locationDisclosed = LocationTracking(context).run {
            enabled() && consented
        }
        // For example, connection running with location not disclosed picks
        // customer_access_connection_text.
        val text = context.getString(
            if (connectionRunning && locationDisclosed) R.string.customer_access_connection_location_text
            else if (connectionRunning) R.string.customer_access_connection_text
            else if (locationDisclosed) R.string.customer_access_location_text
            else R.string.customer_access_text,
        )
        // Ongoing plus only-alert-once means updates replace the card quietly; postIfChanged
        // checks that same flag.
        return Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(context.getString(R.string.customer_access_title))
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(support)
            .setDeleteIntent(dismiss)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setShowWhen(false)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .build()
    }

    private fun reconcileIcon() {
        // An exception counts as not visible, so the icon is shown.
        val visible = runCatching {
            managed() &&
                !prefs.getBoolean("dismissed", false) &&
                notificationsAllowed() &&
                manager.activeNotifications.any {
                    // Requires the conditions refresh uses for the support card and a card that is
                    // really active, so a connection-only card on an unmanaged device leaves the
                    // icon showing.
                    it.id == NOTIFICATION && it.notification.contentIntent != null
                }
        }.getOrDefault(false)
        setIconVisible(!visible)
    }

    private fun setIconVisible(visible: Boolean) {
        val target = if (visible) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
        // Writes only on a change, so repeated refreshes leave an unchanged component alone.
        if (context.packageManager.getComponentEnabledSetting(launcher) != target) {
            context.packageManager.setComponentEnabledSetting(
                launcher,
                target,
                PackageManager.DONT_KILL_APP,
            )
        }
    }

    companion object {
        const val CHANNEL = "guard_customer_access"
        const val NOTIFICATION = 7302
        const val LEGACY_CONNECTION_NOTIFICATION = 7303
        const val ACTION_SUPPORT = "lk.kulunu.kulunupayguard.OPEN_SUPPORT"
        const val ACTION_DISMISSED = "lk.kulunu.kulunupayguard.SUPPORT_DISMISSED"

        // Serializes notification and icon updates across instances.
        private val guard = Any()
        // Serialized by guard; used for exact notification change detection.
        private var lastPostKey: Pair<String, String>? = null
        /**
         * elapsedRealtime milliseconds of the last post, used for the 500 ms repost window.
         */
        private var lastPostAt = 0L
        // Set once the legacy connection notification has been cancelled.
        private var legacyChecked = false
        // Whether the connection service is currently running.
        private var connectionRunning = false
    }
}
