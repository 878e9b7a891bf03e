package lk.kulunu.kulunupayguard.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the support card's delete intent. */
class CustomerAccessReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == CustomerAppAccess.ACTION_DISMISSED) {
            CustomerAppAccess(context.applicationContext).notificationDismissed()
        }
    }
}
