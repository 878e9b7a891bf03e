/*
 * Sends this device's HTTP calls to a backend and turns the JSON replies into results or
 * BackendApiException errors. The base URL, provisioning code, enrollment id and device token are
 * all read from ProvisioningConfigRepository on every call. Each public suspend method switches to
 * Dispatchers.IO, builds a JSON body or query map and hands it to request, which does the
 * connection, status check and error mapping. Only enroll authenticates with the provisioning
 * code. Every other call goes through authenticatedHeaders and fails with a non-retryable
 * exception until the repository holds both an enrollment id and a device token.
 */
package lk.kulunu.kulunupayguard.backend

import android.net.Uri
import android.os.Build
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lk.kulunu.kulunupayguard.BuildConfig
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository
import org.json.JSONObject

class BackendApiClient(
    private val provisioningConfigRepository: ProvisioningConfigRepository,
) {
    /**
     * Fails before any network work if no provisioning code is stored. The response fields are
     * read with getString and getJSONObject, so a 2xx reply missing enrollment_id, device_token or
     * policy throws JSONException rather than BackendApiException.
     */
    suspend fun enroll(
        fcmToken: String?,
        managementReport: JSONObject,
    ): EnrollmentResponse {
        return withContext(Dispatchers.IO) {
            val provisioningCode = provisioningConfigRepository.provisioningCode
                ?: throw BackendApiException("Provisioning code is not configured", retryable = false)
            val deviceInstanceId = provisioningConfigRepository.getOrCreateDeviceInstanceId()
            val requestBody = JSONObject().apply {
                // The key enrollment_id is added only when the repository already holds one;
                // otherwise it is left out of the body.
                provisioningConfigRepository.enrollmentId?.let { put("enrollment_id", it) }
                put("device_instance_id", deviceInstanceId)
                put("management_report", managementReport)
                // A null or blank token leaves the key out entirely rather than sending an empty
                // value.
                if (!fcmToken.isNullOrBlank()) {
                    put("device_fcm_token", fcmToken)
                }
                // Both Build fields are platform strings, so the fallbacks only take effect if
                // they come back null.
                put("device_model", Build.MODEL ?: "Android")
                put("android_version", Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString())
            }
            val json = request(
                relativePath = "devices/enroll",
                method = "POST",
                headers = mapOf("X-Provisioning-Code" to provisioningCode),
                body = requestBody,
            )
            // policy_signing_public_key_pem may be absent, JSON null or blank, and each of those
            // becomes null.
            EnrollmentResponse(
                enrollmentId = json.getString("enrollment_id"),
                deviceToken = json.getString("device_token"),
                policySigningPublicKeyPem = json.optNullableString("policy_signing_public_key_pem"),
                policy = json.getJSONObject("policy").toPolicyEnvelope(),
            )
        }
    }

    /**
     * The enrollment id is sent twice: as the query parameter here and as the X-Enrollment-Id
     * header from authenticatedHeaders. Both come from the same repository read.
     */
    suspend fun fetchPolicy(): PolicyEnvelope {
        return withContext(Dispatchers.IO) {
            val enrollmentId = provisioningConfigRepository.enrollmentId
                ?: throw BackendApiException("Missing enrollment id", retryable = false)
            val json = request(
                relativePath = "devices/policy",
                method = "GET",
                headers = authenticatedHeaders(),
                queryParameters = mapOf("enrollment_id" to enrollmentId),
            )
            json.toPolicyEnvelope()
        }
    }

    suspend fun uploadFcmToken(fcmToken: String): JSONObject {
        return withContext(Dispatchers.IO) {
            request(
                relativePath = "devices/fcm-token",
                method = "POST",
                headers = authenticatedHeaders(),
                body = JSONObject().put("device_fcm_token", fcmToken),
            )
        }
    }

    /**
     * The management report, message and policy version are optional and only added when present;
     * a blank message or version counts as absent.
     */
    suspend fun sendCommandAck(commandId: String, result: String, message: String?, policyVersion: String?, managementReport: JSONObject?): JSONObject {
        return withContext(Dispatchers.IO) {
            request(
                relativePath = "devices/command-ack",
                method = "POST",
                headers = authenticatedHeaders(),
                body = JSONObject().apply {
                    put("command_id", commandId)
                    put("result", result)
                    if (managementReport != null) {
                        put("management_report", managementReport)
                    }
                    if (!message.isNullOrBlank()) {
                        put("message", message)
                    }
                    if (!policyVersion.isNullOrBlank()) {
                        put("policy_version", policyVersion)
                    }
                },
            )
        }
    }

    suspend fun sendHeartbeat(policyVersion: String?, isRestricted: Boolean, managementReport: JSONObject, experienceReport: JSONObject? = null): JSONObject {
        return withContext(Dispatchers.IO) {
            request(
                relativePath = "devices/heartbeat",
                method = "POST",
                headers = authenticatedHeaders(),
                body = JSONObject().apply {
                    // The app version comes from BuildConfig at build time, while network_type is
                    // always the literal "unknown".
                    put("app_version", BuildConfig.VERSION_NAME)
                    if (!policyVersion.isNullOrBlank()) {
                        put("policy_version", policyVersion)
                    }
                    put("network_type", "unknown")
                    put("is_restricted", isRestricted)
                    put("management_report", managementReport)
                    if (experienceReport != null) put("experience_report", experienceReport)
                },
            )
        }
    }

    suspend fun sendLocationConsent(generation: String?): JSONObject {
        return withContext(Dispatchers.IO) {
            request(
                relativePath = "devices/location/consent",
                method = "POST",
                headers = authenticatedHeaders(),
                body = JSONObject().put("generation", generation).put("disclosure_version", 1),
            )
        }
    }

    suspend fun sendLocationReport(report: JSONObject): JSONObject {
        return withContext(Dispatchers.IO) {
            request(
                relativePath = "devices/location",
                method = "POST",
                headers = authenticatedHeaders(),
                body = report,
            )
        }
    }

    suspend fun fetchFinanceAccount(): JSONObject {
        return withContext(Dispatchers.IO) {
            request(
                relativePath = "devices/finance",
                method = "GET",
                headers = authenticatedHeaders(),
            )
        }
    }

    suspend fun acknowledgeRecovery(token: String): JSONObject {
        return withContext(Dispatchers.IO) {
            request(
                relativePath = "devices/offline-recovery/ack",
                method = "POST",
                headers = authenticatedHeaders(),
                body = JSONObject().put("token", token),
            )
        }
    }

    suspend fun displayIdentification(): JSONObject {
        return withContext(Dispatchers.IO) {
            request(
                relativePath = "devices/identification",
                method = "GET",
                headers = authenticatedHeaders(),
            )
        }
    }

    /**
     * Throws a non-retryable exception if either value is missing, checking the enrollment id
     * before the device token.
     */
    private fun authenticatedHeaders(): Map<String, String> {
        val enrollmentId = provisioningConfigRepository.enrollmentId
            ?: throw BackendApiException("Missing enrollment id", retryable = false)
        val deviceToken = provisioningConfigRepository.deviceToken
            ?: throw BackendApiException("Missing device token", retryable = false)
        return mapOf(
            "Authorization" to "Bearer $deviceToken",
            "X-Enrollment-Id" to enrollmentId,
        )
    }

    /**
     * Runs synchronously on the caller's thread, which is why every public method wraps it in
     * withContext(Dispatchers.IO). It returns the parsed 2xx body and throws BackendApiException
     * for a missing base URL, a non-2xx status or an IOException.
     */
    private fun request(
        method: String,
        relativePath: String,
        headers: Map<String, String> = emptyMap(),
        queryParameters: Map<String, String> = emptyMap(),
        body: JSONObject? = null,
    ): JSONObject {
        val baseUrl = provisioningConfigRepository.backendBaseUrl
            ?: throw BackendApiException("Backend base URL is not configured", retryable = false)
        val url = buildUrl(baseUrl, relativePath, queryParameters)
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // With redirects off, a 3xx reply is handled like any other non-2xx status and becomes
            // a non-retryable exception.
            instanceFollowRedirects = false
            useCaches = false
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }

        try {
            if (body != null) {
                // The use block closes the writer, which flushes the body before responseCode is
                // read.
                BufferedWriter(OutputStreamWriter(connection.outputStream, Charsets.UTF_8)).use { writer ->
                    writer.write(body.toString())
                }
            }

            // Reading responseCode sends the request if it has not gone yet and waits for the
            // status line, within the timeouts below.
            val statusCode = connection.responseCode
            // errorStream can be null for some failures, so a missing stream ends up as an empty
            // string through orEmpty.
            val responseStream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val responseText = responseStream?.let { stream ->
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
                    reader.readText()
                }
            }.orEmpty()

            if (statusCode !in 200..299) {
                throw buildApiException(statusCode, responseText)
            }

            // A blank 2xx body becomes an empty JSONObject. A non-blank body that is not valid
            // JSON throws JSONException, which the IOException catch does not convert.
            return if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
        } catch (exception: IOException) {
            // Covers connect, write and read failures, including timeouts, and marks them
            // retryable.
            throw BackendApiException("Network request failed: ${exception.message}", retryable = true, cause = exception)
        } finally {
            // Runs on success and on every exception path, so the connection is released even when
            // an error is thrown above.
            connection.disconnect()
        }
    }

    /**
     * Trims slashes at the join so exactly one separates the two parts. For example, base "x/api/"
     * with "/devices/policy" gives "x/api/devices/policy", and appendQueryParameter then
     * URL-encodes each value.
     */
    private fun buildUrl(baseUrl: String, relativePath: String, queryParameters: Map<String, String>): String {
        val builder = Uri.parse("${baseUrl.trimEnd('/')}/${relativePath.trimStart('/')}")
            .buildUpon()
        queryParameters.forEach { (name, value) ->
            builder.appendQueryParameter(name, value)
        }
        return builder.build().toString()
    }

    /**
     * The message prefers details.message, then error, then a generic text with the status. For
     * example, 409 with {"error":"e","details":{"message":"m"}} gives message "m", errorCode "e"
     * and retryable false; only 500 and above is retryable.
     */
    private fun buildApiException(statusCode: Int, responseText: String): BackendApiException {
        return try {
            val json = if (responseText.isBlank()) null else JSONObject(responseText)
            val error = json?.takeIf { it.has("error") && !it.isNull("error") }
                ?.optString("error")
                ?.takeIf { it.isNotBlank() }
            // details is used only when it is a JSONObject with a non-blank message; a string or
            // array value is ignored.
            val detail = json?.opt("details")?.let { detailValue ->
                when (detailValue) {
                    is JSONObject -> detailValue.takeIf { it.has("message") && !it.isNull("message") }
                        ?.optString("message")
                        ?.takeIf { it.isNotBlank() }
                    else -> null
                }
            }
            BackendApiException(
                message = detail ?: error ?: "Backend request failed with HTTP $statusCode",
                retryable = statusCode >= 500,
                statusCode = statusCode,
                errorCode = error,
            )
        } catch (_: Throwable) {
            BackendApiException(
                message = "Backend request failed with HTTP $statusCode",
                retryable = statusCode >= 500,
                statusCode = statusCode,
            )
        }
    }

    private fun JSONObject.toPolicyEnvelope(): PolicyEnvelope {
        return PolicyEnvelope(
            algorithm = getString("algorithm"),
            payloadBase64 = getString("payload_b64"),
            signature = getString("signature"),
        )
    }

    /**
     * isNull is true both for a missing key and for JSON null, so either one returns null. A blank
     * string also returns null.
     */
    private fun JSONObject.optNullableString(name: String): String? {
        if (isNull(name)) {
            return null
        }
        return optString(name).takeIf { it.isNotBlank() }
    }

    companion object {
        /**
         * These apply per connection: up to 15 s to connect and 20 s between reads, after which
         * the resulting IOException becomes a retryable error.
         */
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 20_000
    }
}
