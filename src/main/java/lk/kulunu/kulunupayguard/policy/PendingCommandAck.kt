/*
 * Holds one command acknowledgement, with optional message and policy version.
 */
package lk.kulunu.kulunupayguard.policy

data class PendingCommandAck(
    val commandId: String,
    val result: String,
    val message: String?,
    val policyVersion: String?
)
