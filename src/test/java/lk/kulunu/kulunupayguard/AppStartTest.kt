/*
 * Checks what the app does on a fresh start with no enrolment: each of the two named unique works
 * is queued exactly once and not cancelled, and the customer launcher alias is not disabled.
 */
package lk.kulunu.kulunupayguard

import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startOnUnenrolledPhoneSchedulesWorkAndKeepsLauncherIcon() {
        val app = Host.app
        val work = WorkManager.getInstance(app)
        for (name in listOf("heartbeat_work", "policy_sync_work")) {
            val infos = work.getWorkInfosForUniqueWork(name).get()
            // The work name doubles as the assert message, so a failure says which work is missing
            // or duplicated.
            assertEquals(name, 1, infos.size)
            assertNotEquals(name, WorkInfo.State.CANCELLED, infos.single().state)
        }
        val launcher = ComponentName(app, "${app.packageName}.ui.CustomerLauncher")
        assertNotEquals(
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            app.packageManager.getComponentEnabledSetting(launcher),
        )
    }
}
