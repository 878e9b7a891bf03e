/*
 * Checks the app's self-update path end to end. Real APKs are written with aapt and signed with
 * apksigner using keys made by the JDK keytool. They are published with a metadata file on
 * BackendStandIn, then installed or refused by the update code. The three shadows let the
 * framework's APK signature code run on the JVM host. managedPhone must run first in each test,
 * and all keys and the built APK share one temporary directory.
 */
package lk.kulunu.kulunupayguard

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.delay
import lk.kulunu.kulunupayguard.backend.DeviceSyncService
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository
import lk.kulunu.kulunupayguard.stubs.BackendStandIn
import lk.kulunu.kulunupayguard.update.ManagedAppUpdater
import lk.kulunu.kulunupayguard.update.UpdateActivity
import lk.kulunu.kulunupayguard.update.UpdateResultReceiver
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAlertDialog

/** Android reads an APK's signing block from a mapped file; the JVM host reads it from the file itself. */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowApkDataSource {
    @RealObject lateinit var real: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        fun field(name: String) = real.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(real)
        val buffer = ByteBuffer.allocate(size)
        val channel = FileInputStream(field("mFd") as FileDescriptor).channel
        // Each positional read continues where a short read stopped, at file position plus offset
        // plus bytes already read; for example, with position 0, offset 4096 and size 100, a read
        // of 60 bytes is followed by one at 4156 for the last 40. A read returning 0 or -1 fails
        // the check instead of looping.
        while (buffer.hasRemaining()) check(channel.read(buffer, field("mFilePosition") as Long + offset + buffer.position()) > 0)
        // flip sets the limit to the bytes read and the position to zero, so the digester consumes
        // the whole range.
        digester.javaClass.getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(digester, buffer.flip())
    }
}

/** Files on this host are never incremental installs. */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
class ShadowIncrementalFiles {
    companion object {
        @JvmStatic @Implementation
        fun isIncrementalFileFd(fd: FileDescriptor) = false
    }
}

/** Lets SigningInfo keep the signers Android parsed from an APK. */
@Implements(SigningInfo::class)
class ShadowRealSigningInfo

