/*
 * Keeps a company's branding in private preferences, tied to the current backend and enrollment.
 * acceptVerifiedPolicy validates a policy's branding JSON, then saves it raw, or clears the store
 * when the policy withdraws it. current repeats the enrollment and release checks and parses the
 * saved JSON again, so bad stored data yields null and the logo bitmap is rebuilt on each call.
 */
package lk.kulunu.kulunupayguard.experience

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import java.security.MessageDigest
import lk.kulunu.kulunupayguard.backend.PolicyPayload
import lk.kulunu.kulunupayguard.policy.PolicyRepository
import lk.kulunu.kulunupayguard.policy.PolicyState
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository
import org.json.JSONObject

class CompanyBrandingStore(private val context: Context) {
    private val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    // Stored branding is only valid for the backend and enrollment it was received from.
    private fun binding() = ProvisioningConfigRepository(context).let { "${it.backendBaseUrl}|${it.enrollmentId}" }

    fun current(): CompanyBranding? {
        val config = ProvisioningConfigRepository(context)
        // A binding saved under another backend or enrollment hides the branding until a new
        // policy rewrites it.
        if (!config.isEnrolled || config.isManagementReleased || prefs.getString("binding", null) != binding() || PolicyRepository(context).state in setOf(PolicyState.RELEASED, PolicyState.DEPROVISION_WIPE)) return null
        // A parse failure or enabled=false both yield null.
        return runCatching { parse(JSONObject(prefs.getString("settings", null) ?: return null)) }.getOrNull()?.takeIf { it.enabled }
    }

    fun acceptVerifiedPolicy(policy: PolicyPayload) {
        val config = ProvisioningConfigRepository(context)
        // Policies for another enrollment or that are not fresh leave stored branding untouched.
        if (policy.enrollmentId != config.enrollmentId || !OfflineLockStore(context).isPolicyFresh(policy)) return
        val settings = policy.companyBranding
        // The store is cleared for other providers, release or wipe states, or absent branding.
        if (policy.managementProvider != "lab_custom_dpc" || policy.desiredState == "RELEASED" || policy.desiredState == "DEPROVISION_WIPE" || settings == null) {
            prefs.edit().clear().commit(); return
        }
        // An invalid payload also clears the store rather than keeping older branding.
        val parsed = runCatching { parse(settings) }.getOrElse { prefs.edit().clear().commit(); return }
        val current = prefs.getString("binding", null)
        // Under a different binding the stored revision counts as 0, so any valid revision (at
        // least 1) replaces it; with stored revision 5, incoming 4 is dropped and 5 is rewritten.
        val currentRevision = if (current == binding()) runCatching { JSONObject(prefs.getString("settings", "{}")!!).optInt("revision", 0) }.getOrDefault(0) else 0
        // Never replace stored branding with an older revision.
        if (parsed.revision < currentRevision) return
        // commit writes synchronously.
        prefs.edit().putString("binding", binding()).putString("settings", settings.toString()).commit()
    }

    companion object {
        const val PREFERENCES = "company_branding"

        /**
         * check throws IllegalStateException and missing keys throw JSONException; both callers
         * catch these.
         */
        private fun parse(value: JSONObject): CompanyBranding {
            check(value.getInt("schema_version") == 1 && value.getInt("revision") > 0)
            val name = value.getString("organization").trim()
            check(name.length in 1..60)
            val phone = value.getString("support_phone")
            // Either empty, or an optional plus, a digit, then 4 to 23 digits, spaces, parentheses
            // or hyphens.
            check(phone.matches(Regex("""^$|^\+?[0-9][0-9 ()-]{4,23}$""")))
            val accent = value.getString("accent")
            check(accent in ExperienceSettings.colors)
            val logo = if (value.isNull("logo_data_url")) null else value.getString("logo_data_url").also {
                check(it.startsWith("data:image/png;base64,") && it.length <= 174790)
                val bytes = Base64.decode(it.substringAfter(','), Base64.NO_WRAP)
                // The digest must match logo_sha256 as lowercase hex.
                check(bytes.size <= 131072 && MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { b -> "%02x".format(b) } == value.getString("logo_sha256"))
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                // Bounds-only decoding checks size and PNG type before the full decode.
                check(options.outWidth in 1..256 && options.outHeight in 1..256 && options.outMimeType == "image/png")
            }?.let { checkNotNull(BitmapFactory.decodeByteArray(Base64.decode(it.substringAfter(','), Base64.NO_WRAP), 0, Base64.decode(it.substringAfter(','), Base64.NO_WRAP).size)) }
            return CompanyBranding(value.getInt("revision"), value.getBoolean("enabled"), name, phone, accent, logo)
        }
    }
}
