/*
 * Drives Android Device Owner policy for this app through DevicePolicyManager, passing the admin
 * component from KulunuDeviceAdminReceiver to every call. The policy-changing methods check
 * isDeviceOwner and wrap their platform calls in runCatching, so failures come back as false
 * instead of being thrown. applyBaselineRestrictions is the shared step. showRestrictedScreen runs
 * it with UI restrictions before launching RestrictedActivity in lock task mode, and
 * releaseManagement undoes the same ten restrictions through MANAGED_RESTRICTIONS. Policy state
 * comes from PolicyRepository and recovery data from RecoveryStore, each created anew per call.
 */
package lk.kulunu.kulunupayguard.policy

import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.UserManager
import android.provider.Settings
import android.telecom.TelecomManager
import android.util.Log

import java.time.Instant

import lk.kulunu.kulunupayguard.R
import lk.kulunu.kulunupayguard.admin.KulunuDeviceAdminReceiver
import lk.kulunu.kulunupayguard.location.LocationTracking
import lk.kulunu.kulunupayguard.recovery.RecoveryStore
import lk.kulunu.kulunupayguard.ui.RestrictedActivity

import org.json.JSONObject

/**
 * Applies and clears the Device Owner management restrictions of this app.
 */
class DeviceOwnerController(private val context: Context) {
    /**
     * May be null, and every use goes through ?., so without a manager those calls do nothing
     * while the caller still sees success.
     */
    private val devicePolicyManager =
        context.getSystemService(DevicePolicyManager::class.java)
    private val admin = KulunuDeviceAdminReceiver.componentName(context)

    /**
     * Comparing with true makes a null manager count as not Device Owner.
     */
    fun isDeviceOwner(): Boolean =
        devicePolicyManager?.isDeviceOwnerApp(context.packageName) == true

    /**
     * Only LOCK_TASK_MODE_LOCKED counts, so the pinned mode and a missing ActivityManager both
     * give false.
     */
    fun isLockTaskActive(): Boolean =
        context.getSystemService(ActivityManager::class.java)
            ?.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_LOCKED

    /**
     * True once configureLockTaskPackages has put this package on the allow-list; a null manager
     * gives false.
     */
    fun isLockTaskPermitted(): Boolean =
        devicePolicyManager?.isLockTaskPermitted(context.packageName) == true

    /**
     * Reports whether the management Home activity is enabled.
     */
    fun isManagedHomeEnabled(): Boolean =
        context.packageManager.getComponentEnabledSetting(managedHome()) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED

