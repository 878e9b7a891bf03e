/*
 * A command carried in a policy, with its ID and optional request time.
 */
package lk.kulunu.kulunupayguard.backend

data class PolicyCommand(
    val commandId: String,
    val command: String,
    val requestedAt: String?,
)
