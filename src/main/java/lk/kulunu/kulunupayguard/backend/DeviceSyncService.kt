/*
 * Handles a device's contact with its backend: enrollment, fetching and verifying signed policies,
 * command acknowledgements, heartbeats, recovery receipts and local enforcement. Every public
 * entry point runs under one mutex kept in the companion object, so calls from any instance never
 * interleave. syncPolicy and sendHeartbeat share a prefix: load stored defaults, stop early once
 * management is released, enroll if needed, upload pending recovery receipts and the FCM token,
 * then flush any stored command acknowledgement. applyPolicy stores a verified policy first, then
 * notifies the other stores, enforces it, acknowledges any command, and may wipe the device or
 * release management.
 */
package lk.kulunu.kulunupayguard.backend

import android.content.Context
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import lk.kulunu.kulunupayguard.experience.CompanyBrandingStore
import lk.kulunu.kulunupayguard.experience.DeviceExperience
import lk.kulunu.kulunupayguard.experience.OfflineLockStore
import lk.kulunu.kulunupayguard.location.LocationTracking
import lk.kulunu.kulunupayguard.policy.DeviceOwnerController
import lk.kulunu.kulunupayguard.policy.PolicyEnforcer
import lk.kulunu.kulunupayguard.policy.PolicyRepository
import lk.kulunu.kulunupayguard.policy.PolicyState
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository
import lk.kulunu.kulunupayguard.recovery.RecoveryStore
import lk.kulunu.kulunupayguard.worker.WorkScheduler

class DeviceSyncService(context: Context) {
    private val appContext = context.applicationContext
    private val policyRepository = PolicyRepository(context)
    internal val provisioningConfigRepository = ProvisioningConfigRepository(context)
    internal val backendApiClient = BackendApiClient(provisioningConfigRepository)

    companion object {
        // Lives in the companion, so every instance shares it. A kotlinx Mutex is not reentrant,
        // so code running under it must never call another locked method of this class.
        private val syncMutex = Mutex()
        private const val COMMAND_ACK_APPLIED = "APPLIED"
        private const val COMMAND_ACK_FAILED = "FAILED"
    }

    /**
     * Throws IllegalStateException through check when the stored state is RELEASED or
     * DEPROVISION_WIPE. Otherwise it activates the trimmed token, drops any stored command
     * acknowledgement so a later flush cannot send it, and schedules expiry from the store's new
     * expiry time.
     */
    suspend fun applyOfflineRecovery(token: String): Boolean = syncMutex.withLock {
        check(policyRepository.state !in setOf(PolicyState.RELEASED, PolicyState.DEPROVISION_WIPE)) {
            "Recovery is unavailable for this policy"
        }
        val store = RecoveryStore(appContext)
        store.activate(token.trim())
        policyRepository.clearPendingCommandAck()
        policyRepository.notifyRecoveryChanged()
        WorkScheduler.scheduleRecoveryExpiry(appContext, store.expiresAt())

        // App-only management has no device-owner enforcement to reapply.
        if (policyRepository.managementProvider == "app_only") return@withLock true
        val enforcer = PolicyEnforcer(appContext)

        // Returns whether enforcement took effect. On false, a failure is recorded but the
        // recovery stays active.
        val unlocked = enforcer.applyStoredPolicy()
        if (!unlocked) policyRepository.recordSyncFailure(
            "Recovery authorized; Android has not yet exited lock mode"
        )
        unlocked
    }

    /**
     * Each receipt is marked acknowledged locally only after the backend accepts it. The first
     * other failure ends the loop quietly, so that receipt and all later ones stay pending for the
     * next sync. Cancellation is rethrown so the coroutine still stops.
     */
    private suspend fun uploadRecoveryReceipts() {
        val store = RecoveryStore(appContext)
        store.pendingReceipts().forEach { receipt ->
            try {
                backendApiClient.acknowledgeRecovery(receipt)
                store.acknowledgeReceipt(receipt)
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                return
            }
        }
    }

    suspend fun enforceLocalPolicy(): Boolean = syncMutex.withLock {
        // The Android state and the enforcement are recorded whether or not enforcement succeeded.
        // The caller gets the enforcer's result unchanged.
        PolicyEnforcer(appContext).applyStoredPolicy().also {
            OfflineLockStore(appContext).recordAndroidState()
            DeviceExperience(appContext).recordEnforcement()
        }
    }

    /** Runs [commit] under the sync lock after enforcing policy expiry. */
    internal suspend fun commitAppUpdate(commit: () -> Unit) = syncMutex.withLock {
        // commit runs while the lock is held, so it must not call any locked method here.
        policyRepository.enforceExpiryIfNeeded()
        commit()
    }

