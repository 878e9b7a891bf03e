/*
 * Shows the connection reminder, built in code from DeviceExperience settings, with fixed fallback
 * text when there are none. Opening it records the "revision" extra, which is -1 when absent. Its
 * buttons open the connectivity panel, request an immediate policy sync, dial support, open
 * offline recovery or close the screen.
 */
package lk.kulunu.kulunupayguard.experience

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import lk.kulunu.kulunupayguard.ui.RecoveryActivity
import lk.kulunu.kulunupayguard.worker.WorkScheduler

class ReminderActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val experience = DeviceExperience(this)
        experience.recordOpened(intent.getIntExtra("revision", -1))
        val settings = experience.settings()
        val title = TextView(this).apply {
            text = settings?.organization ?: "Example Org"
            textSize = 18f
        }
        val heading = TextView(this).apply {
            text = settings?.reminderTitle ?: "Connection reminder"
            textSize = 26f
        }
        val body = TextView(this).apply {
            text = settings?.reminderMessage ?: "Connect to the internet to check your device settings."
            textSize = 18f
        }
        val offlineLock = TextView(this).apply {
            // The offline lock text shows the configured hours only when settings enable offline
            // lock; otherwise the screen says that a warning does not lock.
            text = if (settings?.offlineLock == true) {
                "Offline locking is enabled after ${settings.offlineLockHours} hours without a fresh policy check. Connect to check whether access can be restored. Emergency calls and offline recovery remain available."
            } else "An offline warning does not automatically lock your phone."
            textSize = 16f
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            addView(title)
            addView(heading)
            addView(body)
            addView(offlineLock)
            // runCatching absorbs the exception startActivity throws when no activity handles the
            // panel intent.
            action("Connect to the internet") { runCatching { startActivity(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)) } }
            action("Sync now") {
                // The request is queued before the screen closes.
                WorkScheduler.requestImmediatePolicySync(this@ReminderActivity, "reminder_opened")
                finish()
            }
            // The support button is added only for a non-empty number; ACTION_DIAL opens the
            // dialer without placing the call.
            settings?.supportPhone?.takeIf { it.isNotEmpty() }?.let {
                action("Call support") {
                    runCatching { startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", it, null))) }
                }
            }
            action("Offline recovery") {
                startActivity(Intent(this@ReminderActivity, RecoveryActivity::class.java))
            }
            action("Back") { finish() }
        }
        setContentView(ScrollView(this).apply { addView(layout) })
    }

    /**
     * Adds a button to the receiving layout, so buttons appear below the text in call order.
     */
    private fun LinearLayout.action(label: String, action: () -> Unit) = addView(
        Button(this@ReminderActivity).apply { text = label; setOnClickListener { action() } }
    )
}
