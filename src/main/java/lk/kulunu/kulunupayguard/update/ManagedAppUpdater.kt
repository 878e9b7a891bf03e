/*
 * Downloads, verifies and installs a newer build of the running app while it is the device owner.
 * checkAndInstall holds a process-wide mutex, fetches a JSON metadata file and then the APK from
 * the configured backend into the cache directory, and passes the file to
 * installDownloadedPackage. That method hashes the file and compares its checksum, package name,
 * version and signer digests against the installed app. It then streams the APK into a
 * PackageInstaller session and commits it inside DeviceSyncService's commitAppUpdate callback.
 * UpdateStore records the committed session, and status and pending read it back.
 */
package lk.kulunu.kulunupayguard.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import lk.kulunu.kulunupayguard.backend.DeviceSyncService
import lk.kulunu.kulunupayguard.policy.DeviceOwnerController
import lk.kulunu.kulunupayguard.policy.PolicyRepository
import lk.kulunu.kulunupayguard.policy.PolicyState
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository
import lk.kulunu.kulunupayguard.recovery.RecoveryStore
import org.json.JSONObject

internal class ManagedAppUpdater(context: Context) {
    private val context = context.applicationContext
    private val config = ProvisioningConfigRepository(this.context)
    private val store = UpdateStore(this.context)

    /**
     * True only when the device is enrolled and not released, this app is device owner, the
     * provider is "lab_custom_dpc", the policy is ACTIVE or GRACE, no recovery is active and lock
     * task mode is off; both update paths check it before doing any work.
     */
    fun available(): Boolean {
        val policy = PolicyRepository(context)
        val owner = DeviceOwnerController(context)
        return config.isEnrolled &&
            !config.isManagementReleased &&
            owner.isDeviceOwner() &&
            policy.managementProvider == "lab_custom_dpc" &&
            policy.state in setOf(PolicyState.ACTIVE, PolicyState.GRACE) &&
            !RecoveryStore(context).isActive() &&
            !owner.isLockTaskActive()
    }

    fun status(): String? {
        store.reconcile()
        return store.message
    }

    /**
     * The store holds a session id of zero or more from store.begin until it is cleared, so any
     * non-negative id blocks a new update.
     */
    fun pending(): Boolean = store.sessionId >= 0

    /**
     * The mutex lives in the companion object, so only one check-and-install runs at a time across
     * every instance in the process.
     */
    suspend fun checkAndInstall(): String = updateMutex.withLock {
        withContext(Dispatchers.IO) {
            check(available()) { "Connect and unlock the managed phone before updating Guard." }
            store.reconcile()
            check(!pending()) { "An update is already awaiting Android installation." }
            // Removes leftover temp APKs from earlier runs; they share the prefix and suffix used
            // by createTempFile below.
            context.cacheDir.listFiles()
                .orEmpty().filter { it.name.startsWith("guard-update-") && it.extension == "apk" }
                .forEach(File::delete)
            val base = config.backendBaseUrl ?: error("Backend address is missing")
            val metadata = ByteArrayOutputStream()
            download(UpdateChecks.downloadUrl(base, "kulunupay-guard-release.metadata.json"), metadata, UpdateChecks.MAX_METADATA_BYTES)
            val json = JSONObject(metadata.toString(Charsets.UTF_8.name()))
            // Only metadata version 1 naming the expected APK is accepted; anything else throws
            // IllegalArgumentException before the large download starts.
            require(json.getInt("version") == 1 && json.getString("apk_name") == UpdateChecks.APK_NAME) {
                "Unsupported update metadata"
            }
            val checksum = json.getString("package_checksum_sha256_base64url")
            // The finally block deletes this file whether the install is accepted, rejected or
            // throws; the bytes have already been copied into the installer session by then.
            val temporary = File.createTempFile("guard-update-", ".apk", context.cacheDir)
            try {
                temporary.outputStream().use { download(UpdateChecks.downloadUrl(base, UpdateChecks.APK_NAME), it, UpdateChecks.MAX_APK_BYTES) }
                if (installDownloadedPackage(temporary, checksum)) "Installing Guard update\u2026" else "Guard is already up to date."
            } finally {
                temporary.delete()
            }
        }
    }

