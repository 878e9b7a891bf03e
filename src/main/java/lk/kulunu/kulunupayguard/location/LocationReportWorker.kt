package lk.kulunu.kulunupayguard.location

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.text.DateFormat
import java.time.Instant
import java.util.Date
import lk.kulunu.kulunupayguard.backend.BackendApiClient
import lk.kulunu.kulunupayguard.backend.BackendApiException
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository
import org.json.JSONObject

/**
 * Sends the newest last known location for the consented generation. A missing permission or
 * location is written to the status line and nothing is sent.
 */
class LocationReportWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val tracking = LocationTracking(applicationContext)
        if (!tracking.enabled() || !tracking.consented) return Result.success()
        val foreground = tracking.permissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION) ||
            tracking.permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)
        if (!foreground || !tracking.permissionGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            tracking.status = "No location report sent: location permission is not granted."
            return Result.success()
        }
        val location = lastKnownLocation() ?: run {
            tracking.status = "No location report sent: no location is available yet."
            return Result.success()
        }
        val report = JSONObject()
            .put("generation", tracking.generation)
            .put("latitude", location.latitude)
            .put("longitude", location.longitude)
            .put("accuracy_m", location.accuracy.toDouble())
            .put("recorded_at", Instant.ofEpochMilli(location.time).toString())
        return try {
            BackendApiClient(ProvisioningConfigRepository(applicationContext)).sendLocationReport(report)
            tracking.status = "Last location report sent ${DateFormat.getDateTimeInstance().format(Date())}."
            Result.success()
        } catch (exception: BackendApiException) {
            tracking.status = "Location report not sent: ${exception.message}"
            if (exception.retryable) Result.retry() else Result.success()
        }
    }

    /** A provider this app may not read is skipped. */
    private fun lastKnownLocation(): Location? {
        val manager = applicationContext.getSystemService(LocationManager::class.java) ?: return null
        return manager.getProviders(true)
            .mapNotNull { provider ->
                try {
                    manager.getLastKnownLocation(provider)
                } catch (_: SecurityException) {
                    null
                }
            }
            .maxByOrNull { it.time }
    }
}
