/*
 * Shows the device's model, enrollment ID and identity QR code, a collapsible diagnostics panel,
 * and a short-lived six-digit comparison code fetched from the backend on request. onCreate builds
 * every view in code; the check button calls fetchCode, which runs a coroutine on the main thread
 * and, on a READY_TO_COMPARE reply, sets deadline and starts tick. tick re-posts itself each
 * second until the deadline passes, then calls clearCode. The fields deadline, foreground and job
 * are shared by these paths. onStop cancels the request and clears any shown code, and onDestroy
 * cancels the scope.
 */
package lk.kulunu.kulunupayguard.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import lk.kulunu.kulunupayguard.BuildConfig
import lk.kulunu.kulunupayguard.R
import lk.kulunu.kulunupayguard.backend.BackendApiClient
import lk.kulunu.kulunupayguard.backend.BackendApiException
import lk.kulunu.kulunupayguard.management.ManagementHealthStore
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository

class MyDeviceActivity : Activity() {
  /**
   * SupervisorJob keeps one failed fetch from cancelling the scope, and Dispatchers.Main lets the
   * coroutine body update views directly.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  private val timer = Handler(Looper.getMainLooper())
  private lateinit var code: TextView
  private lateinit var expiry: TextView
  private lateinit var status: TextView
  private lateinit var checkButton: Button
  private lateinit var batteryStatus: TextView
  private var job: Job? = null
  /**
   * Expiry time on the elapsedRealtime clock in milliseconds; 0 means no code is shown, and tick
   * stops on it.
   */
  private var deadline = 0L
  /**
   * True between onStart and onStop; tick and fetchCode's response handling do nothing while it is
   * false.
   */
  private var foreground = false
  private val tick = object : Runnable {
    override fun run() {
      if (!foreground || deadline == 0L) return
      // Adding 999 before dividing rounds the remaining time up: 1500 ms left gives 2, 1 ms gives
      // 1, and 0 or less gives 0.
      val seconds = ((deadline - SystemClock.elapsedRealtime() + 999) / 1_000).coerceAtLeast(0)
      expiry.text = resources.getQuantityString(R.plurals.my_device_expires, seconds.toInt(), seconds)
      // At zero the code is wiped and the expired message shown; otherwise the next update is
      // queued one second later.
      if (seconds == 0L) clearCode().also { status.setText(R.string.my_device_expired) } else timer.postDelayed(this, 1_000)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // FLAG_SECURE blocks screenshots and screen recording of this screen, including the comparison
    // code.
    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    val repository = ProvisioningConfigRepository(this)
    val content = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(24), dp(24), dp(24), dp(24))
      setBackgroundColor(Color.rgb(246, 248, 252))
    }
    val scrollView = ScrollView(this).apply {
      addView(content)
      // The system bar insets become the scroll view's padding so content is not drawn under the
      // status or navigation bars.
      setOnApplyWindowInsetsListener { view, insets ->
        val systemBars = insets.getInsets(WindowInsets.Type.systemBars())
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
        insets
      }
    }
    setContentView(scrollView)
    content.addText(this, getString(R.string.my_device_title), 28f)
    content.addText(this, getString(R.string.my_device_model, Build.MODEL, Build.VERSION.RELEASE))
    val enrollmentId = repository.enrollmentId
    content.addText(this, getString(R.string.my_device_enrollment, enrollmentId ?: getString(R.string.not_available)))
      .apply { id = R.id.deviceEnrollmentId; setTextIsSelectable(true) }
    val diagnostics = LinearLayout(this).apply { id = R.id.deviceDiagnostics; orientation = LinearLayout.VERTICAL; visibility = View.GONE }
    // The toggle flips the diagnostics panel between VISIBLE and GONE and swaps its own label to
    // match.
    Button(this).apply { id = R.id.deviceDiagnosticsToggle; text = getString(R.string.my_device_diagnostics); minHeight = dp(48); setOnClickListener { val show = diagnostics.visibility != View.VISIBLE; diagnostics.visibility = if (show) View.VISIBLE else View.GONE; text = getString(if (show) R.string.my_device_hide_diagnostics else R.string.my_device_diagnostics) } }.also(content::addView)
    content.addView(diagnostics)
    // "release" and "labDiagnostic" get their own labels; any other build type is labelled as
    // debug.
    val buildType = getString(if (BuildConfig.BUILD_TYPE == "release") R.string.my_device_build_release else if (BuildConfig.BUILD_TYPE == "labDiagnostic") R.string.my_device_build_lab else R.string.my_device_build_debug)
    content.addText(this, getString(R.string.my_device_app_version, BuildConfig.VERSION_NAME.removeSuffix("-lab-diagnostic")), 14f, parent = diagnostics).id = R.id.deviceAppVersion
    content.addText(this, getString(R.string.my_device_build_type, buildType), 14f, parent = diagnostics).id = R.id.deviceBuildType
    content.addText(this, getString(R.string.management_health_title), 21f, diagnostics)
    val health = ManagementHealthStore(this)
    // Each pair maps a ManagementHealthStore event key to its label; a stored time of 0 is shown
    // as unknown.
    listOf("boot" to R.string.management_health_boot, "service" to R.string.management_health_start, "connection_success" to R.string.management_health_success, "push" to R.string.management_health_push, "policy_work" to R.string.management_health_policy_work).forEach { (event, label) ->
      val time = health.time(event)
      val text = if (time == 0L) getString(R.string.management_health_unknown) else DateFormat.getDateTimeInstance().format(Date(time))
      content.addText(this, getString(R.string.management_health_event, getString(label), text), 14f, diagnostics)
    }
    content.addText(this, getString(R.string.management_health_help), 14f, diagnostics)
    // Left empty here and filled in onResume, so the exemption state updates after returning from
    // the settings screen.
    batteryStatus = content.addText(this, "", 14f, diagnostics)
    content.addText(this, getString(R.string.management_battery_help), 14f, diagnostics)
    // If no activity handles the battery settings intent, a toast is shown in place of a crash.
    Button(this).apply { text = getString(R.string.management_battery_settings); minHeight = dp(48); setOnClickListener { try { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } catch (e: android.content.ActivityNotFoundException) { Toast.makeText(this@MyDeviceActivity, R.string.management_battery_settings_unavailable, Toast.LENGTH_LONG).show() } } }.also(diagnostics::addView)
    Button(this).apply { text = getString(R.string.management_health_settings); minHeight = dp(48); setOnClickListener { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))) } }.also(diagnostics::addView)
    // The QR code is drawn only when the device is enrolled and has an enrollment ID.
    if (repository.isEnrolled && enrollmentId != null) {
      // Any exception from encoding or bitmap creation falls back to a "QR unavailable" line.
      try {
        val matrix = QRCodeWriter().encode(DeviceIdentityQr.payload(enrollmentId), BarcodeFormat.QR_CODE, 512, 512, mapOf(EncodeHintType.MARGIN to 4))
        // Flattens the bit matrix row by row: index i maps to x = i % width, y = i / width, so
        // with width 512 index 513 is (1, 1).
        val pixels = IntArray(matrix.width * matrix.height) { index -> if (matrix[index % matrix.width, index / matrix.width]) Color.BLACK else Color.WHITE }
        ImageView(this).apply { setImageBitmap(Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)); adjustViewBounds = true; contentDescription = getString(R.string.my_device_qr_description); setBackgroundColor(Color.WHITE) }.also { content.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(260))) }
        content.addText(this, getString(R.string.my_device_qr_hint), 14f)
      } catch (e: Exception) { content.addText(this, getString(R.string.my_device_qr_unavailable)) }
    } else {
      content.addText(this, getString(R.string.my_device_activation_required))
    }
    content.addText(this, getString(R.string.my_device_compare_hint))
    // isSaveEnabled = false keeps the code text from being restored from saved instance state.
    code = content.addText(this, "", 44f).apply { typeface = Typeface.MONOSPACE; gravity = Gravity.CENTER; isSaveEnabled = false }
    expiry = content.addText(this, "", 14f)
    status = content.addText(this, "")
    // Enabled only when enrolled and management has not been released; fetchCode's finally block
    // re-checks the release state.
    checkButton = Button(this).apply { text = getString(R.string.my_device_show_code); minHeight = dp(48); isEnabled = repository.isEnrolled && !repository.isManagementReleased; setOnClickListener { fetchCode(repository) } }
    content.addView(checkButton)
    content.addView(Button(this).apply {
      text = getString(R.string.my_device_notices)
      minHeight = dp(48)
      setOnClickListener {
        val notices = assets.open("zxing-notices.txt").bufferedReader().use { it.readText() }
        AlertDialog.Builder(this@MyDeviceActivity)
          .setTitle(R.string.my_device_notices)
          .setView(ScrollView(this@MyDeviceActivity).apply { addView(TextView(this@MyDeviceActivity).apply { text = notices; setPadding(dp(16), dp(16), dp(16), dp(16)) }) })
          .setPositiveButton(android.R.string.ok, null)
          .show()
      }
    })
    content.addView(Button(this).apply { text = getString(R.string.my_device_back); minHeight = dp(48); setOnClickListener { finish() } })
  }

  /**
   * Creates a styled TextView, appends it to parent (the receiver unless another layout is given)
   * and returns it so callers can set an ID or keep a reference.
   */
  private fun LinearLayout.addText(
    activity: MyDeviceActivity,
    value: String,
    size: Float = 17f,
    parent: LinearLayout = this
  ): TextView =
    TextView(activity).apply {
      text = value
      textSize = size
      setTextColor(Color.rgb(26, 40, 62))
      setPadding(0, activity.dp(8), 0, activity.dp(8))
      parent.addView(this)
    }

  private fun fetchCode(config: ProvisioningConfigRepository) {
    // A tap while a request is still running is ignored.
    if (job?.isActive == true) return
    clearCode()
    checkButton.isEnabled = false
    status.setText(R.string.my_device_checking)
    // Taken before the network call, so the time the request takes counts against the server's
    // remaining window.
    val readStart = SystemClock.elapsedRealtime()
    job = scope.launch {
      try {
        val response = BackendApiClient(config).displayIdentification()
        // A reply that arrives after the screen left the foreground is not shown.
        if (foreground) {
          // A reply for a different enrollment ID throws IllegalStateException, which the catch
          // below shows as a failed check.
          check(response.optString("enrollment_id") == config.enrollmentId) { "Check failed." }
          when (response.optString("status")) {
            "READY_TO_COMPARE" -> {
              val value = response.optString("comparison_code")
              val remaining = response.optInt("remaining_seconds", 0)
              // Needs exactly six ASCII digits and a positive remaining time; a missing
              // remaining_seconds defaults to 0 and fails here.
              require(Regex("[0-9]{6}").matches(value) && remaining > 0) { "Failed requirement." }
              code.text = value
              // Counted from the request start and capped at two minutes.
              deadline = readStart + minOf(remaining, 120) * 1_000L - 999
              window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
              status.setText(R.string.my_device_compare_now)
              // Running tick at once shows the first count and schedules the following ones.
              tick.run()
            }
            "NO_REQUEST" -> status.setText(R.string.my_device_no_request)
            "CONFIRMED" -> status.setText(R.string.my_device_confirmed)
            else -> status.setText(R.string.my_device_check_failed)
          }
        }
      } catch (error: CancellationException) {
        // Cancellation is rethrown so a cancelled request ends quietly without showing an error.
        throw error
      } catch (error: Exception) {
        clearCode()
        status.setText(
          if ((error as? BackendApiException)?.statusCode == 404) {
            R.string.my_device_backend_update
          } else {
            R.string.my_device_check_failed
          }
        )
      } finally {
        // Runs on success, failure and cancellation alike, so the button is never left disabled
        // unless management was released.
        checkButton.isEnabled = !config.isManagementReleased
      }
    }
  }

  /**
   * Stops the countdown, wipes the code and lets the screen sleep again; the isInitialized check
   * lets it run before onCreate has built the views.
   */
  fun clearCode() {
    timer.removeCallbacks(tick)
    deadline = 0L
    // code and expiry are assigned one after the other in onCreate, so checking code covers both.
    if (::code.isInitialized) {
      code.text = ""
      expiry.text = ""
    }
    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  /**
   * Converts dp to pixels, dropping any fraction: 24 dp at density 2.75 gives 66 px.
   */
  private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

  override fun onResume() {
    super.onResume()
    // Re-reads the battery optimization exemption each time the screen resumes.
    if (::batteryStatus.isInitialized) {
      val exempt = getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)
      batteryStatus.setText(if (exempt) R.string.management_battery_exempt else R.string.management_battery_optimized)
    }
  }

  override fun onStart() {
    super.onStart()
    foreground = true
  }

  override fun onStop() {
    // Clearing foreground first makes any tick still queued return without posting again.
    foreground = false
    job?.cancel()
    clearCode()
    super.onStop()
  }

  override fun onDestroy() {
    // Removes any pending tick, and cancelling the scope stops every coroutine it launched.
    timer.removeCallbacksAndMessages(null)
    scope.cancel()
    super.onDestroy()
  }
}