    suspend fun syncPolicy(): SyncOutcome = syncMutex.withLock {
        provisioningConfigRepository.bootstrapDefaults()
        policyRepository.bootstrapIfNeeded()
        // A released device reports Success without contacting the backend.
        if (provisioningConfigRepository.isManagementReleased) return@withLock SyncOutcome.Success
        try {
            val fcmToken = policyRepository.getFcmToken()
            ensureEnrollmentIfNeeded(fcmToken)
            uploadRecoveryReceipts()
            uploadPendingFcmToken(fcmToken)
            flushPendingCommandAck()

            // A missing key throws IllegalStateException. The generic handler catches it and
            // returns PermanentFailure.
            val publicKeyPem = provisioningConfigRepository.getPolicyPublicKeyPem()
                ?: error("Policy public key is not configured")
            val envelope = backendApiClient.fetchPolicy()
            // The envelope must verify against the stored key before anything from it is applied.
            val policy = PolicySignatureVerifier.verifyAndParse(publicKeyPem, envelope)
            applyPolicy(policy)

            // Checked again because applyPolicy may have just released management. In that case no
            // heartbeat is sent.
            if (!provisioningConfigRepository.isManagementReleased) {
                sendHeartbeatWithReport()
            }
            SyncOutcome.Success
        } catch (error: BackendApiException) {
            policyRepository.recordSyncFailure(error.formatBackendError())
            // Only BackendApiException can give a RetryableFailure. Any other exception is
            // permanent.
            if (error.retryable) SyncOutcome.RetryableFailure else SyncOutcome.PermanentFailure
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            policyRepository.recordSyncFailure(error.message ?: "Policy sync failed")
            SyncOutcome.PermanentFailure
        }
    }

    suspend fun sendHeartbeat(): SyncOutcome = syncMutex.withLock {
        provisioningConfigRepository.bootstrapDefaults()
        policyRepository.bootstrapIfNeeded()
        if (provisioningConfigRepository.isManagementReleased) return@withLock SyncOutcome.Success
        try {
            val fcmToken = policyRepository.getFcmToken()
            ensureEnrollmentIfNeeded(fcmToken)
            uploadRecoveryReceipts()
            uploadPendingFcmToken(fcmToken)
            flushPendingCommandAck()

            // Checked again after the enrollment attempt. A device that is still not enrolled gets
            // a permanent failure and no heartbeat.
            if (!provisioningConfigRepository.isEnrolled) {
                policyRepository.recordSyncFailure("Device is not enrolled yet")
                SyncOutcome.PermanentFailure
            } else {
                sendHeartbeatWithReport()
                SyncOutcome.Success
            }
        } catch (error: BackendApiException) {
            policyRepository.recordSyncFailure(error.formatBackendError())
            if (error.retryable) SyncOutcome.RetryableFailure else SyncOutcome.PermanentFailure
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            policyRepository.recordSyncFailure(error.message ?: "Heartbeat failed")
            SyncOutcome.PermanentFailure
        }
    }

    /** Sends a heartbeat with any pending experience report, acknowledged once the backend took it. */
    private suspend fun sendHeartbeatWithReport() {
        val controller = DeviceOwnerController(appContext)
        val experience = DeviceExperience(appContext)
        val report = experience.pendingReport()
        backendApiClient.sendHeartbeat(
            policyVersion = policyRepository.getPolicyVersion(),
            isRestricted = controller.isLockTaskActive(),
            managementReport = controller.managementReport(),
            experienceReport = report,
        )
        // Runs only if sendHeartbeat returned without throwing. A failed send leaves the report
        // pending for the next heartbeat.
        report?.let { experience.acknowledge(it.getInt("revision"), it.getInt("sequence")) }
        experience.recordSuccessfulContact()
    }

    private suspend fun ensureEnrollmentIfNeeded(fcmToken: String?) = withContext(Dispatchers.IO) {
        // Already enrolled devices skip the backend call, so enrollment happens at most once per
        // stored credential set.
        if (provisioningConfigRepository.isEnrolled) return@withContext

        val controller = DeviceOwnerController(appContext)
        val response = backendApiClient.enroll(
            fcmToken = fcmToken,
            managementReport = controller.managementReport(),
        )

        // A key that is already stored wins over the one in the response. It is saved only after
        // the enrollment policy verifies with it.
        val policyKeyPem = provisioningConfigRepository.getPolicyPublicKeyPem()
            ?: response.policySigningPublicKeyPem
            ?: error("Backend did not provide a policy signing public key")
        val policy = PolicySignatureVerifier.verifyAndParse(policyKeyPem, response.policy)
        provisioningConfigRepository.savePolicyPublicKeyPem(policyKeyPem)
        // Credentials must be saved before applyPolicy, which compares the policy's enrollmentId
        // with the stored one and would otherwise throw.
        provisioningConfigRepository.saveEnrollmentCredentials(
            enrollmentId = response.enrollmentId,
            deviceToken = response.deviceToken,
        )
        applyPolicy(policy)
    }

