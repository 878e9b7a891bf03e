/*
 * Turns elapsed-realtime anchors into a reminder stage and a post decision, without storing any
 * state of its own.
 */
package lk.kulunu.kulunupayguard.experience

import java.time.Instant
import java.time.ZoneId

object ExperienceRules {
    const val DAY = 86_400_000L

    data class Decision(
        val stage: String,
        val state: String,
        val serverNow: Long? = null,
    )

    /**
     * Sentinels such as -1 or -2 never match.
     */
    fun sameBoot(stored: Int, current: Int) = stored >= 0 && current >= 0 && stored == current

    fun evaluate(
        enabled: Boolean,
        sameBoot: Boolean,
        elapsedNow: Long,
        contactElapsed: Long,
        anchorElapsed: Long,
        anchorServer: Long,
        lastPosted: Long,
        quietStart: Int,
        quietEnd: Int,
        timezone: String,
    ): Decision {
        if (!enabled) return Decision("DISABLED", "DISABLED")
        // A reboot, a missing anchor or an elapsed value below an anchor cannot yield a
        // trustworthy server time.
        if (!sameBoot || contactElapsed < 0 || anchorElapsed < 0 || anchorServer <= 0 ||
            elapsedNow < contactElapsed || elapsedNow < anchorElapsed
        ) return Decision("CLOCK_RECHECK_REQUIRED", "CLOCK_RECHECK_REQUIRED")
        val now = anchorServer + elapsedNow - anchorElapsed
        val overdue = elapsedNow - contactElapsed
        // Stage by time since contact. For example, 50 hours overdue is at least 2 * DAY, which
        // gives FOLLOW_UP.
        val stage = when {
            overdue >= 3 * DAY -> "REVIEW_REQUIRED"
            overdue >= 2 * DAY -> "FOLLOW_UP"
            overdue >= DAY -> "REMINDER"
            else -> "NORMAL"
        }
        if (stage == "NORMAL") return Decision(stage, "NOT_DUE", now)
        // Allows at most one post per 24 hours of server time.
        if (lastPosted > 0 && now - lastPosted < DAY) return Decision(stage, "NOT_DUE", now)
        val time = Instant.ofEpochMilli(now).atZone(ZoneId.of(timezone))
        val hour = time.hour
        // Equal bounds mean no quiet hours. A window such as 22 to 7 wraps midnight, so hours 23
        // and 3 are both quiet.
        val quiet = quietStart != quietEnd &&
            if (quietStart < quietEnd) hour in quietStart until quietEnd
            else hour >= quietStart || hour < quietEnd
        return Decision(stage, if (quiet) "QUIET_HOURS" else "POSTED", now)
    }
}
