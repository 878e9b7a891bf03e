/*
 * Robolectric tests of the location-sharing consent flow. Each test enrolls against its own
 * BackendStandIn, places location settings there, and runs a policy sync so the phone picks them
 * up. The first test walks the consent screen and checks three results: the consent posted back,
 * the unique work "location_reports", and the tracking notification. It then runs
 * LocationReportWorker against a faked last-known GPS fix. The second test checks that a new
 * generation, or no location settings at all, clears consent and cancels that work. It also checks
 * that a restricted phone cannot finish setup.
 */
package lk.kulunu.kulunupayguard

import android.Manifest
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.delay
import lk.kulunu.kulunupayguard.backend.DeviceSyncService
import lk.kulunu.kulunupayguard.location.LocationConsentActivity
import lk.kulunu.kulunupayguard.location.LocationReportWorker
import lk.kulunu.kulunupayguard.location.LocationTracking
import lk.kulunu.kulunupayguard.stubs.BackendStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val standIn = BackendStandIn()
    private val app = Host.app
    private lateinit var id: String

    @Before
    fun enroll() {
        // JUnit builds a fresh test instance for every test, so each test gets its own standIn and
        // a new id before policy() uses it.
        id = Host.enroll(standIn)
    }

    @After
    fun close() = standIn.close()

    private fun policy(location: JSONObject?) {
        // Changing the backend alone does nothing on the phone until the sync below pulls it in;
        // passing null removes the location settings, as the second test does.
        standIn.setLocation(id, location)
        Host.run { DeviceSyncService(app).syncPolicy() }
    }

    /**
     * Only the generation varies between calls; the second test changes it from gen-1 to gen-2 to
     * void the consent given for gen-1.
     */
    private fun settings(generation: String) = JSONObject().put("enabled", true).put("generation", generation)
        .put("interval_minutes", 30).put("agreement_recorded", false)

    private fun screen(): ViewGroup {
        val activity = Robolectric.buildActivity(LocationConsentActivity::class.java).setup().get()
        // Reaches through the content root to the inner ViewGroup whose children are indexed by
        // position throughout: 2 is the status text, 3 the agreement checkbox, 4 the proceed
        // button, so reordering that layout breaks these tests.
        return (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
    }

    /**
     * single() also checks that exactly one work entry exists under the unique name; zero or
     * several entries throw.
     */
    private fun reportWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("location_reports").get().single().state

    /**
     * Yields null when nothing is posted under LocationTracking.NOTIFICATION, which the second
     * test asserts after tracking stops.
     */
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(LocationTracking.NOTIFICATION)

    @Test
    fun consentFromScreenStartsTrackingAndReportsTheLastKnownLocation() {
        policy(settings("gen-1"))
        val screen = screen()
        val status = screen.getChildAt(2) as TextView
        val proceed = screen.getChildAt(4) as Button
        // The first click comes with the agreement unchecked, so it must be refused and must post
        // no consent.
        proceed.performClick()
        assertEquals("Read the disclosure and select the agreement before continuing.", status.text.toString())
        assertTrue(standIn.locationConsents.isEmpty())

        (screen.getChildAt(3) as CheckBox).isChecked = true
        // Permissions are granted only after the refused click and before the accepted one.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        proceed.performClick()
        // Consent finishes asynchronously, so the status text is polled every 20 ms until the
        // success prefix appears.
        Host.run { while (!status.text.startsWith("Location sharing enabled")) delay(20) }
        // The posted consent carries the generation from the synced settings.
        assertEquals("gen-1", standIn.locationConsents.single().getString("generation"))
        assertTrue(LocationTracking(app).consented)
        assertEquals(WorkInfo.State.ENQUEUED, reportWork())
        assertNotNull(notification())

        // An enabled GPS provider with a current last-known fix gives the worker a location to
        // report.
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 6.9271; longitude = 79.8612; accuracy = 12f; time = System.currentTimeMillis()
        })
        val worker = worker<LocationReportWorker>()
        // doWork is called directly instead of waiting for WorkManager to run it.
        assertEquals(ListenableWorker.Result.success(), Host.run { worker.doWork() })
        val report = standIn.locationReports.last()
        assertEquals("gen-1", report.getString("generation"))
        assertEquals(6.9271, report.getDouble("latitude"), 1e-9)
        assertEquals(79.8612, report.getDouble("longitude"), 1e-9)
        // A newly built screen must show the last report, so the status comes from stored state
        // rather than from the earlier screen.
        assertTrue((screen().getChildAt(2) as TextView).text.startsWith("Last location report sent"))
    }

    @Test
    fun newGenerationOrNoLocationStopsTrackingAndRestrictedPhoneCannotContinue() {
        policy(settings("gen-1"))
        // Consent is recorded without the screen, and fine location is not granted here, yet the
        // work is still expected to be enqueued.
        LocationTracking(app).apply { shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS); recordConsent("gen-1") }
        assertEquals(WorkInfo.State.ENQUEUED, reportWork())

        // The same settings with a new generation void the gen-1 consent, cancel the work and
        // remove the notification.
        policy(settings("gen-2"))
        assertFalse(LocationTracking(app).consented)
        assertEquals(WorkInfo.State.CANCELLED, reportWork())
        assertNull(notification())

        LocationTracking(app).recordConsent("gen-2")
        assertEquals(WorkInfo.State.ENQUEUED, reportWork())
        // A re-consent for gen-2 re-enqueues the work; the sync with no location block then
        // disables tracking and cancels it again.
        policy(null)
        assertFalse(LocationTracking(app).enabled())
        assertEquals(WorkInfo.State.CANCELLED, reportWork())

        policy(settings("gen-3"))
        // The RESTRICTED state reaches the phone only through the second sync that follows.
        standIn.setDesiredState(id, "RESTRICTED")
        Host.run { DeviceSyncService(app).syncPolicy() }
        val screen = screen()
        (screen.getChildAt(3) as CheckBox).isChecked = true
        // Proceed stays disabled even with the agreement checked, and the status tells the user to
        // finish after unlock.
        assertFalse((screen.getChildAt(4) as Button).isEnabled)
        assertTrue((screen.getChildAt(2) as TextView).text.endsWith("Finish location setup after the phone is normally unlocked."))
    }
}
