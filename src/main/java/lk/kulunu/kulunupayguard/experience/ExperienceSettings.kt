/*
 * Validates a JSON settings document and builds an immutable ExperienceSettings from it. parse
 * reads the top-level fields, then the nested branding and reminders objects, and checks each
 * value before building the result. A failed check or a missing field throws, so no partial object
 * is returned.
 */
package lk.kulunu.kulunupayguard.experience

import java.time.ZoneId
import org.json.JSONObject

data class ExperienceSettings(
    val revision: Int,
    val organization: String,
    val title: String,
    val message: String,
    val supportPhone: String,
    val accent: String,
    val showLogo: Boolean,
    val reminders: Boolean,
    val quietStart: Int,
    val quietEnd: Int,
    val timezone: String,
    val reminderTitle: String,
    val reminderMessage: String,
    val offlineLock: Boolean,
    val offlineLockHours: Int
) {
    companion object {
        /**
         * Accent must match one of these strings exactly, so lowercase hex fails.
         */
        val colors = listOf("#6246C2", "#1D4ED8", "#0F766E", "#9A3412")

        fun parse(value: JSONObject): ExperienceSettings {
            val experienceVersion = value.getInt("schema_version")
            check(experienceVersion in 1..2 && value.getInt("revision") > 0)
            val offlineLock = value.getBoolean("offline_lock_enabled")
            // Schema version 1 has no configurable lock delay and always uses 72 hours.
            val offlineLockHours = if (experienceVersion == 2) value.getInt("offline_lock_after_hours") else 72
            // A version 1 document must have the lock disabled. The lock delay must be 72 to 720
            // hours, so a version 2 value of 48 fails.
            check(
                (experienceVersion == 2 || !offlineLock) && offlineLockHours in 72..720 &&
                    value.getInt("minimum_reminder_hours") == 24
            )
            val warningHours = value.getJSONArray("offline_warning_hours")
            // The array must be exactly [24, 48, 72], in that order.
            check(warningHours.length() == 3 && (0..2).map { warningHours.getInt(it) } == listOf(24, 48, 72))
            val branding = value.getJSONObject("branding")
            val reminders = value.getJSONObject("reminders")
            val phone = branding.getString("support_phone").trim()
            // Empty is allowed; otherwise an optional plus, a digit, then 4 to 23 digits, spaces,
            // parentheses or hyphens, so "+94 11 234" passes.
            check(phone.matches(Regex("^$|^\\+?[0-9][0-9 ()-]{4,23}$")))
            val accent = branding.getString("accent")
            check(accent in colors)
            val quietStart = reminders.getInt("quiet_start")
            val quietEnd = reminders.getInt("quiet_end")
            // Only the range is checked, so quietStart may be greater than quietEnd.
            check(quietStart in 0..23 && quietEnd in 0..23)
            val timezone = reminders.getString("timezone")
            // Throws if the zone id is unknown.
            ZoneId.of(timezone)
            // The offline lock may only be enabled when reminders are enabled.
            check(!offlineLock || reminders.getBoolean("enabled"))
            return ExperienceSettings(
                revision = value.getInt("revision"),
                organization = branding.text("organization", 60),
                title = branding.text("title", 80),
                message = branding.text("message", 360),
                supportPhone = phone,
                accent = accent,
                showLogo = branding.getBoolean("show_logo"),
                reminders = reminders.getBoolean("enabled"),
                quietStart = quietStart,
                quietEnd = quietEnd,
                timezone = timezone,
                reminderTitle = reminders.text("title", 80),
                reminderMessage = reminders.text("message", 240),
                offlineLock = offlineLock,
                offlineLockHours = offlineLockHours
            )
        }

        /**
         * Trims the value, then requires 1 to maximum characters, so a whitespace-only value
         * fails.
         */
        private fun JSONObject.text(name: String, maximum: Int) =
            getString(name).trim().also { check(it.isNotEmpty() && it.length <= maximum) }
    }
}
