/*
 * Picks the lock screen's language from a saved choice, then the device locale, then English, and
 * returns a context whose resources use it; select stores the choice that later wrap calls read.
 * Entries in names match supported by index.
 */
package lk.kulunu.kulunupayguard.ui

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LockScreenLanguage {
    const val PREFERENCES = "guard_lock_screen_ui"
    private const val KEY = "language"
    val supported: List<String> = listOf("en", "si", "ta")
    val names: List<String> = listOf("English", "සිංහල", "தமிழ்")

    /**
     * For example, saved "fr" with device "ta" gives "ta", and saved null with device "de" gives
     * "en".
     */
    fun resolve(saved: String?, device: Locale): String =
        saved?.takeIf(supported::contains) ?: device.language.takeIf(supported::contains) ?: "en"

    fun wrap(context: Context): Context {
        val language = resolve(
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY, null),
            context.resources.configuration.locales[0],
        )
        // Works on a copy, so the passed context's configuration stays unchanged.
        val configuration = Configuration(context.resources.configuration).apply {
            setLocale(Locale.forLanguageTag(language))
        }
        return context.createConfigurationContext(configuration)
    }

    fun select(context: Context, language: String) {
        // Throws IllegalArgumentException for other codes, so only supported values get stored.
        require(language in supported)
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit().putString(KEY, language).apply()
    }
}
