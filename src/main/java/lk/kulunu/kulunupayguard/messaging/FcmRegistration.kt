/*
 * Fetches the Firebase push token, caches it through PolicyRepository and requests an immediate
 * policy sync when the server does not yet hold that token. A process-wide flag lets one request
 * run at a time; the success callback or failed clears it. Attempt times, success times and a
 * short error code go into a private preferences store.
 */
package lk.kulunu.kulunupayguard.messaging

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.atomic.AtomicBoolean
import lk.kulunu.kulunupayguard.policy.PolicyRepository
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository
import lk.kulunu.kulunupayguard.worker.WorkScheduler

internal object FcmRegistration {
    private const val TAG = "KulunuPushRegistration"
    /**
     * Set by refresh before any Firebase call, so a second call while a request is pending returns
     * at once.
     */
    private val inFlight = AtomicBoolean(false)

    /**
     * Refreshes the push token and starts a policy sync only when the token has not been
     * uploaded yet. Does nothing once management is released.
     */
    fun refresh(context: Context) {
        val appContext = context.applicationContext
        val provisioning = ProvisioningConfigRepository(appContext)
        if (provisioning.isManagementReleased) return
        val policy = PolicyRepository(appContext)
        val cachedToken = policy.getFcmToken()
        // A blank cached token never counts as uploaded, so refresh goes on to ask Firebase.
        if (!cachedToken.isNullOrBlank() && cachedToken == provisioning.uploadedFcmToken) return
        if (!inFlight.compareAndSet(false, true)) return
        val preferences = appContext.getSharedPreferences("kulunupayguard_push", Context.MODE_PRIVATE)
        preferences.edit().putLong("last_attempt_at", System.currentTimeMillis()).apply()

        try {
            // initializeApp returns null when no Firebase options can be loaded, which leads to
            // FIREBASE_NOT_CONFIGURED.
            val hasFirebaseOptions = FirebaseApp.getApps(appContext).isNotEmpty() ||
                FirebaseApp.initializeApp(appContext) != null
            if (!hasFirebaseOptions) {
                failed(preferences, IllegalStateException("FIREBASE_NOT_CONFIGURED"))
                return
            }
            // The listener runs later, so refresh returns before the token arrives and inFlight
            // stays set until then.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    failed(preferences, task.exception ?: IllegalStateException("TOKEN_REQUEST_FAILED"))
                    return@addOnCompleteListener
                }
                val token = task.result?.takeIf(String::isNotBlank) ?: run {
                    failed(preferences, IllegalStateException("EMPTY_REGISTRATION_TOKEN"))
                    return@addOnCompleteListener
                }
                val tokenChanged = token != policy.getFcmToken()
                if (tokenChanged) policy.saveFcmToken(token)
                preferences.edit()
                    .remove("last_error_code")
                    .putLong("last_success_at", System.currentTimeMillis())
                    .apply()
                inFlight.set(false)
                // Sync only for a token that the server does not already hold, changed or not.
                if (token == provisioning.uploadedFcmToken) return@addOnCompleteListener
                // Only an enrolled device or one holding a provisioning code gets a sync;
                // otherwise the token is only cached.
                if (provisioning.isEnrolled || provisioning.provisioningCode != null) {
                    WorkScheduler.requestImmediatePolicySync(
                        appContext,
                        "push_registration_refresh",
                    )
                }
            }
        } catch (exception: Exception) {
            failed(preferences, exception)
        }
    }

    private fun failed(preferences: SharedPreferences, exception: Exception) {
        // Follow the cause chain at most four levels deep.
        val root = generateSequence<Throwable>(exception) { it.cause }.take(5).last()
        // A message of 1 to 80 uppercase letters, digits, underscores or spaces, such as
        // EMPTY_REGISTRATION_TOKEN, is kept; otherwise the class name, such as IOException, is
        // stored.
        val safeCode = root.message?.takeIf {
            Regex("[A-Z0-9_ ]{1,80}").matches(it)
        } ?: root::class.java.simpleName
        preferences.edit().putString("last_error_code", safeCode).apply()
        Log.w(TAG, "Push registration unavailable: $safeCode")
        // Cleared here so a failed attempt does not block later calls.
        inFlight.set(false)
    }
}