    /**
     * Repeats the availability and pending checks because it is internal and can be called without
     * checkAndInstall. Returns false when isNewerTrustedPackage rejects the candidate.
     */
    internal suspend fun installDownloadedPackage(file: File, expectedChecksum: String): Boolean = withContext(Dispatchers.IO) {
        check(available()) { "Connect and unlock the managed phone before updating Guard." }
        store.reconcile()
        check(!pending()) { "An update is already awaiting Android installation." }
        // An empty file or one over MAX_APK_BYTES is rejected before hashing.
        require(file.length() in 1..UpdateChecks.MAX_APK_BYTES) { "Invalid update file size" }
        val actualChecksum = MessageDigest.getInstance("SHA-256").also { digest ->
            file.inputStream().use { input ->
                val buffer = ByteArray(32 * 1024)
                while (true) {
                    // Checks for cancellation once per 32 KiB chunk, so hashing a large file can
                    // be cancelled.
                    coroutineContext.ensureActive()
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
        }.digest()
        // The checksum is verified before the package manager parses the archive, so only bytes
        // that match the metadata are parsed.
        UpdateChecks.verifyChecksum(actualChecksum, expectedChecksum)
        val manager = context.packageManager
        val installed = manager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES
        )
        val candidate = manager.getPackageArchiveInfo(
            file.path,
            PackageManager.GET_SIGNING_CERTIFICATES
        ) ?: throw IllegalArgumentException("Downloaded file is not a valid Android app")
        // Signers are compared as sets of Base64 SHA-256 digests, one per apkContentsSigners
        // certificate.
        val accepted = UpdateChecks.isNewerTrustedPackage(
            installed.packageName,
            installed.longVersionCode,
            installed.signers(),
            candidate.packageName,
            candidate.longVersionCode,
            candidate.signers()
        )
        if (!accepted) return@withContext false
        val installer = manager.packageInstaller
        val parameters = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        ).apply {
            setAppPackageName(context.packageName); setSize(file.length())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        val sessionId = installer.createSession(parameters)
        // Set only after session.commit returns; while it stays false, the finally block abandons
        // the session and clears the store.
        var handedToInstaller = false
        try {
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, file.length()).use { output ->
                    file.inputStream().use { UpdateChecks.copyBounded(it, output, UpdateChecks.MAX_APK_BYTES) { coroutineContext.ensureActive() } }
                    session.fsync(output)
                }
                coroutineContext.ensureActive()
                // The commit itself runs through the sync service, which invokes this block.
                DeviceSyncService(context).commitAppUpdate {
                    check(available()) { "The phone must remain unlocked to start installation." }
                    // A random id in the data Uri makes each result Intent distinct, so a new
                    // PendingIntent does not reuse an earlier one's extras.
                    val callbackId = UUID.randomUUID().toString()
                    val intent = Intent(context, UpdateResultReceiver::class.java)
                        .setAction("lk.kulunu.kulunupayguard.UPDATE_RESULT")
                        .setData(Uri.parse("kulunupayguard-update://result/$callbackId"))
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        // FLAG_MUTABLE is applied from Android 12 on so the installer can add its
                        // status extras to the broadcast.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                    val sender = PendingIntent.getBroadcast(context, sessionId, intent, flags)
                    // The record is written before commit, so it already exists when a result
                    // broadcast arrives.
                    store.begin(sessionId, candidate.longVersionCode, callbackId)
                    session.commit(sender.intentSender)
                    handedToInstaller = true
                }
            }
        } finally {
            if (!handedToInstaller) {
                runCatching { installer.abandonSession(sessionId) }
                // Finishes only a record that belongs to this session, which happens when begin
                // ran but commit threw, and leaves any other record untouched.
                if (store.sessionId == sessionId) {
                    store.finish("Installation did not start. Your existing app is still installed.")
                }
            }
        }
        true
    }

    /**
     * A null signingInfo gives an empty set.
     */
    private fun PackageInfo.signers(): Set<String> = signingInfo?.apkContentsSigners
        .orEmpty()
        .map { Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) }
        .toSet()

    private suspend fun download(uri: URI, output: OutputStream, limit: Long) {
        val connection = uri.toURL().openConnection() as HttpURLConnection
        try {
            // With redirects off, a 3xx response fails the HTTP_OK check instead of fetching from
            // another host.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.useCaches = false
            // Asks for the raw bytes so the Content-Length and the copied size describe the file
            // itself.
            connection.setRequestProperty("Accept-Encoding", "identity")
            // An overall 180-second deadline on top of the 15-second connect and read timeouts; it
            // is checked on each copy step.
            val deadline = SystemClock.elapsedRealtime() + 180_000
            check(connection.responseCode == HttpURLConnection.HTTP_OK) {
                "Update server returned HTTP ${connection.responseCode}. Please try again later."
            }
            // contentLengthLong is -1 when the server sends no length, which passes here; the
            // limit is also passed to copyBounded.
            require(connection.contentLengthLong <= limit) { "Update download exceeds the size limit" }
            // The caller's context is captured because the copy callback is not a suspend lambda
            // and cannot call currentCoroutineContext.
            val callerContext = currentCoroutineContext()
            connection.inputStream.use {
                UpdateChecks.copyBounded(it, output, limit) {
                    callerContext.ensureActive()
                    check(SystemClock.elapsedRealtime() < deadline) { "Update download timed out. Please try again." }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private val updateMutex = Mutex()
    }
}