@Config(shadows = [ShadowApkDataSource::class, ShadowIncrementalFiles::class, ShadowRealSigningInfo::class])
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val standIn = BackendStandIn()
    private val app = Host.app
    private val dir = Files.createTempDirectory("update").toFile()
    private val keys = File(dir, "keys.p12").path

    @After
    fun close() {
        standIn.close()
        dir.deleteRecursively()
    }

    /**
     * Reads all merged output before waiting, so a process that writes a lot cannot stall on a
     * full pipe; a non-zero exit throws with that output as the message.
     */
    private fun exec(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        check(process.waitFor() == 0) { output }
    }

    /**
     * Adds a new EC key under alias to the shared keystore; keytool refuses an alias that already
     * exists, so each alias can be made only once per test.
     */
    private fun signer(alias: String): Signature {
        exec(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", alias, "-keyalg", "EC",
            "-groupname", "secp256r1", "-dname", "CN=$alias", "-storetype", "PKCS12", "-keystore", keys, "-storepass", "secret")
        val store = KeyStore.getInstance("PKCS12").apply { File(keys).inputStream().use { load(it, "secret".toCharArray()) } }
        return Signature(store.getCertificate(alias).encoded)
    }

    /**
     * The defaults give an APK for this package at versionCode 12, one above the installed 11,
     * signed with the "guard" key. Every call rewrites the same manifest and guard.apk, so the
     * bytes are read before the next call.
     */
    private fun apk(alias: String = "guard", pkg: String = app.packageName, version: Int = 12): ByteArray {
        val manifest = File(dir, "AndroidManifest.xml")
        manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg"
            android:versionCode="$version"><uses-sdk android:minSdkVersion="30" android:targetSdkVersion="34"/><application/></manifest>""")
        val out = File(dir, "guard.apk").path
        exec("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out)
        exec("apksigner", "sign", "--v4-signing-enabled", "false", "--ks", keys, "--ks-pass", "pass:secret", "--ks-key-alias", alias, out)
        return File(out).readBytes()
    }

    private fun publish(apk: ByteArray, checksummed: ByteArray = apk) {
        // Base64url without padding of the SHA-256 digest, which is 43 characters for its 32
        // bytes; passing other bytes as checksummed makes the metadata disagree with the served
        // APK.
        val checksum = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(checksummed))
        standIn.publish("kulunupay-guard-release.apk", apk)
        standIn.publish("kulunupay-guard-release.metadata.json", JSONObject().put("version", 1)
            .put("apk_name", "kulunupay-guard-release.apk").put("package_checksum_sha256_base64url", checksum).toString().toByteArray())
    }

    /** A device-owner phone enrolled with the stand-in over [base], installed with Guard signed by "guard". */
    private fun managedPhone(base: String = standIn.httpsBaseUrl) {
        // Applies to every HttpsURLConnection in the JVM, so connections trust the backend's
        // self-signed certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(standIn.sslContext.socketFactory)
        Host.makeDeviceOwner()
        // Gives the installed package a signer made from the "guard" key, the key apk() signs with
        // by default.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo(3, listOf(signer("guard")), null, null)
        ProvisioningConfigRepository(app).saveActivation(base, standIn.createProvisioningCode())
        Host.run { DeviceSyncService(app).syncPolicy() }
    }

    @Test
    fun updateScreenInstallsNewerGuardAndConfirmsTheInstalledVersion() {
        managedPhone()
        publish(apk())
        val activity = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        // Reaches the views by child position: status is the third child and the install button
        // the fourth, so any change to the screen's layout order breaks these lookups.
        val content = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        val status = content.getChildAt(2) as TextView
        (content.getChildAt(3) as Button).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(activity.mainLooper).idle()
        // Polls in 20 ms steps until the status leaves the checking text, with no time limit.
        Host.run { while (status.text.toString() == app.getString(R.string.update_checking)) delay(20) }
        assertEquals("Installing Guard update\u2026", status.text.toString())
        val installer = app.packageManager.packageInstaller
        val session = installer.allSessions.single().sessionId
        // Copies the last broadcast addressed to UpdateResultReceiver, so it can be re-sent below
        // with the session id and a success status.
        val sent = shadowOf(app).broadcastIntents.last { it.component?.className == UpdateResultReceiver::class.java.name }

        // Raised to 12 before the result arrives, so the installed version read after success is
        // the new one.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 12
        app.sendBroadcast(Intent(sent).putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        shadowOf(activity.mainLooper).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals("Guard update installed successfully.", status.text.toString())
        assertTrue((content.getChildAt(3) as Button).isEnabled)
    }

    @Test
    fun untrustedOrInsecureUpdatesAreRefusedAndNothingIsInstalled() {
        managedPhone()
        // Creates the "other" key now so apk(alias = "other") can sign with it; the installed
        // package keeps the "guard" signer.
        signer("other")
        val good = apk()
        // Each case pairs the published APK with the bytes checksummed in the metadata (null means
        // the APK itself) and gives the expected error. The first case serves the good APK under
        // the checksum of a version 13 build.
        val cases = listOf(
            Pair(good, apk(version = 13)) to "Update download is incomplete or has changed. Please try again.",
            Pair(apk(pkg = "lk.kulunu.other"), null) to "Update is for a different app",
            Pair(apk(alias = "other"), null) to "Update signing certificate does not match this installation",
            Pair(apk(version = 10), null) to "Published update is older than this installation",
        )
        for ((published, message) in cases) {
            publish(published.first, published.second ?: published.first)
            val error = Host.run { runCatching { ManagedAppUpdater(app).checkAndInstall() }.exceptionOrNull() }
            assertEquals(message, error?.message)
        }
        // Switches to the plain HTTP address with an empty code; because the good APK is published
        // next, the address is the only reason left to refuse.
        ProvisioningConfigRepository(app).saveActivation(standIn.baseUrl, "")
        publish(good)
        val error = Host.run { runCatching { ManagedAppUpdater(app).checkAndInstall() }.exceptionOrNull() }
        assertEquals("Updates require a secure backend address", error?.message)
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
        assertEquals(11L, app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode)
    }
}
