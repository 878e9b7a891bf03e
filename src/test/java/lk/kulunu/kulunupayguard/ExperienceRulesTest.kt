/*
 * Unit checks for the experience rules: the reminder stages and posting states that
 * ExperienceRules.evaluate returns, ExperienceSettings.parse refusing blocks that break its rules,
 * and OfflineLockTiming's countdown across boots. experienceJson builds a block that parses; each
 * refusal case changes one field of it.
 */
package lk.kulunu.kulunupayguard

import java.time.Instant
import lk.kulunu.kulunupayguard.experience.ExperienceRules
import lk.kulunu.kulunupayguard.experience.ExperienceRules.DAY
import lk.kulunu.kulunupayguard.experience.ExperienceSettings
import lk.kulunu.kulunupayguard.experience.OfflineLockTiming
import lk.kulunu.kulunupayguard.experience.OfflineLockTiming.HOUR
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An operator's experience block: reminders on, quiet hours [quietStart, quietEnd) in UTC. */
fun experienceJson(quietStart: Int = 0, quietEnd: Int = 0, offlineLock: Boolean = false, revision: Int = 1): JSONObject =
    JSONObject().put("schema_version", 2).put("revision", revision)
        .put("offline_lock_enabled", offlineLock).put("offline_lock_after_hours", 72)
        .put("minimum_reminder_hours", 24).put("offline_warning_hours", JSONArray(listOf(24, 48, 72)))
        .put("branding", JSONObject().put("organization", "Lanka Mobile").put("title", "Your phone")
            .put("message", "Pay on time").put("support_phone", "+94 11 234 5678")
            .put("accent", "#1D4ED8").put("show_logo", false))
        .put("reminders", JSONObject().put("enabled", true).put("quiet_start", quietStart)
            .put("quiet_end", quietEnd).put("timezone", "UTC").put("title", "Please connect")
            .put("message", "Connect your phone to the internet"))

@RunWith(RobolectricTestRunner::class)
class ExperienceRulesTest {
    // Midnight UTC, so each hour offset added to it is that clock hour in the UTC zone passed to
    // evaluate.
    private val midnight = Instant.parse("2026-03-02T00:00:00Z").toEpochMilli()

    // Passes 10 days and 10 days minus overdue as the two time readings, so overdue is the gap
    // between them. The wall clock is midnight plus hour hours.
    private fun evaluate(overdue: Long, hour: Int = 12, lastPosted: Long = 0, quiet: Pair<Int, Int> = 22 to 7, sameBoot: Boolean = true) =
        ExperienceRules.evaluate(true, sameBoot, 10 * DAY, 10 * DAY - overdue, 10 * DAY, midnight + hour * HOUR,
            lastPosted, quiet.first, quiet.second, "UTC")

    @Test
    fun stagesFollowTimeWithoutContactAndQuietHoursWrapMidnight() {
        // DAY - 1 is still NORMAL; exactly one day reaches REMINDER, 50 hours FOLLOW_UP and three
        // days REVIEW_REQUIRED.
        assertEquals("NORMAL" to "NOT_DUE", evaluate(DAY - 1).let { it.stage to it.state })
        assertEquals("REMINDER" to "POSTED", evaluate(DAY).let { it.stage to it.state })
        assertEquals("FOLLOW_UP", evaluate(50 * HOUR).stage)
        assertEquals("REVIEW_REQUIRED", evaluate(3 * DAY).stage)
        // At noon, a reminder posted one millisecond under a day ago is NOT_DUE, while one posted
        // exactly a day ago may post again.
        assertEquals("NOT_DUE", evaluate(DAY, lastPosted = midnight + 12 * HOUR - DAY + 1).state)
        assertEquals("POSTED", evaluate(DAY, lastPosted = midnight + 12 * HOUR - DAY).state)
        // Quiet hours from 22 to 7 wrap midnight: 22, 23 and 6 are quiet, 7 is the excluded end
        // and 21 lies outside.
        assertEquals(listOf("QUIET_HOURS", "QUIET_HOURS", "QUIET_HOURS", "POSTED", "POSTED"),
            listOf(22, 23, 6, 7, 21).map { evaluate(DAY, hour = it).state })
        // In a 2 to 5 window the start hour is quiet and the end hour is not; equal start and end
        // at 3 give no quiet hours.
        assertEquals(listOf("POSTED", "QUIET_HOURS", "POSTED"),
            listOf(1, 2, 5).map { evaluate(DAY, hour = it, quiet = 2 to 5).state })
        assertEquals("POSTED", evaluate(DAY, hour = 3, quiet = 3 to 3).state)
        // A different boot or a negative overdue both call for a clock recheck.
        assertEquals("CLOCK_RECHECK_REQUIRED", evaluate(DAY, sameBoot = false).state)
        assertEquals("CLOCK_RECHECK_REQUIRED", evaluate(-1).state)
        assertEquals("DISABLED", ExperienceRules.evaluate(false, true, 0, 0, 0, 1, 0, 0, 0, "UTC").state)
        assertFalse(ExperienceRules.sameBoot(-1, -1))
    }

