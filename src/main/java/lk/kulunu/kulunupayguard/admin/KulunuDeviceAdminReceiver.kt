package lk.kulunu.kulunupayguard.admin

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context

/**
 * The admin component this app is Device Owner through; its policies are in
 * xml/device_admin_policies.
 */
class KulunuDeviceAdminReceiver : DeviceAdminReceiver() {
    companion object {
        fun componentName(context: Context): ComponentName =
            ComponentName(context, KulunuDeviceAdminReceiver::class.java)
    }
}
