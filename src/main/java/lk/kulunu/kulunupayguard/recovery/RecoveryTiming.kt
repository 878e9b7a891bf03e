package lk.kulunu.kulunupayguard.recovery

object RecoveryTiming {
    // Wall clock may not move back beyond a small tolerance; the elapsed deadline only applies within the same boot.
    fun isActive(wallNow: Long, elapsedNow: Long, sameBoot: Boolean, expiresAt: Long, elapsedDeadline: Long, lastSeenWall: Long): Boolean =
        wallNow < expiresAt &&
        wallNow >= lastSeenWall - 2L * 60 * 1000 &&
        (!sameBoot || elapsedNow < elapsedDeadline)
}
