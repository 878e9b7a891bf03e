/*
 * Keeps a foreground service running while the device is eligible for management, syncing policy
 * at start, every 15 minutes, and soon after the default network becomes validated. The poll loop
 * and the network callback both go through requestSync, which rechecks eligibility, skips if a
 * sync is running or the last attempt was under 30 seconds ago, and logs each step to
 * ManagementHealthStore. Every coroutine runs on the main dispatcher in one scope, so the job
 * fields and lastAttempt are changed from one thread. onDestroy cancels that scope and unregisters
 * the callback.
 */
package lk.kulunu.kulunupayguard.management

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import lk.kulunu.kulunupayguard.backend.DeviceSyncService
import lk.kulunu.kulunupayguard.backend.SyncOutcome
import lk.kulunu.kulunupayguard.ui.CustomerAppAccess

/**
 * Foreground service that periodically syncs the device policy and retries
 * soon after a validated network becomes available.
 */
class ManagementConnectionService : Service() {
    /**
     * SupervisorJob keeps a failing sync child from cancelling the poll loop or a pending
     * reconnect.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var sync: Job? = null
    private var reconnect: Job? = null
    private var foreground = false
    private var callbackRegistered = false
    /**
     * Starting 30 seconds in the past lets the first attempt pass the gate even just after boot:
     * at now=5000, 5000 - (-30000) = 35000 ≥ 30000.
     */
    private var lastAttempt = -MIN_RECONNECT_MS
    private val connectivity by lazy { getSystemService(ConnectivityManager::class.java) }
    private val health by lazy { ManagementHealthStore(this) }
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                // The callback may arrive off the main thread; launching into scope moves the
                // reconnect swap onto the main dispatcher.
                scope.launch {
                    // Cancelling the pending retry collapses bursts of capability changes into one
                    // delayed sync.
                    reconnect?.cancel()
                    reconnect = scope.launch {
                        // If the last attempt was 10 seconds ago, wait is 20000 ms; if it was over
                        // 30 seconds ago, the negative result is clamped to 0.
                        val wait = (MIN_RECONNECT_MS - (SystemClock.elapsedRealtime() - lastAttempt)).coerceAtLeast(0)
                        delay(wait)
                        requestSync("network")
                    }
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // An ineligible device never enters the foreground and stops at once.
        if (!ManagementConnection.eligible(this)) {
            stopSelf(); return
        }
        try {
            val notification = CustomerAppAccess(this).connectionNotification()
            // On API 34 and above startForeground needs an explicit type, here system-exempted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
            } else {
                startForeground(NOTIFICATION, notification)
            }
            // onStartCommand reads this flag and stops the service if startForeground never
            // succeeded.
            foreground = true
            CustomerAppAccess(this).connectionStarted()
        } catch (error: RuntimeException) {
            health.record("service_error", error.javaClass.simpleName)
            stopSelf()
            return
        }
        health.record("service", "started")
        // A failed registration is only logged; the service then relies on polling alone.
        runCatching {
            connectivity.registerDefaultNetworkCallback(networkCallback)
            callbackRegistered = true
        }.onFailure { health.record("network_error", it.javaClass.simpleName) }
        // The first sync runs at once, then every 15 minutes, still subject to the 30-second gate.
        scope.launch {
            while (isActive) {
                requestSync("connection")
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!foreground || !ManagementConnection.eligible(this)) {
            stopSelf(); return START_NOT_STICKY
        }
        return START_STICKY
    }

    private fun requestSync(reason: String) {
        if (!ManagementConnection.eligible(this)) {
            stopSelf(); return
        }
        val now = SystemClock.elapsedRealtime()
        if (sync?.isActive == true || now - lastAttempt < MIN_RECONNECT_MS) return
        // Set before launching, so offline, failed and timed-out attempts all count toward the
        // gate.
        lastAttempt = now
        sync = scope.launch {
            health.record("connection_attempt", reason)
            try {
                // The 90-second limit covers both local enforcement and the network sync.
                withTimeout(90_000) {
                    val service = DeviceSyncService(applicationContext)
                    // Local policy is enforced on every attempt, even when offline.
                    service.enforceLocalPolicy()
                    val caps = connectivity.activeNetwork?.let(connectivity::getNetworkCapabilities)
                    if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true) {
                        val outcome = service.syncPolicy()
                        health.record("connection_result", outcome.name)
                        if (outcome == SyncOutcome.Success) health.record("connection_success", "connected")
                    } else health.record("connection_result", "offline")
                }
            } catch (timeout: TimeoutCancellationException) {
                // TimeoutCancellationException is a CancellationException, so this catch must come
                // first to record it as a result instead of rethrowing.
                health.record("connection_result", "timeout")
            } catch (error: CancellationException) {
                // Other cancellations, such as scope.cancel in onDestroy, are rethrown so the
                // coroutine ends normally.
                throw error
            } catch (error: Exception) {
                health.record("connection_result", error.javaClass.simpleName)
            }
        }
    }

    override fun onDestroy() {
        // Cancelling first stops the poll loop and any pending reconnect from starting a sync
        // during teardown.
        scope.cancel()
        if (callbackRegistered) runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
        stopForeground(STOP_FOREGROUND_REMOVE)
        CustomerAppAccess(this).connectionStopped()
        health.record("service_stop", "stopped")
        super.onDestroy()
    }

    companion object {
        const val NOTIFICATION = CustomerAppAccess.NOTIFICATION
        private const val MIN_RECONNECT_MS = 30_000L
        /**
         * 15 minutes, 900000 ms.
         */
        private const val POLL_INTERVAL_MS = 15 * 60_000L
    }
}
