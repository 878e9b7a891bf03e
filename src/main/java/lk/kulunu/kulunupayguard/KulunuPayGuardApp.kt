/*
 * Runs the app's startup sequence: it refreshes customer app access, schedules recurring work,
 * then schedules or stops location tracking depending on whether it is enabled, refreshes push
 * registration and starts the management connection. WorkManager gets a default configuration.
 */
package lk.kulunu.kulunupayguard

import android.app.Application
import androidx.work.Configuration
import lk.kulunu.kulunupayguard.location.LocationTracking
import lk.kulunu.kulunupayguard.management.ManagementConnection
import lk.kulunu.kulunupayguard.messaging.FcmRegistration
import lk.kulunu.kulunupayguard.ui.CustomerAppAccess
import lk.kulunu.kulunupayguard.worker.WorkScheduler

class KulunuPayGuardApp : Application(), Configuration.Provider {
    /**
     * A fresh default configuration is built each time this property is read.
     */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        CustomerAppAccess(this).refresh()
        WorkScheduler.scheduleRecurringWork(this)

        val locationTracking = LocationTracking(this)
        if (locationTracking.enabled()) {
            locationTracking.schedule()
        } else {
            locationTracking.stop()
        }
        FcmRegistration.refresh(this)
        ManagementConnection.start(this)
    }
}
