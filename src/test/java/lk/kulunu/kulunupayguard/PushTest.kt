/*
 * Tests KulunuFirebaseMessagingService. A POLICY_SYNC data message enqueues the unique work
 * "policy_sync_now" with its reason prefixed by "fcm:". Any other message type is only recorded in
 * health. A new token is kept and uploaded once by the syncs that follow.
 */
package lk.kulunu.kulunupayguard

import android.content.Context
import android.os.Bundle
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.messaging.RemoteMessage
import lk.kulunu.kulunupayguard.management.ManagementHealthStore
import lk.kulunu.kulunupayguard.messaging.KulunuFirebaseMessagingService
import lk.kulunu.kulunupayguard.stubs.BackendStandIn
import lk.kulunu.kulunupayguard.worker.PolicySyncWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val standIn = BackendStandIn()
    private val service = Robolectric.buildService(KulunuFirebaseMessagingService::class.java).create().get()

    @After
    fun close() = standIn.close()

    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))

    private fun syncReasons(): List<String?> = Host.run {
        // WorkInfo does not expose input data, so each WorkSpec is read from the WorkManagerImpl
        // database by id to get its "reason".
        val specs = WorkManagerImpl.getInstance(Host.app).workDatabase.workSpecDao()
        WorkManager.getInstance(Host.app).getWorkInfosForUniqueWork("policy_sync_now").get()
            .map { specs.getWorkSpec(it.id.toString())!!.input.getString("reason") }
    }

    @Test
    fun policySyncPushRequestsSyncAndOthersAreIgnored() {
        push("type" to "PAYMENT_RECEIVED")
        assertEquals(emptyList<String>(), syncReasons())
        assertEquals("PAYMENT_RECEIVED", ManagementHealthStore(Host.app).result("push"))

        push("type" to "POLICY_SYNC", "reason" to "operator_lock")
        assertEquals(listOf("fcm:operator_lock"), syncReasons())
    }

    @Test
    fun newTokenIsUploadedOnceAtTheNextSync() {
        val prefs = Host.app.getSharedPreferences("kulunupayguard_push", Context.MODE_PRIVATE)
        // Before enrolment, the error code FIREBASE_NOT_CONFIGURED is already stored.
        assertEquals("FIREBASE_NOT_CONFIGURED", prefs.getString("last_error_code", null))
        Host.enroll(standIn)

        service.onNewToken("token-1")
        // Two syncs run, but the backend must receive the token only once, so the second sync must
        // not send it again.
        repeat(2) { assertEquals(ListenableWorker.Result.success(), Host.run { worker<PolicySyncWorker>().doWork() }) }

        assertEquals(listOf("token-1"), standIn.fcmTokens.map { it.getString("device_fcm_token") })
        assertEquals("Success", ManagementHealthStore(Host.app).result("policy_work"))
    }
}
