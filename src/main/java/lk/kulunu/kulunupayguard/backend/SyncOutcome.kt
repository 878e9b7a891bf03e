/*
 * Three possible results of a sync: success, retryable failure or permanent failure.
 */
package lk.kulunu.kulunupayguard.backend

enum class SyncOutcome {
    Success,
    RetryableFailure,
    PermanentFailure,
}
