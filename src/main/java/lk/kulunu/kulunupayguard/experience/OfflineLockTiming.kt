/*
 * Turns stored and current boot count and elapsed-realtime pairs into a time step, and clamps and
 * tests the countdown amounts.
 */
package lk.kulunu.kulunupayguard.experience

object OfflineLockTiming {
    data class Step(val delta: Long, val valid: Boolean)
    const val HOUR: Long = 60 * 60_000L
    fun advance(
        storedBoot: Int,
        currentBoot: Int,
        storedElapsed: Long,
        currentElapsed: Long
    ): Step {
        // Missing stored values or a lower boot count are invalid.
        if (storedBoot < 0 || currentBoot < storedBoot || currentElapsed < 0 || storedElapsed < 0) {
            return Step(0, false)
        }
        return if (currentBoot == storedBoot && currentElapsed >= storedElapsed) {
            Step(currentElapsed - storedElapsed, true)
        } else if (currentBoot > storedBoot) {
            // After a reboot only time since the new boot counts: stored boot 5, current boot 6 at
            // 4000 ms gives 4000.
            Step(currentElapsed, true)
        } else Step(0, false)
    }
    fun remaining(value: Long, delta: Long): Long = (value - delta).coerceAtLeast(0L)
    fun due(remaining: Long, warningRemaining: Long) = remaining == 0L && warningRemaining == 0L
}
