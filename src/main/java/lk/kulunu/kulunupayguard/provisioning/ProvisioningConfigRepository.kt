package lk.kulunu.kulunupayguard.provisioning

import android.content.Context
import java.util.UUID
import lk.kulunu.kulunupayguard.BuildConfig

/**
 * Holds the backend address, provisioning code, enrollment credentials and policy key in private
 * SharedPreferences.
 */
class ProvisioningConfigRepository(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val isEnrolled: Boolean get() = enrollmentId != null && deviceToken != null
    val isManagementReleased: Boolean get() = prefs.getBoolean(KEY_MANAGEMENT_RELEASED, false)
    val enrollmentId: String? get() = prefs.getString(KEY_ENROLLMENT_ID, null)
    val deviceToken: String? get() = prefs.getString(KEY_DEVICE_TOKEN, null)
    val backendBaseUrl: String? get() = prefs.getString(KEY_BACKEND_BASE_URL, null)
    val provisioningCode: String? get() = prefs.getString(KEY_PROVISIONING_CODE, null)
    val uploadedFcmToken: String? get() = prefs.getString(KEY_UPLOADED_FCM_TOKEN, null)

    /** Created on first use and kept, so the backend can tell this installation apart. */
    fun getOrCreateDeviceInstanceId(): String {
        prefs.getString(KEY_DEVICE_INSTANCE_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_INSTANCE_ID, id).commit()
        return id
    }

    fun getPolicyPublicKeyPem(): String? = prefs.getString(KEY_POLICY_PUBLIC_KEY_PEM, null)

    fun savePolicyPublicKeyPem(pem: String) {
        prefs.edit().putString(KEY_POLICY_PUBLIC_KEY_PEM, pem).commit()
    }

    fun saveEnrollmentCredentials(enrollmentId: String, deviceToken: String) {
        prefs.edit()
            .putString(KEY_ENROLLMENT_ID, enrollmentId)
            .putString(KEY_DEVICE_TOKEN, deviceToken)
            .commit()
    }

    /** Saved by the launcher's manual activation. */
    fun saveActivation(backendBaseUrl: String, provisioningCode: String) {
        prefs.edit()
            .putString(KEY_BACKEND_BASE_URL, backendBaseUrl)
            .putString(KEY_PROVISIONING_CODE, provisioningCode)
            .commit()
    }

    fun saveUploadedFcmToken(token: String) {
        prefs.edit().putString(KEY_UPLOADED_FCM_TOKEN, token).apply()
    }

    fun markManagementReleased() {
        prefs.edit().putBoolean(KEY_MANAGEMENT_RELEASED, true).commit()
    }

    /** Seeds each value from BuildConfig only when it is not blank and nothing is stored yet. */
    fun bootstrapDefaults() {
        val editor = prefs.edit()
        mapOf(
            KEY_BACKEND_BASE_URL to BuildConfig.BACKEND_BASE_URL,
            KEY_PROVISIONING_CODE to BuildConfig.BACKEND_PROVISIONING_CODE,
            KEY_POLICY_PUBLIC_KEY_PEM to BuildConfig.POLICY_SIGNING_PUBLIC_KEY_PEM,
        ).forEach { (key, value) ->
            if (value.isNotBlank() && !prefs.contains(key)) editor.putString(key, value)
        }
        editor.apply()
    }

    private companion object {
        const val PREFS_NAME = "kulunupayguard_provisioning"
        const val KEY_BACKEND_BASE_URL = "backend_base_url"
        const val KEY_PROVISIONING_CODE = "provisioning_code"
        const val KEY_DEVICE_INSTANCE_ID = "device_instance_id"
        const val KEY_ENROLLMENT_ID = "enrollment_id"
        const val KEY_DEVICE_TOKEN = "device_token"
        const val KEY_POLICY_PUBLIC_KEY_PEM = "policy_public_key_pem"
        const val KEY_UPLOADED_FCM_TOKEN = "uploaded_fcm_token"
        const val KEY_MANAGEMENT_RELEASED = "management_released"
    }
}