    @Test
    fun settingsParseRefusesBlocksOutsideTheRules() {
        assertEquals(72, ExperienceSettings.parse(experienceJson(offlineLock = true)).offlineLockHours)
        // Each case breaks one rule: older schema, revision 0, lock after 71 hours, 12 reminder
        // hours, descending warnings, a non-numeric phone, accent #000000, a blank organization,
        // quiet_end 24, an unknown zone, disabled reminders, missing branding.
        val refusals = listOf<(JSONObject) -> Unit>(
            { it.put("schema_version", 1) },
            { it.put("revision", 0) },
            { it.put("offline_lock_after_hours", 71) },
            { it.put("minimum_reminder_hours", 12) },
            { it.put("offline_warning_hours", JSONArray(listOf(72, 48, 24))) },
            { it.getJSONObject("branding").put("support_phone", "call us") },
            { it.getJSONObject("branding").put("accent", "#000000") },
            { it.getJSONObject("branding").put("organization", "  ") },
            { it.getJSONObject("reminders").put("quiet_end", 24) },
            { it.getJSONObject("reminders").put("timezone", "Mars/Olympus") },
            { it.getJSONObject("reminders").put("enabled", false) },
            { it.remove("branding") },
        )
        refusals.forEachIndexed { index, change ->
            val block = experienceJson(offlineLock = true).also(change)
            // The index names the case that parsed when it should have been refused.
            assertTrue("refusal $index", runCatching { ExperienceSettings.parse(block) }.isFailure)
        }
    }

    @Test
    fun offlineCountdownTrustsOnlyMonotonicTimeOfKnownBoots() {
        // On boot 3, elapsed time going from 1 to 6 hours gives a valid 5-hour step; moving from
        // boot 3 to boot 4 takes the new boot's 2 hours as the step.
        assertEquals(OfflineLockTiming.Step(5 * HOUR, true), OfflineLockTiming.advance(3, 3, HOUR, 6 * HOUR))
        assertEquals(OfflineLockTiming.Step(2 * HOUR, true), OfflineLockTiming.advance(3, 4, 50 * HOUR, 2 * HOUR))
        // Elapsed time that goes down on the same boot, a boot id that goes down, or unknown boots
        // at -1 all give an invalid step.
        assertFalse(OfflineLockTiming.advance(3, 3, 6 * HOUR, HOUR).valid)
        assertFalse(OfflineLockTiming.advance(4, 3, HOUR, 6 * HOUR).valid)
        assertFalse(OfflineLockTiming.advance(-1, -1, HOUR, 6 * HOUR).valid)
        // remaining does not go below zero: one hour against two gives 0. due holds for (0, 0) but
        // not for (0, -1).
        assertEquals(0L, OfflineLockTiming.remaining(HOUR, 2 * HOUR))
        assertTrue(OfflineLockTiming.due(0, 0))
        assertFalse(OfflineLockTiming.due(0, -1))
    }
}
