/*
 * Plain JUnit tests without Robolectric that call RecoveryTokenVerifier.verify and
 * RecoveryTiming.isActive directly, using a fixed enrollment id, challenge and millisecond times.
 */
package lk.kulunu.kulunupayguard

import lk.kulunu.kulunupayguard.recovery.RecoveryTiming
import lk.kulunu.kulunupayguard.recovery.RecoveryTokenVerifier
import lk.kulunu.kulunupayguard.stubs.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules offline recovery rests on: which tokens the verifier refuses and when a grant stays active. */
class RecoveryRulesTest {
    private val id = "enr_00112233"
    private val challenge = "0123456789abcdef0123456789abcdef"
    /**
     * One hour in milliseconds.
     */
    private val hour = 3_600_000L

    @Test
    fun verifierRefusesForgedMisshapenAndMistimedTokens() = BackendStandIn().use { backend ->
        val now = System.currentTimeMillis() / 1000 * 1000
        fun verify(token: String, at: Long = now) =
            runCatching { RecoveryTokenVerifier.verify(token, backend.publicKeyPem, id, challenge, at) }
        // Gives the refusal message, or null when the token is accepted.
        fun refusal(token: String, at: Long = now) = verify(token, at).exceptionOrNull()?.message

        val good = backend.issueRecoveryToken(id, challenge, issuedAtMillis = now).split(".")
        val other = backend.issueRecoveryToken("enr_99887766", challenge, issuedAtMillis = now).split(".")
        // Tokens split into dot-separated parts, and the first part is replaced with "KPGR0",
        // which is refused as invalid.
        assertEquals("Invalid recovery authorization", refusal("KPGR0." + good.drop(1).joinToString(".")))
        // The middle part comes from a token for another enrollment, joined with the first and
        // last parts of the good token, so the signature no longer matches.
        assertEquals("Recovery signature is invalid", refusal(listOf(good[0], other[1], good[2]).joinToString(".")))
        // A token issued with 12 as its duration argument is refused.
        assertEquals("Invalid recovery duration", refusal(backend.issueRecoveryToken(id, challenge, 12, now)))
        val token = good.joinToString(".")
        // 24 hours after issue is too late, and 3 minutes before issue is too early.
        assertEquals("Authorization expired or phone time is incorrect", refusal(token, now + 24 * hour))
        assertEquals("Authorization expired or phone time is incorrect", refusal(token, now - 3 * 60_000))
        // 1 minute before issue is accepted, so the allowed skew lies between 1 and 3 minutes, and
        // expiry is issue time plus 24 hours.
        assertEquals(now + 24 * hour, verify(token, now - 60_000).getOrThrow().expiresAt)
    }

    @Test
    fun grantEndsAtExpiryOnClockRollbackAndAtTheBootDeadline() {
        val expires = 24 * hour
        // The grant expires at 24 hours and has a 10-hour boot deadline.
        fun active(wall: Long, elapsed: Long = 0, sameBoot: Boolean = true, lastSeen: Long = 0) =
            RecoveryTiming.isActive(wall, elapsed, sameBoot, expires, 10 * hour, lastSeen)

        assertTrue(active(hour))
        assertFalse(active(expires))
        // A last-seen time 1 minute ahead of the wall clock is tolerated, but 3 minutes ahead
        // counts as a rollback and ends the grant.
        assertTrue(active(5 * hour, lastSeen = 5 * hour + 60_000))
        assertFalse(active(5 * hour, lastSeen = 5 * hour + 3 * 60_000))
        // 10 hours of elapsed time in the same boot reaches the deadline; on a different boot the
        // elapsed time does not end the grant.
        assertFalse(active(hour, elapsed = 10 * hour))
        assertTrue(active(hour, elapsed = 10 * hour, sameBoot = false))
    }
}