    private suspend fun applyPolicy(policy: PolicyPayload) {
        // Stops a policy meant for another enrollment before anything is stored.
        if (policy.enrollmentId != provisioningConfigRepository.enrollmentId) {
            error("Policy enrollment does not match this device")
        }

        val desiredState = PolicyState.fromStorage(policy.desiredState)
        // Instant.parse needs ISO-8601 text. A bad value throws DateTimeParseException, which
        // syncPolicy turns into a PermanentFailure.
        val validUntilMillis = Instant.parse(policy.validUntil).toEpochMilli()
        val command = policy.command
        val controller = DeviceOwnerController(appContext)

        /* Location tracking failures must not block policy application. */
        runCatching { LocationTracking(appContext).acceptPolicy(policy) }

        val reasonCode = policy.reasonCode
        val policyVersion = policy.policyVersion
        val isLabCustomDpc = policy.managementProvider == "lab_custom_dpc"
        // Only lab_custom_dpc policies carry an offline lock time. Every other provider, and a
        // missing value, stores 0.
        val offlineLockAtMillis = if (isLabCustomDpc) {
            policy.offlineLockAt?.let(Instant::parse)?.toEpochMilli() ?: 0L
        } else 0L

        policyRepository.saveSuccessfulPolicySync(
            state = desiredState,
            validUntil = validUntilMillis,
            reasonCode = reasonCode,
            policyVersion = policyVersion,
            offlineLockAt = offlineLockAtMillis,
            managementProvider = policy.managementProvider,
        )
        // Handed on once the policy is stored, since they read the stored provider and state; the
        // offline lock hears of a fresh policy before enforcement below. Failures never block it.
        runCatching { OfflineLockStore(appContext).acceptVerifiedPolicy(policy) }
        runCatching { CompanyBrandingStore(appContext).acceptVerifiedPolicy(policy) }
        runCatching { DeviceExperience(appContext).acceptPolicy(policy) }

        // Wipe path. Without a command, the device wipes at once. Without device ownership, a
        // FAILED acknowledgement is sent and nothing is wiped.
        if (desiredState == PolicyState.DEPROVISION_WIPE) {
            if (command == null) {
                controller.wipeForDeprovision()
                return
            }
            if (!controller.isDeviceOwner()) {
                persistPendingCommandAck(
                    command = command,
                    result = COMMAND_ACK_FAILED,
                    message = "device_not_owner_for_wipe",
                    policyVersion = policyVersion,
                )
                flushPendingCommandAck()
                return
            }

            /* Only wipe once the applied acknowledgement has been delivered. */
            val deliveryOutcome = persistPendingCommandAck(
                command = command,
                result = COMMAND_ACK_APPLIED,
                message = "wipe_requested_locally",
                policyVersion = policyVersion,
            )
            // STALE or RESOLVED outcomes skip the wipe. A delivery error that is not terminal is
            // thrown out of this method, so no wipe happens and the APPLIED acknowledgement stays
            // stored for a later flush.
            if (deliveryOutcome != CommandAckFlushOutcome.DELIVERED) {
                return
            }

            controller.wipeForDeprovision()
            return
        }

        val isDeviceOwner = controller.isDeviceOwner()
        /* App-only policies count as applied without device-owner enforcement. */
        val isAppOnly = policy.managementProvider == "app_only"
        // app_only counts as applied. A device owner is applied only if the enforcer reports
        // success. Any other provider without device ownership is not applied, and goes on to send
        // a FAILED acknowledgement.
        val applied = if (isAppOnly) true else if (isDeviceOwner) {
            PolicyEnforcer(appContext).applyStoredPolicy()
        } else false

        // A device owner whose enforcement has not taken effect records a failure and sends no
        // acknowledgement, so the command is not answered on this pass.
        if (!applied && isDeviceOwner) {
            /* Enforcement is not in effect yet; skip the acknowledgement. */
            policyRepository.recordSyncFailure(
                "Waiting for Android to apply the policy; unlock the screen and retry sync"
            )
            return
        }

        // A restricted policy during active recovery is stored but not acknowledged, so the device
        // is not reported as locked while recovery keeps it open.
        if (desiredState == PolicyState.RESTRICTED &&
            RecoveryStore(appContext).isActive()
        ) {
            return
        }

        // Defaults to DELIVERED so that a RELEASED policy without a command can still release
        // management.
        var commandDeliveryOutcome = CommandAckFlushOutcome.DELIVERED
        if (command != null) {
            val result = if (applied) COMMAND_ACK_APPLIED else COMMAND_ACK_FAILED
            // Checked in order. For example, app_only with device ownership and state RELEASED
            // gives restrictions_released_device_owner_retained. The same case in any other state
            // gives android_lock_state_confirmed. app_only without ownership gives
            // app_policy_applied_no_device_lock.
            val message = when {
                !applied -> "device_owner_required"
                desiredState == PolicyState.RELEASED && isDeviceOwner ->
                    "restrictions_released_device_owner_retained"
                !isDeviceOwner -> "app_policy_applied_no_device_lock"
                else -> "android_lock_state_confirmed"
            }
            commandDeliveryOutcome = persistPendingCommandAck(
                command = command,
                result = result,
                message = message,
                policyVersion = policyVersion,
            )
        }

        // Release needs an applied policy and a delivered (or absent) acknowledgement. After
        // markManagementReleased, syncPolicy and sendHeartbeat return early, and managed work is
        // cancelled.
        if (desiredState == PolicyState.RELEASED &&
            applied &&
            commandDeliveryOutcome == CommandAckFlushOutcome.DELIVERED
        ) {
            provisioningConfigRepository.markManagementReleased()
            WorkScheduler.cancelManagedWork(appContext)
        }
    }

