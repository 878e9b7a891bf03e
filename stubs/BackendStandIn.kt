/*
 * A plain stand-in for the backend server that commands devices, for tests and the start example.
 * It serves the calls BackendApiClient makes on 127.0.0.1 (HTTP, and HTTPS on demand for /downloads/),
 * keeps the devices it enrols in memory and signs their policies with a key it makes at start.
 */
package lk.kulunu.kulunupayguard.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONException
import org.json.JSONObject

/**
 * Every request goes through handle. It either serves published bytes under /downloads/ or parses
 * the JSON body and dispatches the "METHOD path" string in route, while holding the one lock that
 * also guards the test-facing setters. Device calls authenticate lazily by the X-Enrollment-Id
 * header and its bearer token, which each enrolment issues afresh, and a provisioning code works
 * for one enrolment only. Each change bumps a shared counter into the device's policy version, and
 * envelope signs the payload with the EC key, running beforeSigning and afterSigning around the
 * signature. A Failure keeps its status and error code, and other exceptions become 500.
 */
class BackendStandIn : AutoCloseable {
    companion object {
        const val API = "/api/v1/"
        const val IDENTIFICATION_PATH = "devices/identification"
        const val RECOVERY_PREFIX = "KPGR1"
        const val RECOVERY_SEPARATOR = "."
        const val RECOVERY_FIELD_SEPARATOR = "|"
        private const val POLICY_TTL_MS = 72 * 60 * 60 * 1000L
        private const val TLS_PASSWORD = "stand-in"
    }

    private class Failure(val status: Int, val code: String, message: String) : Exception(message)

    private class Command(val id: String, val name: String, val requestedAt: String) {
        var result: String? = null
        var superseded = false
    }

    private class Device(val enrollmentId: String, val deviceInstanceId: String) {
        var token = ""
        var desiredState = "ACTIVE"
        var reasonCode = "ENROLLED"
        var policyVersion = ""
        var command: Command? = null
        val commands = HashMap<String, Command>()
        var managementProvider = "lab_custom_dpc"
        var offlineLockAt: Long? = null
        var location: JSONObject? = null
        var experience: JSONObject? = null
        var companyBranding: JSONObject? = null
        var financeAccount: JSONObject? = null
        var fcmToken: String? = null
        var identificationCode: String? = null
        var identificationExpiresAt = 0L
        var identificationConfirmed = false
    }

    private val lock = Any()
    private val random = SecureRandom()
    private val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val devices = HashMap<String, Device>()
    private val provisioningCodes = HashMap<String, Boolean>()
    private val recoveryTokens = HashMap<String, String>()
    private val downloads = HashMap<String, ByteArray>()
    private var versions = 0L

    val publicKeyPem = "-----BEGIN PUBLIC KEY-----\n" +
        Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(keyPair.public.encoded) +
        "\n-----END PUBLIC KEY-----\n"

    val commandAcks = CopyOnWriteArrayList<JSONObject>()
    val heartbeats = CopyOnWriteArrayList<JSONObject>()
    val fcmTokens = CopyOnWriteArrayList<JSONObject>()
    val locationConsents = CopyOnWriteArrayList<JSONObject>()
    val locationReports = CopyOnWriteArrayList<JSONObject>()
    val recoveryReceipts = CopyOnWriteArrayList<JSONObject>()

    /** Edits a policy payload before it is signed (still validly signed), e.g. another enrollment_id. */
    @Volatile var beforeSigning: ((JSONObject) -> Unit)? = null
    /** Edits a policy payload after it is signed, so its signature no longer matches. */
    @Volatile var afterSigning: ((JSONObject) -> Unit)? = null

    private val executor = Executors.newCachedThreadPool { Thread(it, "backend-stand-in").apply { isDaemon = true } }
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also { serve(it) }

    /** Trusts the stand-in's self-signed certificate (SAN ip:127.0.0.1); the test hands it to HttpsURLConnection. */
    val sslContext: SSLContext by lazy { makeSslContext() }
    private val https = lazy {
        HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also {
            it.httpsConfigurator = HttpsConfigurator(sslContext)
            serve(it)
        }
    }

    val baseUrl get() = "http://127.0.0.1:${http.address.port}/api/v1"
    val httpsBaseUrl get() = "https://127.0.0.1:${https.value.address.port}/api/v1"

