/*
 * Builds a simple scrolling screen in code: a version header, a description, a status line and a
 * button that asks for confirmation before starting an install. While the screen is visible, a
 * main-thread coroutine redraws once a second from the updater's availability, pending flag and
 * status text. The install runs `checkAndInstall` in the same scope and shares the `busy` flag and
 * `displayMessage` with that redraw. `onStart` and `onStop` start and stop the redraw loop, while
 * `onDestroy` cancels the whole scope, including any running install.
 */
package lk.kulunu.kulunupayguard.update

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import lk.kulunu.kulunupayguard.BuildConfig
import lk.kulunu.kulunupayguard.R

/** Shows the update state and lets the user check for and install a Guard update. */
class UpdateActivity : Activity() {
    /**
     * SupervisorJob keeps one failed child from cancelling the other coroutines, and
     * Dispatchers.Main lets `render` touch views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var updater: ManagedAppUpdater
    private lateinit var status: TextView
    private lateinit var button: Button
    /**
     * Set from the start of `install` until its coroutine finishes; it blocks a second install and
     * disables the button.
     */
    private var busy = false
    /**
     * Outcome of the last install started here, shown in preference to the updater's status;
     * cleared when a new install begins.
     */
    private var displayMessage: String? = null
    private var refresh: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.update_guard)
        updater = ManagedAppUpdater(this)
        // Converts 24 dp to pixels, for example 48 px at density 2.0.
        val pad = (24 * resources.displayMetrics.density).toInt()
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad)
            addView(TextView(context).apply {
                text = getString(R.string.update_version, BuildConfig.VERSION_NAME); textSize = 20f
            })
            addView(TextView(context).apply {
                setText(R.string.update_description); setPadding(0, pad, 0, pad)
            })
            // `status` and `button` are assigned during `onCreate`, before any `render` call from
            // `onStart` can read them.
            status = TextView(context); addView(status)
            button = Button(context).apply {
                setText(R.string.update_check); addView(this)
            }
        }
        setContentView(ScrollView(this).apply { addView(content) })
        button.setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(R.string.update_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.update_guard) { _, _ -> install() }
                .show()
        }
    }

    override fun onStart() {
        super.onStart()
        // A fresh loop starts each time the screen becomes visible; `onStop` cancels the previous
        // one, so only one runs at a time.
        refresh = scope.launch {
            while (true) {
                render(); delay(1_000)
            }
        }
    }

    /**
     * Only the redraw loop stops while hidden; an install coroutine keeps running until
     * `onDestroy` cancels the scope.
     */
    override fun onStop() { refresh?.cancel(); super.onStop() }
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    private fun render() {
        val serverMessage = updater.status()
        val available = updater.available()
        // The button is enabled only when the updater is available, no install started here is
        // running, and nothing is pending.
        button.isEnabled = available && !busy && !updater.pending()
        // Case order matters: `busy` wins, then unavailability, then a pending install, which
        // shows the updater's status and ignores `displayMessage`.
        status.text = when {
            busy -> getString(R.string.update_checking)
            !available -> getString(R.string.update_unavailable)
            updater.pending() -> serverMessage
            else -> displayMessage ?: serverMessage ?: getString(R.string.update_ready)
        }
    }

    private fun install() {
        if (busy) return
        // Redraws at once so the checking state appears without waiting for the next one-second
        // tick.
        busy = true; displayMessage = null; render()
        scope.launch {
            try {
                val message = updater.checkAndInstall()
                // While an install is pending, `render` shows the updater's status instead, so the
                // returned message is kept only when nothing is pending.
                if (!updater.pending()) displayMessage = message
            } catch (error: CancellationException) {
                // Rethrown so cancellation from `onDestroy` is not shown as an update failure.
                throw error
            } catch (error: Exception) {
                displayMessage = error.message ?: getString(R.string.update_failed)
            } finally {
                // Runs on success, failure and cancellation alike, so `busy` is always cleared.
                busy = false; render()
            }
        }
    }
}
