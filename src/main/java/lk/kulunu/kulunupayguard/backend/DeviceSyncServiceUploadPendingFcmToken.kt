/*
 * Sends a non-blank push token to the backend on the IO dispatcher, but only for an enrolled
 * device and only when the token differs from the last one uploaded.
 */
package lk.kulunu.kulunupayguard.backend

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DeviceSyncService.uploadPendingFcmToken(fcmToken: String?) = withContext(Dispatchers.IO) {
    val normalizedToken = fcmToken?.takeIf { it.isNotBlank() } ?: return@withContext
    if (!provisioningConfigRepository.isEnrolled) return@withContext
    // Skip the upload when the backend already has this token.
    if (normalizedToken == provisioningConfigRepository.uploadedFcmToken) return@withContext

    backendApiClient.uploadFcmToken(normalizedToken)
    // If the upload throws, the token is not saved, so a later call tries again.
    provisioningConfigRepository.saveUploadedFcmToken(normalizedToken)
}
