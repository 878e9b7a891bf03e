/*
 * Result of a verified recovery token: its ID and wall-clock expiry in milliseconds.
 */
package lk.kulunu.kulunupayguard.recovery

data class RecoveryGrant(val tokenId: String, val expiresAt: Long)
