package lk.kulunu.kulunupayguard.ui

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import lk.kulunu.kulunupayguard.BuildConfig
import lk.kulunu.kulunupayguard.R
import lk.kulunu.kulunupayguard.backend.DeviceSyncService
import lk.kulunu.kulunupayguard.backend.SyncOutcome
import lk.kulunu.kulunupayguard.location.LocationConsentActivity
import lk.kulunu.kulunupayguard.policy.DeviceOwnerController
import lk.kulunu.kulunupayguard.policy.PolicyRepository
import lk.kulunu.kulunupayguard.policy.PolicyState
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository
import lk.kulunu.kulunupayguard.update.UpdateActivity

/**
 * The start screen, also opened as the managed Home and by the support card. While the policy is
 * RESTRICTED it hands over to the restricted screen.
 */
class LauncherActivity : Activity() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var policy: PolicyRepository
    private var resumed = false
    // Held in a field: SharedPreferences keeps listeners only weakly.
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> refresh() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        findViewById<View>(android.R.id.content).setOnApplyWindowInsetsListener { view, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars())
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
        policy = PolicyRepository(this)
        val config = ProvisioningConfigRepository(this)
        findViewById<EditText>(R.id.backendBaseUrlInput).setText(config.backendBaseUrl ?: BuildConfig.BACKEND_BASE_URL)
        findViewById<Button>(R.id.activateButton).setOnClickListener { activate() }
        findViewById<Button>(R.id.syncButton).setOnClickListener { sync(it, findViewById(R.id.syncStatus), R.string.restriction_checking) }
        open(R.id.financeAccountButton, FinanceAccountActivity::class.java)
        open(R.id.myDeviceButton, MyDeviceActivity::class.java)
        open(R.id.updateGuardButton, UpdateActivity::class.java)
        open(R.id.locationTrackingButton, LocationConsentActivity::class.java)
        open(R.id.recoveryButton, RecoveryActivity::class.java)
        findViewById<Button>(R.id.customerAccessButton).setOnClickListener {
            CustomerAppAccess(this).resumeNotification()
        }
        findViewById<Button>(R.id.returnHomeButton).setOnClickListener {
            if (!DeviceOwnerController(this).openNormalHome()) {
                Toast.makeText(this, R.string.return_home_unavailable, Toast.LENGTH_LONG).show()
            }
        }
        policy.registerListener(listener)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        refresh()
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    private fun open(button: Int, screen: Class<out Activity>) =
        findViewById<Button>(button).setOnClickListener { startActivity(Intent(this, screen)) }

    private fun refresh() {
        val config = ProvisioningConfigRepository(this)
        val state = policy.state
        findViewById<TextView>(R.id.deviceOwnerStatus).setText(
            if (DeviceOwnerController(this).isDeviceOwner()) R.string.device_owner_active else R.string.device_owner_missing
        )
        findViewById<TextView>(R.id.policyStatus).text = getString(R.string.policy_status_template, state.name, lastSync())
        findViewById<TextView>(R.id.syncStatus).text = policy.getLastSyncError().orEmpty()
        findViewById<View>(R.id.manualActivationContainer).visibility =
            if (config.isEnrolled) View.GONE else View.VISIBLE
        // Only a resumed launcher hands over, so a repeated change cannot restart the lock screen.
        if (resumed && state == PolicyState.RESTRICTED) DeviceOwnerController(this).showRestrictedScreen()
    }

    private fun lastSync(): String = policy.getLastSyncAt().let {
        if (it == 0L) getString(R.string.restriction_not_checked) else DateFormat.getDateTimeInstance().format(Date(it))
    }

    private fun activate() {
        val url = findViewById<EditText>(R.id.backendBaseUrlInput).text.toString().trim()
        val code = findViewById<EditText>(R.id.activationCodeInput).text.toString().trim()
        val status = findViewById<TextView>(R.id.manualActivationStatus)
        if (url.isEmpty() || code.isEmpty()) {
            status.setText(R.string.activation_required)
            return
        }
        ProvisioningConfigRepository(this).saveActivation(url, code)
        sync(findViewById(R.id.activateButton), status, R.string.activation_pending) { outcome ->
            if (outcome == SyncOutcome.Success && ProvisioningConfigRepository(this).isEnrolled) {
                getString(R.string.activation_saved)
            } else {
                policy.getLastSyncError() ?: getString(R.string.activation_retry_hint)
            }
        }
    }

    /**
     * Runs a policy sync with [button] disabled, showing [progress] and then the outcome in
     * [status]; without [result] the refreshed status lines report it.
     */
    private fun sync(button: View, status: TextView, progress: Int, result: ((SyncOutcome) -> String)? = null) {
        button.isEnabled = false
        status.setText(progress)
        scope.launch {
            try {
                val outcome = DeviceSyncService(this@LauncherActivity).syncPolicy()
                refresh()
                if (result != null) status.text = result(outcome)
            } finally {
                button.isEnabled = true
            }
        }
    }

    override fun onDestroy() {
        policy.unregisterListener(listener)
        scope.cancel()
        super.onDestroy()
    }
}
