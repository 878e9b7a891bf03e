/*
 * The three possible results of flushing a command acknowledgement.
 */
package lk.kulunu.kulunupayguard.backend

enum class CommandAckFlushOutcome {
    DELIVERED,
    RESOLVED,
    STALE,
}
