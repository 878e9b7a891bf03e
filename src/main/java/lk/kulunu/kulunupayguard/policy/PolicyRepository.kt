/*
 * Persists policy state and sync bookkeeping in one private SharedPreferences file and derives the
 * effective state that the enforcer acts on. The server-sent state is stored as-is, and state
 * overlays it with RecoveryStore and OfflineLockStore. Sync success, sync failure, the FCM token
 * and a single pending command acknowledgement are kept under separate keys. Every write uses
 * apply, so readers in the same process see it at once while the disk write happens
 * asynchronously. Callers observe changes through registerListener, and the revision keys are
 * written but never read here.
 */
package lk.kulunu.kulunupayguard.policy

import android.content.Context
import android.content.SharedPreferences
import lk.kulunu.kulunupayguard.experience.OfflineLockStore
import lk.kulunu.kulunupayguard.recovery.RecoveryStore

class PolicyRepository(context: Context) {
    private val recovery = RecoveryStore(context)
    private val offlineLock = OfflineLockStore(context)
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Seeds a first-run record only when no state key exists, so later calls never overwrite a
     * synced state; for example, now = 1,000 gives valid_until = 259,201,000.
     */
    fun bootstrapIfNeeded() {
        if (!prefs.contains(KEY_STATE)) {
            val now = System.currentTimeMillis()
            prefs.edit()
                .putString(KEY_STATE, PolicyState.ACTIVE.name)
                .remove(KEY_LAST_SYNC_ERROR)
                .putLong(KEY_LAST_SYNC_AT, now)
                .putLong(KEY_VALID_UNTIL, now + DEFAULT_POLICY_TTL_MS)
                .apply()
        }
    }

    /**
     * A missing key reads as ACTIVE, and fromStorage also maps unknown names to ACTIVE.
     */
    val serverState: PolicyState get() = PolicyState.fromStorage(prefs.getString(KEY_STATE, PolicyState.ACTIVE.name))

    /**
     * Recovery masks only a stored RESTRICTED, and an offline lock applies only while recovery is
     * inactive: a stored GRACE with recovery active stays GRACE, and a stored ACTIVE with an
     * offline lock and no recovery becomes RESTRICTED.
     */
    val state: PolicyState get() {
        val stored = serverState
        return if (stored == PolicyState.RESTRICTED && recovery.isActive()) {
            PolicyState.ACTIVE
        } else if (!recovery.isActive() && offlineLock.isLocked()) {
            PolicyState.RESTRICTED
        } else {
            stored
        }
    }

    fun setState(state: PolicyState) {
        prefs.edit().putString(KEY_STATE, state.name).apply()
    }

    /**
     * Writes System.nanoTime so the value differs from the previous one and registered listeners
     * are notified even when nothing else changed.
     */
    fun notifyRecoveryChanged() {
        prefs.edit()
            .putLong(KEY_RECOVERY_REVISION, System.nanoTime())
            .apply()
    }

    fun notifyOfflineChanged() {
        prefs.edit().putLong(KEY_OFFLINE_REVISION, System.nanoTime()).apply()
    }

    /**
     * Defaults are evaluated per call. The state default is the stored server state, never the
     * recovery-masked ACTIVE.
     */
    fun saveSuccessfulPolicySync(
        state: PolicyState = serverState,
        validUntil: Long = System.currentTimeMillis() + DEFAULT_POLICY_TTL_MS,
        reasonCode: String? = null,
        policyVersion: String? = null,
        offlineLockAt: Long = 0L,
        managementProvider: String? = null
    ) {
        // Any state other than RESTRICTED ends recovery, and the flag passed is true only for
        // RELEASED and DEPROVISION_WIPE.
        val now = System.currentTimeMillis()
        if (state != PolicyState.RESTRICTED) {
            recovery.clearActive(
                state == PolicyState.RELEASED ||
                    state == PolicyState.DEPROVISION_WIPE
            )
        }
        // Every field is overwritten, so omitted optional arguments erase earlier values: a null
        // string removes its key and offlineLockAt resets to 0.
        prefs.edit()
            .putString(KEY_STATE, state.name)
            .putLong(KEY_LAST_SYNC_AT, now)
            .putLong(KEY_VALID_UNTIL, validUntil)
            .putString(KEY_REASON_CODE, reasonCode)
            .putString(KEY_POLICY_VERSION, policyVersion)
            .putLong(KEY_OFFLINE_LOCK_AT, offlineLockAt)
            .putString(KEY_MANAGEMENT_PROVIDER, managementProvider)
            .remove(KEY_LAST_SYNC_ERROR)
            .apply()
    }

