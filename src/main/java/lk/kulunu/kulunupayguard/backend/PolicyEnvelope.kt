/*
 * Policy data as a Base64 payload, with its signature and algorithm name.
 */
package lk.kulunu.kulunupayguard.backend

data class PolicyEnvelope(
    val algorithm: String,
    val payloadBase64: String,
    val signature: String,
)