    fun createProvisioningCode(): String = synchronized(lock) {
        hex(5).uppercase().also { provisioningCodes[it] = false }
    }

    /** Sets the desired state and issues the command that carries it; returns the command id. */
    fun setDesiredState(enrollmentId: String, state: String, reason: String = "OPERATOR"): String = change(enrollmentId) {
        require(state in setOf("ACTIVE", "GRACE", "RESTRICTED", "RELEASED", "DEPROVISION_WIPE")) { "Unknown state $state" }
        desiredState = state
        reasonCode = reason
        command?.takeIf { it.result == null }?.superseded = true
        val name = when (state) { "RESTRICTED" -> "LOCK"; "RELEASED" -> "RELEASE"; "DEPROVISION_WIPE" -> "WIPE"; else -> "UNLOCK" }
        Command("cmd_" + hex(8), name, iso(now())).also { command = it; commands[it.id] = it }.id
    }

    fun setManagementProvider(enrollmentId: String, provider: String) = change(enrollmentId) { managementProvider = provider }
    fun setLocation(enrollmentId: String, value: JSONObject?) = change(enrollmentId) { location = value }
    fun setExperience(enrollmentId: String, value: JSONObject?) = change(enrollmentId) { experience = value }
    fun setCompanyBranding(enrollmentId: String, value: JSONObject?) = change(enrollmentId) { companyBranding = value }
    fun setOfflineLockAt(enrollmentId: String, atMillis: Long?) = change(enrollmentId) { offlineLockAt = atMillis }

    /** Not part of the policy, so the policy version stays. */
    fun setFinanceAccount(enrollmentId: String, account: JSONObject?) = synchronized(lock) {
        device(enrollmentId).financeAccount = account
    }

    /** Signs a recovery token for the request code a phone shows (32 lowercase hex). */
    fun issueRecoveryToken(enrollmentId: String, challenge: String, hours: Long = 24, issuedAtMillis: Long = now()): String = synchronized(lock) {
        require(challenge.matches(Regex("[0-9a-f]{32}"))) { "Invalid request code" }
        val issued = issuedAtMillis / 1000
        val payload = listOf("KPG-RECOVERY-1", enrollmentId, challenge, issued, issued + hours * 3600, hex(16))
            .joinToString(RECOVERY_FIELD_SEPARATOR).toByteArray()
        val token = listOf(RECOVERY_PREFIX, b64(payload), b64(sign(payload))).joinToString(RECOVERY_SEPARATOR)
        recoveryTokens[token] = enrollmentId
        token
    }

    /** Starts an identification request; returns the six digits the phone should show. */
    fun startIdentification(enrollmentId: String, seconds: Int = 120): String = synchronized(lock) {
        val device = device(enrollmentId)
        "%06d".format(random.nextInt(1_000_000)).also {
            device.identificationCode = it
            device.identificationExpiresAt = now() + seconds * 1000L
            device.identificationConfirmed = false
        }
    }

    /** Staff confirm the digits they compared; true when they match an open request. */
    fun confirmIdentification(enrollmentId: String, code: String): Boolean = synchronized(lock) {
        val device = device(enrollmentId)
        (device.identificationCode == code && now() < device.identificationExpiresAt).also {
            if (it) device.identificationConfirmed = true
        }
    }

    /** Serves [bytes] at /downloads/[name] over HTTP and HTTPS. */
    fun publish(name: String, bytes: ByteArray) = synchronized(lock) { downloads[name] = bytes }

    override fun close() {
        http.stop(0)
        if (https.isInitialized()) https.value.stop(0)
        executor.shutdownNow()
    }

    private fun <T> change(enrollmentId: String, block: Device.() -> T): T = synchronized(lock) {
        val device = device(enrollmentId)
        device.block().also { device.policyVersion = nextVersion() }
    }

    private fun device(enrollmentId: String) = devices[enrollmentId] ?: throw IllegalArgumentException("Unknown enrollment $enrollmentId")

    private fun nextVersion() = (++versions).toString()

    private fun now() = System.currentTimeMillis()

    private fun iso(millis: Long) = Instant.ofEpochMilli(millis).toString()

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun sign(bytes: ByteArray) = Signature.getInstance("SHA256withECDSA").run {
        initSign(keyPair.private)
        update(bytes)
        sign()
    }

