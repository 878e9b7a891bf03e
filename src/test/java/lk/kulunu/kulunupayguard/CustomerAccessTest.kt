/*
 * Follows the support notification that CustomerAppAccess posts in place of the launcher icon. On
 * an enrolled phone that is not device owner, refresh posts nothing and keeps the icon. Once the
 * phone is device owner, refresh posts the card and disables the icon. Dismissing the card brings
 * the icon back and stops later refreshes from posting it again, until the launcher's access
 * button shows the card once more.
 */
package lk.kulunu.kulunupayguard

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import lk.kulunu.kulunupayguard.stubs.BackendStandIn
import lk.kulunu.kulunupayguard.ui.CustomerAppAccess
import lk.kulunu.kulunupayguard.ui.LauncherActivity
import org.junit.After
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
class CustomerAccessTest {
    private val standIn = BackendStandIn()
    private val app = Host.app
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun close() = standIn.close()

    private fun card() = notifications.getNotification(CustomerAppAccess.NOTIFICATION)
    private fun iconShown() = app.packageManager.getComponentEnabledSetting(ComponentName(app, "${app.packageName}.ui.CustomerLauncher")) !=
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED
    /**
     * Idles the main looper after refresh, so that the posted notification and the component
     * change have run before the asserts read them.
     */
    private fun refresh() = CustomerAppAccess(app).refresh().also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun supportCardReplacesIconUntilDismissedAndResumed() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Host.enroll(standIn)
        refresh()
        assertNull(card())
        assertTrue(iconShown())

        Host.makeDeviceOwner()
        refresh()
        val card = requireNotNull(card())
        assertFalse(iconShown())

        // Firing the delete intent acts as the user swiping the card away.
        card.deleteIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(iconShown())
        assertNull(card())
        // After dismissal, a refresh leaves the card off.
        refresh()
        assertNull(card())

        Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
            .findViewById<View>(R.id.customerAccessButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(card())
        assertFalse(iconShown())
    }
}