    /**
     * Returns 0 when the value was never written.
     */
    fun getValidUntil(): Long = prefs.getLong(KEY_VALID_UNTIL, 0L)

    fun getLastSyncAt(): Long = prefs.getLong(KEY_LAST_SYNC_AT, 0L)

    fun saveFcmToken(token: String) {
        prefs.edit().putString(KEY_FCM_TOKEN, token).apply()
    }

    fun getFcmToken(): String? = prefs.getString(KEY_FCM_TOKEN, null)

    /**
     * Only the message is kept, and the next successful sync or first-run bootstrap removes it.
     */
    fun recordSyncFailure(message: String) {
        prefs.edit().putString(KEY_LAST_SYNC_ERROR, message).apply()
    }

    fun getLastSyncError(): String? = prefs.getString(KEY_LAST_SYNC_ERROR, null)

    fun getPolicyVersion(): String? = prefs.getString(KEY_POLICY_VERSION, null)

    val managementProvider: String? get() = prefs.getString(KEY_MANAGEMENT_PROVIDER, null)

    fun registerListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Holds a single acknowledgement, so saving again replaces any pending one.
     */
    fun savePendingCommandAck(
        commandId: String,
        result: String,
        message: String? = null,
        policyVersion: String? = null
    ) {
        prefs.edit()
            .putString(KEY_PENDING_COMMAND_ID, commandId)
            .putString(KEY_PENDING_COMMAND_RESULT, result)
            .putString(KEY_PENDING_COMMAND_MESSAGE, message)
            .putString(KEY_PENDING_COMMAND_POLICY_VERSION, policyVersion)
            .apply()
    }

    /**
     * Returns null unless both the id and the result are non-blank; a blank message or version
     * comes back as null.
     */
    fun getPendingCommandAck(): PendingCommandAck? {
        val commandId = prefs.getString(KEY_PENDING_COMMAND_ID, null)?.takeIf { it.isNotBlank() } ?: return null
        val result = prefs.getString(KEY_PENDING_COMMAND_RESULT, null)?.takeIf { it.isNotBlank() } ?: return null
        return PendingCommandAck(
            commandId,
            result,
            prefs.getString(KEY_PENDING_COMMAND_MESSAGE, null)?.takeIf { it.isNotBlank() },
            prefs.getString(KEY_PENDING_COMMAND_POLICY_VERSION, null)?.takeIf { it.isNotBlank() }
        )
    }

    fun clearPendingCommandAck() {
        prefs.edit()
            .remove(KEY_PENDING_COMMAND_ID)
            .remove(KEY_PENDING_COMMAND_RESULT)
            .remove(KEY_PENDING_COMMAND_MESSAGE)
            .remove(KEY_PENDING_COMMAND_POLICY_VERSION)
            .apply()
    }

    /**
     * The local validUntil timestamp is not enforced; always returns false.
     */
    fun enforceExpiryIfNeeded(): Boolean {
        return false
    }

    companion object {
        private const val PREFS_NAME = "kulunupayguard_policy"
        private const val KEY_STATE = "state"
        private const val KEY_RECOVERY_REVISION = "recovery_revision"
        private const val KEY_OFFLINE_REVISION = "offline_revision"
        private const val KEY_FCM_TOKEN = "fcm_token"
        private const val KEY_LAST_SYNC_AT = "last_sync_at"
        private const val KEY_VALID_UNTIL = "valid_until"
        private const val KEY_REASON_CODE = "reason_code"
        private const val KEY_POLICY_VERSION = "policy_version"
        private const val KEY_OFFLINE_LOCK_AT = "offline_lock_at"
        private const val KEY_MANAGEMENT_PROVIDER = "management_provider"
        private const val KEY_LAST_SYNC_ERROR = "last_sync_error"
        private const val KEY_PENDING_COMMAND_ID = "pending_command_id"
        private const val KEY_PENDING_COMMAND_RESULT = "pending_command_result"
        private const val KEY_PENDING_COMMAND_MESSAGE = "pending_command_message"
        private const val KEY_PENDING_COMMAND_POLICY_VERSION = "pending_command_policy_version"
        /**
         * Equals 259,200,000 ms and is used for the bootstrap record and for the default
         * validUntil of a successful sync.
         */
        private const val DEFAULT_POLICY_TTL_MS = 72 * 60 * 60 * 1000L // 3 days
    }
}
