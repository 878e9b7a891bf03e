/*
 * Tests the day-without-contact reminder under quiet hours. The quiet window is set so that it
 * starts 25 hours ahead, so the first ReminderWorker run falls inside it and posts nothing. Three
 * hours later a reminder is posted, and opening it through its content intent records the open
 * time. HeartbeatWorker then sends that report, replaces the pending report and removes the
 * notification.
 */
package lk.kulunu.kulunupayguard

import android.Manifest
import android.app.NotificationManager
import android.provider.Settings
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import lk.kulunu.kulunupayguard.backend.DeviceSyncService
import lk.kulunu.kulunupayguard.experience.DeviceExperience
import lk.kulunu.kulunupayguard.experience.ReminderActivity
import lk.kulunu.kulunupayguard.experience.ReminderWorker
import lk.kulunu.kulunupayguard.stubs.BackendStandIn
import lk.kulunu.kulunupayguard.worker.HeartbeatWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val standIn = BackendStandIn()

    @After
    fun close() = standIn.close()

    @Test
    fun dayWithoutContactPostsReminderAfterQuietHoursAndHeartbeatReportsIt() {
        val app = Host.app
        // Fixes the boot count at 1 before enrolment.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Host.makeDeviceOwner()
        val id = Host.enroll(standIn)
        // The UTC hour 25 hours from now starts the quiet window, and the window ends two hours
        // later, wrapping past midnight, e.g. 23 gives 1.
        val hour = Instant.now().plus(Duration.ofHours(25)).atZone(ZoneOffset.UTC).hour
        standIn.setExperience(id, experienceJson(hour, (hour + 2) % 24))
        Host.run { DeviceSyncService(app).syncPolicy() }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        ShadowSystemClock.advanceBy(Duration.ofHours(25))
        Host.run { worker<ReminderWorker>().doWork() }
        assertNull(notifications.getNotification(DeviceExperience.NOTIFICATION))
        // Inside quiet hours, nothing is posted and the pending report records QUIET_HOURS.
        assertEquals("QUIET_HOURS", DeviceExperience(app).pendingReport()!!.getString("state"))

        // Three more hours move past the two-hour window, so the next run posts the reminder.
        ShadowSystemClock.advanceBy(Duration.ofHours(3))
        Host.run { worker<ReminderWorker>().doWork() }
        // Reads the intent saved in the notification's PendingIntent to check which screen it
        // opens.
        val opens = shadowOf(notifications.getNotification(DeviceExperience.NOTIFICATION).contentIntent).savedIntent
        assertEquals(ReminderActivity::class.java.name, opens.component!!.className)
        // Launching ReminderActivity with that intent is what records notification_opened_at.
        Robolectric.buildActivity(ReminderActivity::class.java, opens).setup()
        val report = DeviceExperience(app).pendingReport()!!
        assertEquals("REMINDER", report.getString("stage"))
        assertFalse(report.isNull("notification_opened_at"))

        Host.run { worker<HeartbeatWorker>().doWork() }
        val sent = standIn.heartbeats.last().getJSONObject("experience_report")
        assertEquals(report.getString("notification_opened_at"), sent.getString("notification_opened_at"))
        // After the heartbeat, the pending report is either replaced with another sequence or
        // null, and the reminder notification is gone.
        assertNotEquals(report.getInt("sequence"), DeviceExperience(app).pendingReport()?.getInt("sequence"))
        assertNull(notifications.getNotification(DeviceExperience.NOTIFICATION))
    }
}