    private fun serve(server: HttpServer) {
        server.executor = executor
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            if (path.startsWith("/downloads/") && exchange.requestMethod == "GET") {
                val bytes = synchronized(lock) { downloads[path.removePrefix("/downloads/")] }
                    ?: throw Failure(404, "NOT_FOUND", "No such file")
                return send(exchange, 200, bytes, "application/octet-stream")
            }
            if (!path.startsWith(API)) throw Failure(404, "NOT_FOUND", "No such path")
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = try {
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } catch (_: JSONException) {
                throw Failure(400, "INVALID_REQUEST", "Body is not JSON")
            }
            val reply = synchronized(lock) { route(exchange, "${exchange.requestMethod} ${path.removePrefix(API)}", body) }
            send(exchange, 200, reply.toString().toByteArray(), "application/json")
        } catch (failure: Failure) {
            sendError(exchange, failure.status, failure.code, failure.message)
        } catch (error: Exception) {
            sendError(exchange, 500, "INTERNAL_ERROR", error.toString())
        }
    }

    private fun route(exchange: HttpExchange, call: String, body: JSONObject): JSONObject {
        val device by lazy { authenticate(exchange) }
        val ok = JSONObject().put("status", "OK")
        return when (call) {
            "POST devices/enroll" -> enroll(exchange.requestHeaders.getFirst("X-Provisioning-Code"), body)
            "GET devices/policy" -> {
                val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
                if (query["enrollment_id"] != device.enrollmentId) throw Failure(403, "ENROLLMENT_MISMATCH", "Policy requested for another enrollment")
                envelope(payload(device))
            }
            "POST devices/fcm-token" -> {
                device.fcmToken = body.optString("device_fcm_token").ifBlank { throw Failure(400, "INVALID_REQUEST", "device_fcm_token is required") }
                fcmTokens.add(record(device, body))
                ok
            }
            "POST devices/command-ack" -> acknowledge(device, body)
            "POST devices/heartbeat" -> ok.also { heartbeats.add(record(device, body)) }
            "POST devices/location/consent" -> ok.also { locationConsents.add(record(device, body)) }
            "POST devices/location" -> ok.also { locationReports.add(record(device, body)) }
            "GET devices/finance" -> JSONObject().put("account", device.financeAccount ?: JSONObject.NULL)
            "POST devices/offline-recovery/ack" -> {
                val token = body.optString("token")
                if (recoveryTokens[token] != device.enrollmentId) throw Failure(400, "RECOVERY_TOKEN_INVALID", "Recovery token was not issued for this device")
                if (recoveryReceipts.none { it.optString("token") == token }) recoveryReceipts.add(record(device, body))
                ok
            }
            "GET $IDENTIFICATION_PATH", "POST $IDENTIFICATION_PATH" -> identification(device)
            else -> throw Failure(404, "NOT_FOUND", "No such call: $call")
        }
    }

    private fun authenticate(exchange: HttpExchange): Device {
        val device = exchange.requestHeaders.getFirst("X-Enrollment-Id")?.let(devices::get)
        if (device == null || exchange.requestHeaders.getFirst("Authorization") != "Bearer ${device.token}") {
            throw Failure(401, "DEVICE_AUTH_INVALID", "Device credentials are not valid")
        }
        return device
    }

    private fun enroll(code: String?, body: JSONObject): JSONObject {
        val instanceId = body.optString("device_instance_id").ifBlank { throw Failure(400, "INVALID_REQUEST", "device_instance_id is required") }
        when (code?.let(provisioningCodes::get)) {
            null -> throw Failure(401, "PROVISIONING_TOKEN_INVALID", "Provisioning code is not valid")
            true -> throw Failure(409, "PROVISIONING_TOKEN_USED", "Provisioning code was already used")
            false -> Unit
        }
        val requested = body.optString("enrollment_id").takeIf { it.isNotBlank() }?.let(devices::get)
        if (requested != null && requested.deviceInstanceId != instanceId) {
            throw Failure(409, "ENROLLMENT_ALREADY_BOUND", "Enrollment is bound to another device")
        }
        val bound = devices.values.firstOrNull { it.deviceInstanceId == instanceId }
        if (bound != null && bound !== requested) throw Failure(409, "DEVICE_IDENTITY_MISMATCH", "Device is bound to another enrollment")
        provisioningCodes[code!!] = true
        val device = requested ?: Device("enr_" + hex(8), instanceId).also {
            it.policyVersion = nextVersion()
            devices[it.enrollmentId] = it
        }
        device.token = b64(ByteArray(32).also(random::nextBytes))
        body.optString("device_fcm_token").takeIf { it.isNotBlank() }?.let { device.fcmToken = it }
        return JSONObject()
            .put("enrollment_id", device.enrollmentId)
            .put("device_token", device.token)
            .put("policy_signing_public_key_pem", publicKeyPem)
            .put("policy", envelope(payload(device)))
    }

    private fun acknowledge(device: Device, body: JSONObject): JSONObject {
        val command = device.commands[body.optString("command_id")] ?: throw Failure(404, "COMMAND_NOT_FOUND", "Unknown command")
        if (command.superseded) throw Failure(409, "STALE_COMMAND_ACK", "A newer command replaced this one")
        if (command.result != null) throw Failure(409, "COMMAND_ALREADY_RESOLVED", "Command was already acknowledged")
        val result = body.optString("result")
        if (result != "APPLIED" && result != "FAILED") throw Failure(400, "INVALID_REQUEST", "result must be APPLIED or FAILED")
        command.result = result
        device.command = null
        commandAcks.add(record(device, body))
        return JSONObject().put("command_id", command.id).put("status", result)
    }

    private fun identification(device: Device): JSONObject {
        val reply = JSONObject().put("enrollment_id", device.enrollmentId)
        val remaining = device.identificationExpiresAt - now()
        return when {
            device.identificationConfirmed -> reply.put("status", "CONFIRMED")
            device.identificationCode != null && remaining > 0 -> reply.put("status", "READY_TO_COMPARE")
                .put("comparison_code", device.identificationCode)
                .put("remaining_seconds", (remaining + 999) / 1000)
            else -> reply.put("status", "NO_REQUEST")
        }
    }

    private fun record(device: Device, body: JSONObject) = JSONObject(body.toString()).put("enrollment_id", device.enrollmentId)

    private fun payload(device: Device): JSONObject {
        val now = now()
        return JSONObject()
            .put("enrollment_id", device.enrollmentId)
            .put("desired_state", device.desiredState)
            .put("reason_code", device.reasonCode)
            .put("issued_at", iso(now))
            .put("valid_until", iso(now + POLICY_TTL_MS))
            .put("grace_until", iso(now + 2 * POLICY_TTL_MS))
            .put("policy_version", device.policyVersion)
            .putOpt("command", device.command?.let { JSONObject().put("command_id", it.id).put("command", it.name).put("requested_at", it.requestedAt) })
            .putOpt("offline_lock_at", device.offlineLockAt?.let(::iso))
            .put("management_provider", device.managementProvider)
            .putOpt("location", device.location)
            .putOpt("experience", device.experience)
            .putOpt("company_branding", device.companyBranding)
    }

    private fun envelope(payload: JSONObject): JSONObject {
        beforeSigning?.invoke(payload)
        val signature = sign(payload.toString().toByteArray())
        afterSigning?.invoke(payload)
        return JSONObject()
            .put("algorithm", "SHA256withECDSA")
            .put("payload_b64", b64(payload.toString().toByteArray()))
            .put("signature", b64(signature))
    }

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun sendError(exchange: HttpExchange, status: Int, code: String, message: String?) {
        val body = JSONObject().put("error", code).put("details", JSONObject().put("message", message))
        runCatching { send(exchange, status, body.toString().toByteArray(), "application/json") }
    }

    // The JDK's keytool makes a self-signed EC certificate for 127.0.0.1; the context serves and trusts it.
    private fun makeSslContext(): SSLContext {
        val file = File(Files.createTempDirectory("backend-stand-in").toFile(), "tls.p12")
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "stand-in",
            "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", file.path,
            "-storepass", TLS_PASSWORD, "-keypass", TLS_PASSWORD,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        check(process.waitFor() == 0) { "keytool failed: $output" }
        val keyStore = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, TLS_PASSWORD.toCharArray()) } }
        file.parentFile.deleteRecursively()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, TLS_PASSWORD.toCharArray()) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
    }
}
