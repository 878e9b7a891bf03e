/*
 * Keeps the phone's recovery state in private shared preferences: a one-time challenge, the active
 * grant and the tokens still to be uploaded. A caller obtains a challenge, then passes a signed
 * token to activate, which checks it through RecoveryTokenVerifier and consumes the challenge.
 * isActive later asks RecoveryTiming whether the grant still holds and clears it once it lapses.
 * Both challenge and grant are tied to the boot count, so a reboot changes how they are judged.
 */
package lk.kulunu.kulunupayguard.recovery

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import java.security.SecureRandom
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository

class RecoveryStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("kulunupayguard_recovery", Context.MODE_PRIVATE)

    /**
     * Falls back to -1 when the setting is missing; stored boot values default to -2, so an absent
     * stored value never matches.
     */
    private fun bootCount(): Int =
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)

    /**
     * Removing the stored challenge first makes currentChallenge skip reuse and always generate
     * and save a fresh one.
     */
    fun newChallenge(): String {
        check(prefs.edit().remove(CHALLENGE).commit()) { "Cannot reset recovery request" }
        return currentChallenge()
    }

    fun currentChallenge(): String {
        val age = SystemClock.elapsedRealtime() - prefs.getLong(CHALLENGE_ELAPSED, -1)
        val existing = prefs.getString(CHALLENGE, null)
        // Reuses the stored challenge only within the same boot and while its age is in [0, 15
        // min); for example, 899 999 ms old is reused and 900 000 ms regenerates.
        if (
            existing != null &&
            prefs.getInt(CHALLENGE_BOOT, -2) == bootCount() &&
            age in 0 until RecoveryTokenVerifier.REQUEST_TTL_MS
        ) {
            return existing
        }
        // 16 random bytes become 32 lowercase hex characters, the exact form the verifier's
        // challenge pattern accepts.
        val challenge = ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        check(
            prefs.edit()
                .putString(CHALLENGE, challenge)
                .putLong(CHALLENGE_ELAPSED, SystemClock.elapsedRealtime())
                .putInt(CHALLENGE_BOOT, bootCount()).commit()
        ) { "Cannot save recovery request" }
        return challenge
    }

    fun activate(token: String) {
        val repository = ProvisioningConfigRepository(context)
        check(repository.isEnrolled && !repository.isManagementReleased) { "Phone is not enrolled for recovery" }
        val challenge = prefs.getString(CHALLENGE, null) ?: error("Create a new recovery request first")
        val requestAge = SystemClock.elapsedRealtime() - prefs.getLong(CHALLENGE_ELAPSED, -1)
        // Repeats currentChallenge's boot and age checks, so a request that lapsed before the
        // token arrived is refused rather than silently replaced.
        check(
            prefs.getInt(CHALLENGE_BOOT, -2) == bootCount() &&
            requestAge in 0 until RecoveryTokenVerifier.REQUEST_TTL_MS
        ) { "Recovery request expired. Create a new request and contact staff." }
        val wallNow = System.currentTimeMillis()
        val grant = RecoveryTokenVerifier.verify(
            token,
            repository.getPolicyPublicKeyPem() ?: error("Recovery key is unavailable"),
            repository.enrollmentId!!,
            challenge,
            wallNow
        )
        // The set read from preferences is copied before adding; tokens stay here until
        // acknowledgeReceipt removes them, and at most 32 may wait.
        val receipts = prefs.getStringSet(RECEIPTS, emptySet()).orEmpty().toMutableSet()
        check(receipts.size < MAX_PENDING_RECEIPTS) { "Connect to the server to upload previous recovery records first" }
        receipts.add(token)
        // Removing the challenge in the same commit makes the token single-use. The elapsed
        // deadline is now plus the smaller of the remaining wall time and 24 h; for example, an
        // expiry 10 h away gives elapsedRealtime + 10 h.
        check(
            prefs.edit()
                .remove(CHALLENGE)
                .putBoolean(ACTIVE, true)
                .putString(TOKEN_ID, grant.tokenId)
                .putLong(EXPIRES_AT, grant.expiresAt)
                .putLong(ACCEPTED_AT, wallNow)
                .putLong(LAST_SEEN_WALL, wallNow)
                .putLong(
                    ELAPSED_DEADLINE,
                    SystemClock.elapsedRealtime() + minOf(
                        grant.expiresAt - wallNow,
                        RecoveryTokenVerifier.DURATION_MS
                    )
                )
                .putInt(ACTIVE_BOOT, bootCount())
                .putStringSet(RECEIPTS, receipts).commit()
        ) { "Cannot save recovery authorization" }
    }

    fun isActive(): Boolean {
        if (!prefs.getBoolean(ACTIVE, false)) return false
        val wallNow = System.currentTimeMillis()
        val active = RecoveryTiming.isActive(
            wallNow,
            SystemClock.elapsedRealtime(),
            prefs.getInt(ACTIVE_BOOT, -2) == bootCount(),
            expiresAt(),
            prefs.getLong(ELAPSED_DEADLINE, 0),
            prefs.getLong(LAST_SEEN_WALL, 0)
        )
        if (!active) {
            clearActive()
            return false
        }
        // The last seen wall time only moves forward, so RecoveryTiming can detect the clock being
        // set back by more than two minutes.
        if (wallNow > prefs.getLong(LAST_SEEN_WALL, 0)) {
            prefs.edit().putLong(LAST_SEEN_WALL, wallNow).apply()
        }
        return true
    }
    fun expiresAt(): Long = prefs.getLong(EXPIRES_AT, 0)
    fun tokenId(): String? = prefs.getString(TOKEN_ID, null)
    /**
     * Only the active flag is cleared; token ID, expiry and pending receipts remain, and the
     * challenge is dropped only when asked.
     */
    fun clearActive(invalidateRequest: Boolean = false) {
        prefs.edit().putBoolean(ACTIVE, false).also {
            if (invalidateRequest) it.remove(CHALLENGE)
        }.apply()
    }
    fun pendingReceipts(): Set<String> = prefs.getStringSet(RECEIPTS, emptySet()).orEmpty().toSet()
    fun acknowledgeReceipt(token: String) {
        prefs.edit().putStringSet(RECEIPTS, pendingReceipts() - token).apply()
    }

    private companion object {
        const val ACTIVE = "active"
        const val TOKEN_ID = "token_id"
        const val EXPIRES_AT = "expires_at"
        const val ACCEPTED_AT = "accepted_at"
        const val LAST_SEEN_WALL = "last_seen_wall"
        const val ELAPSED_DEADLINE = "elapsed_deadline"
        const val ACTIVE_BOOT = "active_boot"
        const val CHALLENGE = "challenge"
        const val CHALLENGE_ELAPSED = "challenge_elapsed"
        const val CHALLENGE_BOOT = "challenge_boot"
        const val RECEIPTS = "receipts"
        const val MAX_PENDING_RECEIPTS = 32
    }
}
