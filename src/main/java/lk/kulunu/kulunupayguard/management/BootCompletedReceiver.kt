package lk.kulunu.kulunupayguard.management

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Records the boot; the process start it causes runs the app's start-up work. */
class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) ManagementHealthStore(context).record("boot", "completed")
    }
}
