/*
 * Checks a recovery token against the policy public key, this phone's enrollment ID and the
 * current challenge, and returns its ID and expiry or throws. The token is a prefix, a base64url
 * payload and a base64url ECDSA signature joined by dots. The signature is checked over the
 * decoded payload bytes before any field is trusted.
 */
package lk.kulunu.kulunupayguard.recovery

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object RecoveryTokenVerifier {
    private const val MAX_TOKEN_LENGTH = 2048
    const val DURATION_MS = 24L * 60 * 60 * 1000
    const val REQUEST_TTL_MS = 15L * 60 * 1000
    private const val CLOCK_SKEW_MS = 2L * 60 * 1000

    fun verify(token: String, publicKeyPem: String, enrollmentId: String, challenge: String, now: Long): RecoveryGrant {
        require(token.length in 40..MAX_TOKEN_LENGTH) { "Invalid recovery authorization" }
        val parts = token.split('.')
        require(parts.size == 3 && parts[0] == "KPGR1") { "Invalid recovery authorization" }
        val payload = Base64.getUrlDecoder().decode(parts[1])
        // The MIME decoder ignores the line breaks left after the PEM header and footer are
        // stripped.
        val keyBytes = Base64.getMimeDecoder().decode(
            publicKeyPem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "")
        )
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(keyBytes))
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(key)
            update(payload)
        }
        require(verifier.verify(Base64.getUrlDecoder().decode(parts[2]))) { "Recovery signature is invalid" }

        // Six pipe-separated fields: tag, enrollment ID, challenge, issued and expiry in seconds,
        // and token ID.
        val fields = String(payload, Charsets.UTF_8).split('|')
        require(fields.size == 6 && fields[0] == "KPG-RECOVERY-1") { "Invalid recovery authorization" }
        require(fields[1] == enrollmentId) { "Authorization belongs to another phone" }
        require(Regex("[0-9a-f]{32}").matches(challenge) && fields[2] == challenge) {
            "Authorization does not match the current request or was already used"
        }
        // Seconds become milliseconds with overflow checks; for example, issued 1000 and expiry
        // 87400 give a span of 86 400 000 ms, exactly DURATION_MS.
        val issued = Math.multiplyExact(fields[3].toLong(), 1000L)
        val expires = Math.multiplyExact(fields[4].toLong(), 1000L)
        require(expires > issued && Math.subtractExact(expires, issued) == DURATION_MS) { "Invalid recovery duration" }
        // Accepts an issue time up to two minutes ahead of the phone's clock.
        require(issued <= now + CLOCK_SKEW_MS && now < expires) { "Authorization expired or phone time is incorrect" }
        require(Regex("[A-Za-z0-9_-]{8,64}").matches(fields[5])) { "Invalid authorization ID" }
        return RecoveryGrant(fields[5], expires)
    }
}
