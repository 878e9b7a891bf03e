/*
 * One Robolectric test drives RecoveryActivity on a device-owner phone that a sync has restricted.
 * It collects the screen's TextViews to read the request code and the result message. It then
 * enters tokens that must be refused, one for a stale challenge and one for another enrollment. A
 * token for the current challenge must lift the restriction for about 24 hours and be reported
 * once at the next sync.
 */
package lk.kulunu.kulunupayguard

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import lk.kulunu.kulunupayguard.backend.DeviceSyncService
import lk.kulunu.kulunupayguard.policy.DeviceOwnerController
import lk.kulunu.kulunupayguard.policy.PolicyRepository
import lk.kulunu.kulunupayguard.policy.PolicyState
import lk.kulunu.kulunupayguard.recovery.RecoveryStore
import lk.kulunu.kulunupayguard.stubs.BackendStandIn
import lk.kulunu.kulunupayguard.ui.RecoveryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Offline recovery on a restricted phone with a token the stand-in signs. */
@RunWith(RobolectricTestRunner::class)
class RecoveryTest {
    private val backend = BackendStandIn()
    private val app = Host.app

    @After
    fun close() = backend.close()

    private fun texts(view: View): List<TextView> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else listOfNotNull(view as? TextView)

    @Test
    fun tokenForThisRequestLiftsTheRestrictionAndOthersChangeNothing() {
        Host.makeDeviceOwner()
        val id = Host.enroll(backend)
        backend.setDesiredState(id, "RESTRICTED")
        Host.run { DeviceSyncService(app).syncPolicy() }
        val screen = Robolectric.buildActivity(RecoveryActivity::class.java).setup().get()
        val views = texts(screen.findViewById(android.R.id.content))
        // Formatting the request string with an empty argument gives the fixed prefix in front of
        // the code.
        val prefix = app.getString(R.string.recovery_request, "")
        val code = views.single { it.text.startsWith(prefix) }
        val old = code.text.removePrefix(prefix).toString()
        // The code is 32 lowercase hex characters.
        assertTrue(old.matches(Regex("[0-9a-f]{32}")))
        // Asking for a new request replaces the challenge, so a token for the old code must be
        // refused.
        views.single { it.text.toString() == app.getString(R.string.recovery_new_request) }.performClick()
        val challenge = code.text.removePrefix(prefix).toString()
        val apply = screen.findViewById<Button>(R.id.recoveryApplyButton)
        val message = views.last()
        fun enter(token: String): String {
            screen.findViewById<EditText>(R.id.recoveryTokenInput).setText(token)
            apply.performClick()
            // The apply button stays disabled while a token is checked, so polling until it is
            // enabled again waits for the result.
            Host.run { while (!apply.isEnabled) delay(10) }
            return message.text.toString()
        }
        val controller = DeviceOwnerController(app)

        // Each refused token must leave the phone RESTRICTED and in lock task.
        for ((token, reason) in listOf(
            backend.issueRecoveryToken(id, old) to "Authorization does not match the current request or was already used",
            backend.issueRecoveryToken("enr_0123456789", challenge) to "Authorization belongs to another phone",
        )) {
            assertEquals(app.getString(R.string.recovery_invalid, reason), enter(token))
            assertEquals(PolicyState.RESTRICTED, PolicyRepository(app).state)
            assertTrue(controller.isLockTaskActive())
        }

        val token = backend.issueRecoveryToken(id, challenge)
        val status = enter(token)
        // The expected text formats the stored expiry with the default date-time format, just as
        // the screen is expected to.
        val until = DateFormat.getDateTimeInstance().format(Date(RecoveryStore(app).expiresAt()))
        assertEquals(app.getString(R.string.recovery_active, until), status)
        assertEquals(PolicyState.ACTIVE, PolicyRepository(app).state)
        // After recovery, lock task must be neither active nor permitted.
        assertEquals(false, controller.isLockTaskActive() || controller.isLockTaskPermitted())
        val hours = (RecoveryStore(app).expiresAt() - System.currentTimeMillis()) / 3_600_000.0
        // The remaining time must be just under 24 hours, between 23.9 and 24.0.
        assertTrue(hours in 23.9..24.0)

        // The next sync reports the used token once; the local state stays ACTIVE while the server
        // state remains RESTRICTED.
        Host.run { DeviceSyncService(app).syncPolicy() }
        assertEquals(listOf(token), backend.recoveryReceipts.map { it.getString("token") })
        assertEquals(PolicyState.ACTIVE, PolicyRepository(app).state)
        assertEquals(PolicyState.RESTRICTED, PolicyRepository(app).serverState)
    }
}
