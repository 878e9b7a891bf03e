/*
 * Stores a single in-flight install session in private SharedPreferences. `begin` records the
 * session id, expected version, nonce, start time and a progress message, and `finish` clears
 * everything except the message so the screen can still show the outcome. `reconcile` compares the
 * installed version with the expected one and checks whether the installer still knows the
 * session. `receiveResult` acts only on callbacks whose id and nonce match the stored session.
 */
package lk.kulunu.kulunupayguard.update

import android.content.Context
import android.content.pm.PackageInstaller

class UpdateStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("kulunupayguard_update", Context.MODE_PRIVATE)

    /**
     * -1 means no session; `reconcile` and `receiveResult` both rely on this.
     */
    val sessionId: Int get() = prefs.getInt("session", -1)
    val nonce: String? get() = prefs.getString("nonce", null)
    val expectedVersion: Long get() = prefs.getLong("version", 0)
    val message: String? get() = prefs.getString("message", null)

    fun begin(id: Int, version: Long, nonce: String) {
        // `commit` writes synchronously and returns false on failure, which `check` turns into an
        // `IllegalStateException`.
        check(prefs.edit()
            .putInt("session", id)
            .putLong("version", version)
            .putString("nonce", nonce)
            .putLong("started", System.currentTimeMillis())
            .putString("message", "Installing Guard update…")
            .commit()) { "Could not save update progress" }
    }

    fun finish(message: String) {
        prefs.edit().remove("session").remove("nonce").remove("version").remove("started").putString("message", message).commit()
    }

    /** Confirms a completed update or clears a session that is gone or has run too long. */
    fun reconcile() {
        val active = sessionId; if (active < 0) return
        val current = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        // For example, with expected version 12 and installed version 12 or higher, the update
        // counts as done.
        if (current >= expectedVersion) { finish("Guard update installed successfully."); return }
        val installer = context.packageManager.packageInstaller
        val stillKnown = installer.getSessionInfo(active) != null
        // 15 × 60,000 = 900,000 ms. A missing start time reads as 0, so that session counts as too
        // old.
        val tooOld = System.currentTimeMillis() - prefs.getLong("started", 0) > 15 * 60_000
        if (!stillKnown || tooOld) {
            // The session is abandoned only if the installer still has it; `runCatching` ensures
            // `finish` runs even if abandoning throws.
            if (stillKnown) runCatching { installer.abandonSession(active) }
            finish("The update did not complete. Your existing app is still installed. Please try again.")
        }
    }

    fun receiveResult(id: Int, callbackNonce: String?, status: Int, detail: String?) {
        // Callbacks for another session, or with a missing or different nonce, are ignored. After
        // `finish` clears the id and nonce, late callbacks are dropped too.
        if (id != sessionId || callbackNonce == null || callbackNonce != nonce) return
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION ->
                runCatching { context.packageManager.packageInstaller.abandonSession(id) }
                    .let { finish("Android requires additional approval for this update. Contact support; do not reset or release the phone.") }
            PackageInstaller.STATUS_SUCCESS -> {
                // Success is trusted only once the installed version confirms it. If the session
                // is still known and not too old, `reconcile` leaves it open, and the next line
                // ends it.
                reconcile()
                if (sessionId >= 0) finish("Android reported completion, but the new version could not be confirmed.")
            }
            else -> {
                runCatching { context.packageManager.packageInstaller.abandonSession(id) }
                // `detail` is capped at 300 characters, and `trim` drops the trailing space when
                // it is null.
                finish(("Android could not install the update (code $status). ${detail.orEmpty().take(300)}").trim())
            }
        }
    }
}
