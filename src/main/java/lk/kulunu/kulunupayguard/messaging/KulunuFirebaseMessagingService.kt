/*
 * Turns Firebase Cloud Messaging events into policy syncs through WorkScheduler. A new token is
 * saved through PolicyRepository before a sync is requested. A data message typed POLICY_SYNC
 * requests a sync tagged with its reason. A deleted-messages notice forces a sync.
 */
package lk.kulunu.kulunupayguard.messaging

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import lk.kulunu.kulunupayguard.management.ManagementHealthStore
import lk.kulunu.kulunupayguard.policy.PolicyRepository
import lk.kulunu.kulunupayguard.worker.WorkScheduler

class KulunuFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Log.i(TAG, "Received new FCM token")
        PolicyRepository(this).saveFcmToken(token)
        WorkScheduler.requestImmediatePolicySync(this, "fcm_token_refresh")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Recorded before the type check, so every push leaves a health entry, including untyped
        // ones, which are stored as "unknown".
        ManagementHealthStore(this).record("push", message.data["type"] ?: "unknown")
        if (message.data["type"] == POLICY_SYNC) {
            val reason = message.data["reason"] ?: "remote_sync"
            Log.i(TAG, "Received policy sync trigger: $reason")
            // The reason tag is prefixed: reason "payment" becomes "fcm:payment", and no reason
            // becomes "fcm:remote_sync".
            WorkScheduler.requestImmediatePolicySync(this, "fcm:$reason")
            return
        }
        Log.w(TAG, "Ignoring unsupported FCM payload: ${message.data}")
    }

    @Deprecated("Upstream FirebaseMessagingService callback is deprecated")
    override fun onDeletedMessages() {
        Log.w(TAG, "FCM deleted pending messages, forcing policy sync")
        WorkScheduler.requestImmediatePolicySync(this, "fcm_deleted_messages")
    }

    companion object {
        private const val TAG = "KulunuFcmService"
        private const val POLICY_SYNC = "POLICY_SYNC"
    }
}
