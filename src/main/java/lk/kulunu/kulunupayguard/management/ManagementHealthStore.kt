/*
 * Keeps only the latest record per event name in device-protected preferences, so they can be
 * written before first unlock: wall-clock time, result cut to 120 characters, and boot count.
 * Events never recorded read back as 0 and null.
 */
package lk.kulunu.kulunupayguard.management

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings

class ManagementHealthStore(context: Context) {
    private val storage: Context = context.createDeviceProtectedStorageContext()
    private val prefs: SharedPreferences = storage
        .getSharedPreferences("management_health", Context.MODE_PRIVATE)

    fun record(event: String, result: String) {
        prefs.edit()
            .putLong("${event}_at", System.currentTimeMillis())
            .putString("${event}_result", result.take(120))
            .putInt("${event}_boot_count", Settings.Global.getInt(storage.contentResolver, Settings.Global.BOOT_COUNT, -1))
            .apply()
    }

    fun time(event: String): Long = prefs.getLong("${event}_at", 0L)
    fun result(event: String): String? = prefs.getString("${event}_result", null)
}
