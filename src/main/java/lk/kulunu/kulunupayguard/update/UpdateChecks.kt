/*
 * Helpers for update downloads that build a fixed download address on an HTTPS backend, copy a
 * stream under a byte cap, compare a digest with a base64url checksum, and check the offered
 * package's identity, signers and version. Every rejection throws `IllegalArgumentException` from
 * `require` with a message meant for the user.
 */
package lk.kulunu.kulunupayguard.update

import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.security.MessageDigest
import java.util.Base64

object UpdateChecks {
    /**
     * 16 KiB is 16,384 bytes for metadata, and 128 MiB is 134,217,728 bytes for the APK.
     */
    const val MAX_METADATA_BYTES = 16L * 1024L
    const val MAX_APK_BYTES = 128L * 1024L * 1024L
    const val APK_NAME = "kulunupay-guard-release.apk"

    fun downloadUrl(backend: String, name: String): URI {
        // Only these two file names are accepted; the check runs before the backend address is
        // parsed.
        require(name in setOf(APK_NAME, "kulunupay-guard-release.metadata.json")) { "Unexpected update file" }
        val base = URI(backend)
        // A port of -1 means none was given. The rebuilt URI keeps only the host and port, so any
        // path on the backend address is replaced by `/downloads/<name>`.
        require(base.scheme == "https" && !base.host.isNullOrBlank() && base.rawUserInfo == null &&
            base.rawQuery == null && base.rawFragment == null && (base.port == -1 || base.port in 0..65535)) { "Updates require a secure backend address" }
        return URI("https", null, base.host, base.port, "/downloads/$name", null, null)
    }

    /**
     * `checkActive` runs before every read so the caller can abort by throwing; by default it does
     * nothing.
     */
    fun copyBounded(input: InputStream, output: OutputStream, limit: Long, checkActive: () -> Unit = {}) {
        var copied = 0L
        val buffer = ByteArray(32768)
        while (true) {
            checkActive()
            val read = input.read(buffer)
            if (read < 0) break
            copied += read
            // The check runs before writing, so the output never gets the chunk that crosses the
            // limit; exactly `limit` bytes is still accepted.
            require(copied <= limit) { "Update download exceeds the size limit" }
            output.write(buffer, 0, read)
        }
    }

    fun verifyChecksum(actual: ByteArray, expected: String) {
        // Exactly 43 unpadded base64url characters carry 258 bits, which decode to 32 bytes.
        require(expected.matches(Regex("[A-Za-z0-9_-]{43}"))) { "Invalid update checksum" }
        val expectedBytes = Base64.getUrlDecoder().decode(expected)
        // `MessageDigest.isEqual` takes time independent of where the bytes differ, and returns
        // false when the lengths differ.
        require(MessageDigest.isEqual(actual, expectedBytes)) { "Update download is incomplete or has changed. Please try again." }
    }

    /** Rejects a package for another app, with other signers or an older version; returns whether it is newer. */
    fun isNewerTrustedPackage(
        installedPackage: String,
        installedVersion: Long,
        installedSigners: Set<String>,
        offeredPackage: String,
        offeredVersion: Long,
        offeredSigners: Set<String>,
    ): Boolean {
        require(offeredPackage == installedPackage) { "Update is for a different app" }
        // An empty installed signer set is rejected, so two empty sets can never count as a match.
        require(installedSigners.isNotEmpty() && offeredSigners == installedSigners) {
            "Update signing certificate does not match this installation"
        }
        // The same version passes but returns false. For example, with version 12 installed,
        // offering 12 gives false, 13 gives true and 11 throws.
        require(offeredVersion >= installedVersion) { "Published update is older than this installation" }
        return offeredVersion > installedVersion
    }
}
