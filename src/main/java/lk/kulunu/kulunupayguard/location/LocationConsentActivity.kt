/*
 * Shows a location-sharing disclosure with an agreement checkbox, then takes the user through
 * consent, runtime permissions and a policy sync before tracking starts. onCreate builds the
 * screen in code. render recomputes the status text, checkbox visibility and Continue button from
 * LocationTracking, the busy flag and reviewedGeneration. Each press of Continue in accept moves
 * at most one step forward; the last step launches a coroutine that syncs policy and commits only
 * if the settings the user reviewed are still current. busy keeps syncs from overlapping, and
 * onDestroy cancels the scope.
 */
package lk.kulunu.kulunupayguard.location

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import lk.kulunu.kulunupayguard.R
import lk.kulunu.kulunupayguard.backend.BackendApiClient
import lk.kulunu.kulunupayguard.backend.DeviceSyncService
import lk.kulunu.kulunupayguard.backend.SyncOutcome
import lk.kulunu.kulunupayguard.policy.DeviceOwnerController
import lk.kulunu.kulunupayguard.policy.PolicyRepository
import lk.kulunu.kulunupayguard.policy.PolicyState
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository

class LocationConsentActivity : Activity() {
    private lateinit var tracking: LocationTracking
    private lateinit var status: TextView
    private lateinit var consent: CheckBox
    private lateinit var proceed: Button
    /**
     * SupervisorJob stops one failed launch from cancelling the scope for later ones, and
     * Dispatchers.Main lets coroutine bodies update views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * This is true while a refresh or accept sync is running; both buttons check it, and render
     * shows the confirming message.
     */
    private var busy = false
    /**
     * This is the settings generation the user has been shown. When tracking.generation differs,
     * render clears the checkbox and accept refuses to continue, so the user must agree again.
     */
    private var reviewedGeneration = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tracking = LocationTracking(this)
        reviewedGeneration = tracking.generation
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32,32,32,32) }
        layout.addView(TextView(this).apply { text = getString(R.string.location_title); textSize = 24f })
        layout.addView(TextView(this).apply { text = getString(R.string.location_disclosure); textSize = 16f })
        status = TextView(this).apply { setPadding(0,24,0,16) }
        layout.addView(status)
        consent = CheckBox(this).apply { text = getString(R.string.location_agreement) }
        layout.addView(consent)
        proceed = Button(this).apply {
            text = getString(R.string.location_continue)
            setOnClickListener { accept() }
        }
        layout.addView(proceed)
        layout.addView(Button(this).apply {
            text = getString(R.string.location_refresh)
            setOnClickListener {
                // Ignores taps during any running sync, including one started by accept.
                if (busy) return@setOnClickListener
                busy = true
                render()
                scope.launch {
                    val outcome = DeviceSyncService(this@LocationConsentActivity).syncPolicy()
                    busy = false
                    // Whatever the sync produced becomes the reviewed generation, and the box is
                    // cleared so the user must agree to it again.
                    reviewedGeneration = tracking.generation
                    consent.isChecked = false
                    render()
                    // render runs first, so this failure message replaces its status text.
                    if (outcome != SyncOutcome.Success) {
                        status.text = "Could not refresh tracking settings. Try again when connected."
                    }
                }
            }
        })
        layout.addView(Button(this).apply { text = "Back"; setOnClickListener { finish() } })
        setContentView(ScrollView(this).apply { addView(layout) })
    }

    override fun onResume() {
        super.onResume()
        if (!::tracking.isInitialized) return
        // On returning from app settings with an agreement already recorded, setup finishes
        // without pressing Continue; it uses the current generation, not reviewedGeneration.
        if (tracking.enabled() && tracking.agreementRecorded && tracking.permissionsReady()) {
            tracking.completeAgreementSetup(tracking.generation)
        }
        render()
    }
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    private fun render() {
        // For example, if a refresh moved the generation while the box was ticked, the next render
        // clears it.
        if (reviewedGeneration != tracking.generation) { consent.isChecked = false; reviewedGeneration = tracking.generation }
        // Branch order matters: busy wins over everything, and agreementRecorded is checked before
        // consented.
        status.text = when {
            busy -> "Confirming tracking settings…"
            !tracking.enabled() -> getString(R.string.location_not_active)
            tracking.agreementRecorded && !tracking.permissionsReady() -> getString(R.string.location_agreement_setup)
            tracking.agreementRecorded -> "${getString(R.string.location_agreement_confirmed)}\n${tracking.status}\n${getString(R.string.location_managed_status)}"
            tracking.consented -> "${tracking.status}\n${getString(R.string.location_managed_status)}"
            else -> getString(R.string.location_consent_pending)
        }
        // The checkbox is needed only before consent is recorded.
        consent.visibility = if (tracking.enabled() && !tracking.consented) View.VISIBLE else View.GONE
        val ready = tracking.consented && tracking.permissionsReady()
        // Continue stays disabled once consent and permissions are both in place, and also while
        // the phone is not normally unlocked.
        proceed.isEnabled = !busy && tracking.enabled() && !ready && normallyUnlocked()
        proceed.text = getString(if (tracking.agreementRecorded) R.string.location_permission_setup else R.string.location_continue)
        // This is appended after the when sets the text, so it follows any branch's message.
        if (tracking.enabled() && !ready && !normallyUnlocked()) status.append("\nFinish location setup after the phone is normally unlocked.")
    }

    private fun accept() {
        // && binds tighter than ||, so this returns when busy, when tracking is disabled, or when
        // consent and permissions are both already in place.
        if (busy || !tracking.enabled() || tracking.consented && tracking.permissionsReady()) return
        if (!normallyUnlocked()) return
        if (!tracking.consented && !consent.isChecked) { status.text = "Read the disclosure and select the agreement before continuing."; return }
        // This stops a ticked box from counting as agreement to settings that changed after it was
        // ticked.
        if (reviewedGeneration != tracking.generation) { status.text = "Read the disclosure and select the agreement before continuing."; return }
        // Each permission step prompts and returns, so the user presses Continue again to reach
        // the next step.
        if (!tracking.permissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 73); return
        }
        if (!tracking.permissionGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            // Background location is not requested in a dialog; the user is sent to the app
            // details screen to choose it.
            AlertDialog.Builder(this).setTitle("Allow background location").setMessage("To share location while Guard is closed, open Permissions → Location and choose Allow all the time. Return here and press Continue. You may keep approximate location.")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Open app settings") { _, _ ->
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
                }.show(); return
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip this
        // step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !tracking.permissionGranted(Manifest.permission.POST_NOTIFICATIONS)) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 74); return
        }
        // If every individual check passed but permissionsReady is still false, the user is sent
        // to app settings with a notification hint.
        if (!tracking.permissionsReady()) {
            status.text = "Enable Guard's device location notification in app settings before starting tracking."
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))); return
        }
        // Both values are captured at the press, so the coroutine checks against what was reviewed
        // then and branches on the state before the sync.
        val expectedGeneration = reviewedGeneration
        val completingExistingAgreement = tracking.agreementRecorded
        busy = true; render()
        scope.launch {
            try {
                val outcome = DeviceSyncService(this@LocationConsentActivity).syncPolicy()
                if (outcome != SyncOutcome.Success) throw IllegalStateException("Connect to confirm tracking settings.")
                // The settings the user reviewed must still be the current ones after syncing.
                if (!tracking.enabled() || tracking.generation != expectedGeneration) throw IllegalStateException("Tracking settings changed. Review them again.")
                // If the agreement existed at the press, it must still exist after the sync.
                if (completingExistingAgreement) {
                    if (!tracking.agreementRecorded) throw IllegalStateException("Agreement authorization changed.")
                    tracking.completeAgreementSetup(expectedGeneration)
                } else if (tracking.consented) {
                    tracking.schedule(); tracking.requestNow()
                } else {
                    // The backend send comes before recordConsent, so a failed send throws and
                    // nothing is recorded locally.
                    BackendApiClient(ProvisioningConfigRepository(this@LocationConsentActivity)).sendLocationConsent(expectedGeneration)
                    tracking.recordConsent(expectedGeneration)
                }
                tracking.status = "Location sharing enabled. Waiting for the first report."
                busy = false; render()
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                busy = false; render(); status.text = "Tracking was not activated. Refresh settings and try again when connected."
            }
        }
    }

    /**
     * Only policy states ACTIVE and GRACE with lock task mode off count as normally unlocked;
     * anything else disables Continue.
     */
    private fun normallyUnlocked(): Boolean = PolicyRepository(this).state in setOf(PolicyState.ACTIVE, PolicyState.GRACE) && !DeviceOwnerController(this).isLockTaskActive()
}
