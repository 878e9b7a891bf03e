package lk.kulunu.kulunupayguard.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telecom.TelecomManager
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import java.text.DateFormat
import java.util.Date
import lk.kulunu.kulunupayguard.R
import lk.kulunu.kulunupayguard.experience.CompanyBrandingStore
import lk.kulunu.kulunupayguard.experience.OfflineLockStore
import lk.kulunu.kulunupayguard.policy.PolicyRepository
import lk.kulunu.kulunupayguard.policy.PolicyState
import lk.kulunu.kulunupayguard.worker.WorkScheduler

/**
 * The lock screen shown in lock task mode while the policy is RESTRICTED. It offers only the
 * apps DeviceOwnerController allows in lock task mode and finishes once the policy eases.
 */
class RestrictedActivity : Activity() {
    private lateinit var policy: PolicyRepository
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        finishIfEased()
        findViewById<TextView>(R.id.syncStatus).text = lastCheck()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LockScreenLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restricted)
        findViewById<View>(android.R.id.content).setOnApplyWindowInsetsListener { view, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars())
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
        policy = PolicyRepository(this)
        if (OfflineLockStore(this).isLocked()) {
            findViewById<TextView>(R.id.restrictedMessage).setText(R.string.restriction_offline_message)
        }
        val branding = CompanyBrandingStore(this).current()
        findViewById<TextView>(R.id.restrictedOrganization).text = branding?.organization ?: getString(R.string.app_name)
        findViewById<ImageView>(R.id.restrictedLogo).apply {
            if (branding?.logo == null) visibility = View.GONE else setImageBitmap(branding.logo)
        }
        branding?.let { findViewById<View>(R.id.restrictionRoot).setBackgroundColor(Color.parseColor(it.accent)) }

        findViewById<Button>(R.id.restrictionLanguageButton).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.restriction_choose_language)
                .setItems(LockScreenLanguage.names.toTypedArray()) { _, which ->
                    LockScreenLanguage.select(this, LockScreenLanguage.supported[which])
                    recreate()
                }
                .show()
        }
        findViewById<Button>(R.id.emergencyCallButton).setOnClickListener {
            // The Telecom intent targets the default dialer's emergency screen, a package that lock
            // task mode allows.
            launch(getSystemService(TelecomManager::class.java)?.createLaunchEmergencyDialerIntent(null), R.string.restriction_call_unavailable)
        }
        findViewById<Button>(R.id.networkButton).setOnClickListener {
            launch(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY), R.string.restriction_network_unavailable)
        }
        val status = findViewById<TextView>(R.id.syncStatus).apply { text = lastCheck() }
        findViewById<Button>(R.id.syncNowButton).setOnClickListener {
            WorkScheduler.requestImmediatePolicySync(this, "restricted_screen")
            status.text = getString(R.string.restriction_check_requested) + "\n" + lastCheck()
        }
        findViewById<Button>(R.id.recoveryButton).setOnClickListener {
            startActivity(Intent(this, RecoveryActivity::class.java))
        }
        val phone = branding?.supportPhone.orEmpty()
        findViewById<Button>(R.id.supportCallButton).apply {
            if (phone.isEmpty()) visibility = View.GONE
            else setOnClickListener { launch(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)), R.string.restriction_call_unavailable) }
        }
        // Back must not leave the lock screen, whichever way Android delivers it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) {}
        }
        policy.registerListener(listener)
    }

    override fun onResume() {
        super.onResume()
        finishIfEased()
    }

    @Deprecated("Back does nothing on the lock screen.")
    override fun onBackPressed() {
    }

    private fun finishIfEased() {
        if (policy.state != PolicyState.RESTRICTED && !isFinishing) finish()
    }

    private fun lastCheck(): String {
        val time = policy.getLastSyncAt()
        return policy.getLastSyncError()
            ?: if (time == 0L) getString(R.string.restriction_not_checked)
            else getString(R.string.restriction_last_check, DateFormat.getDateTimeInstance().format(Date(time)))
    }

    private fun launch(intent: Intent?, unavailable: Int) {
        try {
            startActivity(intent ?: throw ActivityNotFoundException())
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, unavailable, Toast.LENGTH_LONG).show()
        }
    }

    override fun onDestroy() {
        policy.unregisterListener(listener)
        super.onDestroy()
    }
}