    private suspend fun persistPendingCommandAck(
        command: PolicyCommand,
        result: String,
        message: String?,
        policyVersion: String?,
    ): CommandAckFlushOutcome {
        // Stored before sending, so if the send throws, the acknowledgement survives and the next
        // sync's flush retries it.
        policyRepository.savePendingCommandAck(
            commandId = command.commandId,
            result = result,
            message = message,
            policyVersion = policyVersion,
        )
        return flushPendingCommandAck()
    }

    private suspend fun flushPendingCommandAck(): CommandAckFlushOutcome = withContext(Dispatchers.IO) {
        // With nothing pending, it reports DELIVERED, which lets callers treat no acknowledgement
        // the same as a delivered one.
        val pendingAck = policyRepository.getPendingCommandAck() ?: return@withContext CommandAckFlushOutcome.DELIVERED
        try {
            backendApiClient.sendCommandAck(
                commandId = pendingAck.commandId,
                result = pendingAck.result,
                message = pendingAck.message,
                policyVersion = pendingAck.policyVersion,
                managementReport = DeviceOwnerController(appContext).managementReport(),
            )
            policyRepository.clearPendingCommandAck()
            CommandAckFlushOutcome.DELIVERED
        } catch (error: BackendApiException) {
            // The backend rejected this acknowledgement as stale. It is discarded and STALE is
            // returned, so callers that need DELIVERED do not go on.
            if (error.statusCode == 409 && error.errorCode == "STALE_COMMAND_ACK") {
                policyRepository.clearPendingCommandAck()
                return@withContext CommandAckFlushOutcome.STALE
            }
            // These codes mean the backend will never accept this acknowledgement. It is cleared
            // and RESOLVED is returned. Any other backend error is rethrown with the
            // acknowledgement still stored, and errors of other types propagate the same way.
            val terminalResolution =
                (error.statusCode == 404 && error.errorCode == "COMMAND_NOT_FOUND") ||
                    (error.statusCode == 409 && error.errorCode == "COMMAND_ALREADY_RESOLVED") ||
                    (error.statusCode == 409 && error.errorCode in setOf(
                        "COMMAND_EVIDENCE_REQUIRED",
                        "COMMAND_STATE_MISMATCH",
                        "DEVICE_LOCK_NOT_CONFIRMED",
                        "DEVICE_UNLOCK_NOT_CONFIRMED",
                    ))
            if (!terminalResolution) throw error

            policyRepository.clearPendingCommandAck()
            CommandAckFlushOutcome.RESOLVED
        }
    }

    /**
     * Known provisioning and binding codes become staff-facing guidance. Any other code falls back
     * to the exception's message, or a generic text when that is null.
     */
    private fun BackendApiException.formatBackendError(): String {
        return when (errorCode) {
            "PROVISIONING_TOKEN_INVALID" ->
                "Provisioning token is invalid. Ask staff to generate a new QR."
            "PROVISIONING_TOKEN_EXPIRED" ->
                "Provisioning token expired. Ask staff to generate a new QR."
            "PROVISIONING_TOKEN_USED" ->
                "Provisioning token was already used. Ask staff to confirm the enrolled device."
            "PROVISIONING_SESSION_CANCELLED" ->
                "Provisioning session was cancelled. Ask staff to generate a new QR."
            "ENROLLMENT_ALREADY_BOUND" ->
                "This enrollment is already bound to another device."
            "DEVICE_IDENTITY_MISMATCH" ->
                "This app installation is already bound to another enrollment."
            else -> message ?: "Backend sync failed"
        }
    }
}