    /**
     * Opens a Home screen of another package, only in unrestricted policy
     * states and outside lock task mode.
     */
    fun openNormalHome(): Boolean {
        // Any PolicyState outside UNRESTRICTED_STATES, or a locked lock task, makes this return
        // false before any intent is built.
        if (PolicyRepository(context).state !in UNRESTRICTED_STATES || isLockTaskActive()) {
            return false
        }
        return runCatching {
            val homeIntent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            )
            // This package is filtered out, so the managed Home is never a candidate.
            val candidates = context.packageManager.queryIntentActivities(
                homeIntent,
                PackageManager.MATCH_DEFAULT_ONLY
            ).map { ComponentName(it.activityInfo.packageName, it.activityInfo.name) }
                .filter { it.packageName != context.packageName }
            // With no Home app from another package there is nothing to start, so false is
            // returned.
            if (candidates.isEmpty()) return@runCatching false
            // If the system default is this app's Home or a chooser, it is not among the
            // candidates and is ignored.
            val defaultHome = context.packageManager.resolveActivity(
                homeIntent,
                PackageManager.MATCH_DEFAULT_ONLY
            )?.activityInfo?.let { ComponentName(it.packageName, it.name) }
            when {
                // Candidates {A, B} with default A open A. A lone candidate is targeted directly.
                // With two or more candidates and no usable default, the intent stays implicit and
                // the system resolves it.
                defaultHome in candidates -> homeIntent.component = defaultHome
                candidates.size == 1 -> homeIntent.component = candidates.single()
            }
            context.startActivity(homeIntent)
            true
        }.onFailure {
            Log.e(TAG, "Could not open the device Home screen", it)
        }.getOrDefault(false)
    }
    /**
     * Returns the device-management state of this app, with the active
     * recovery token if there is one.
     */
    fun managementReport(): JSONObject {
        // protocol_version is fixed at 2. The recovery object appears only while RecoveryStore is
        // active, and expires_at is converted from epoch milliseconds to ISO-8601, e.g. 0 becomes
        // "1970-01-01T00:00:00Z".
        return JSONObject()
            .put("protocol_version", 2)
            .put("is_device_owner", isDeviceOwner())
            .put("lock_task_permitted", isLockTaskPermitted())
            .put("lock_task_active", isLockTaskActive())
            .put("policy_state", PolicyRepository(context).state.name)
            .apply {
                val recovery = RecoveryStore(context)
                if (recovery.isActive()) {
                    put(
                        "recovery",
                        JSONObject()
                            .put("token_id", recovery.tokenId())
                            .put("expires_at", Instant.ofEpochMilli(recovery.expiresAt()).toString())
                    )
                }
            }
    }


    /**
     * Returns false at the first step that fails: not Device Owner, keyguard locked, baseline not
     * applied, or launch throwing. A failed launch is swallowed without logging.
     */
    fun showRestrictedScreen(): Boolean {
        if (!isDeviceOwner()) return false
        val keyguardManager = context.getSystemService(KeyguardManager::class.java)
        // A null KeyguardManager is treated as unlocked.
        if (keyguardManager?.isDeviceLocked == true) {
            return false
        }

        // Must come before the launch, because setLockTaskEnabled needs this package on the lock
        // task allow-list, which this call sets. Without it, startActivity throws and false is
        // returned.
        if (!applyBaselineRestrictions(restrictUi = true)) return false

        return runCatching {
            val options = ActivityOptions.makeBasic().setLockTaskEnabled(true)
            val intent = Intent(context, RestrictedActivity::class.java).apply {
                // CLEAR_TOP brings an existing RestrictedActivity forward instead of stacking
                // another.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            context.startActivity(intent, options.toBundle())
            true
        }.getOrDefault(false)
    }

    /**
     * Applies the baseline restrictions. With [restrictUi] false, account
     * changes, the management Home and lock task packages are released instead.
     */
    fun applyBaselineRestrictions(restrictUi: Boolean = true): Boolean {
        if (!isDeviceOwner()) return false
        return runCatching {
            addUserRestriction(UserManager.DISALLOW_FACTORY_RESET)
            addUserRestriction(UserManager.DISALLOW_SAFE_BOOT)
            addUserRestriction(UserManager.DISALLOW_ADD_USER)
            // DISALLOW_MODIFY_ACCOUNTS is the only user restriction that follows restrictUi. It is
            // cleared explicitly when false, so an earlier restricted call does not leave it set.
            if (restrictUi) {
                addUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS)
            } else {
                devicePolicyManager?.clearUserRestriction(
                    admin,
                    UserManager.DISALLOW_MODIFY_ACCOUNTS
                )
            }
            addUserRestriction(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA)
            addUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES)
            addUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
            addUserRestriction(UserManager.DISALLOW_UNINSTALL_APPS)
            addUserRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER)
            addUserRestriction(UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS)

            // Uninstall blocking, organization name and lock screen notice are set in both modes.
            devicePolicyManager?.setUninstallBlocked(admin, context.packageName, true)
            devicePolicyManager?.setOrganizationName(
                admin,
                context.getString(R.string.management_organization_name)
            )
            devicePolicyManager?.setDeviceOwnerLockScreenInfo(
                admin,
                context.getString(R.string.management_notice)
            )
            // With restrictUi false, the HOME preference and lock task allow-list are undone
            // exactly as in releaseManagement.
            if (restrictUi) {
                configureHomeIntent()
                configureLockTaskPackages()
            } else {
                restoreHomeIntent()
                devicePolicyManager?.setLockTaskPackages(admin, emptyArray())
            }
            true
        }.onFailure {
            Log.e(TAG, "Failed to apply baseline Device Owner restrictions", it)
        }.getOrDefault(false)
    }

    /**
     * Stops location tracking first, whatever the ownership. Without Device Owner there is nothing
     * to clear, so true is returned. Otherwise it clears the restrictions, uninstall block, owner
     * texts, HOME preference and allow-list.
     */
    fun releaseManagement(): Boolean {
        LocationTracking(context).stop()
        if (!isDeviceOwner()) return true
        return runCatching {
            MANAGED_RESTRICTIONS.forEach { restriction ->
                devicePolicyManager?.clearUserRestriction(admin, restriction)
            }
            devicePolicyManager?.setUninstallBlocked(admin, context.packageName, false)
            // Passing null clears the texts set by applyBaselineRestrictions.
            devicePolicyManager?.setDeviceOwnerLockScreenInfo(admin, null)
            devicePolicyManager?.setOrganizationName(admin, null)
            restoreHomeIntent()
            devicePolicyManager?.setLockTaskPackages(admin, emptyArray())
            true
        }.onFailure {
            Log.e(TAG, "Failed to clear Device Owner restrictions for RELEASED policy", it)
        }.getOrDefault(false)
    }

    /**
     * Starts a factory reset of the device when this app is Device Owner.
     */
    fun wipeForDeprovision(): Boolean {
        if (!isDeviceOwner()) {
            Log.w(TAG, "Ignoring wipe request because the app is not Device Owner")
            return false
        }
        return runCatching {
            // wipeDevice is used from API 34 up and wipeData below. Flags 0 request no extra wipe
            // options, and true only means the request was issued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                devicePolicyManager?.wipeDevice(0)
            } else {
                @Suppress("DEPRECATION")
                devicePolicyManager?.wipeData(0)
            }
            true
        }.onFailure {
            Log.e(TAG, "Failed to start device wipe for deprovision", it)
        }.getOrDefault(false)
    }

    @Suppress("DEPRECATION")
    private fun addUserRestriction(restriction: String) {
        // A null manager makes this a no-op; exceptions reach the caller's runCatching.
        devicePolicyManager?.addUserRestriction(admin, restriction)
    }

    /**
     * The filter matches MAIN with HOME and DEFAULT, so a persistent preferred activity sends Home
     * presses to the managed Home without a chooser.
     */
    private fun configureHomeIntent() {
        val filter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        // The management Home is enabled before it becomes the persistent HOME handler.
        if (!isManagedHomeEnabled()) {
            context.packageManager.setComponentEnabledSetting(
                managedHome(),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
        }
        devicePolicyManager?.addPersistentPreferredActivity(
            admin,
            filter,
            managedHome()
        )
    }

    /**
     * Package p gives p.ui.ManagedHome.
     */
    private fun managedHome(): ComponentName =
        ComponentName(context.packageName, "${context.packageName}.ui.ManagedHome")

    private fun restoreHomeIntent() {
        devicePolicyManager?.clearPackagePersistentPreferredActivities(
            admin,
            context.packageName
        )
        // Any state other than DISABLED, including the manifest DEFAULT, is forced to DISABLED so
        // the managed Home stops resolving as a Home.
        val state = context.packageManager.getComponentEnabledSetting(managedHome())
        if (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            context.packageManager.setComponentEnabledSetting(
                managedHome(),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        }
    }

    /**
     * Allows this app, the default dialer and the network settings apps
     * in lock task mode.
     */
    private fun configureLockTaskPackages() {
        // A set drops duplicates, e.g. when the dialer and a settings screen share a package.
        val packages = mutableSetOf(context.packageName)
        context.getSystemService(TelecomManager::class.java)
            ?.defaultDialerPackage
            ?.let(packages::add)
        packages += resolveNetworkSettingsPackages()
        devicePolicyManager?.setLockTaskPackages(admin, packages.toTypedArray())
    }

    /**
     * Each of the three intents contributes its default handler and every matching activity's
     * package, so the whole set is allowed in lock task.
     */
    private fun resolveNetworkSettingsPackages(): Set<String> {
        val intents = listOf(
            Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY),
            Intent(Settings.ACTION_WIFI_SETTINGS),
            Intent(Settings.ACTION_WIRELESS_SETTINGS)
        )
        val packages = mutableSetOf<String>()
        intents.forEach { intent ->
            context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                ?.activityInfo
                ?.packageName
                ?.let(packages::add)
            packages += context.packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            ).mapNotNull { it.activityInfo?.packageName }
        }
        return packages
    }

    companion object {
        private const val TAG = "DeviceOwnerController"
        /**
         * Any other PolicyState makes openNormalHome return false.
         */
        private val UNRESTRICTED_STATES = setOf(
            PolicyState.ACTIVE,
            PolicyState.GRACE,
            PolicyState.RELEASED
        )
        /**
         * Must hold every restriction applyBaselineRestrictions adds; one missing here stays set
         * after releaseManagement.
         */
        private val MANAGED_RESTRICTIONS = listOf(
            UserManager.DISALLOW_FACTORY_RESET,
            UserManager.DISALLOW_SAFE_BOOT,
            UserManager.DISALLOW_ADD_USER,
            UserManager.DISALLOW_MODIFY_ACCOUNTS,
            UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA,
            UserManager.DISALLOW_DEBUGGING_FEATURES,
            UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
            UserManager.DISALLOW_UNINSTALL_APPS,
            UserManager.DISALLOW_USB_FILE_TRANSFER,
            UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS
        )
    }

}
