/*
 * Shows the enrolled device's finance account. The screen's views are built in code, then the
 * account is fetched from the backend in a main-thread coroutine and a content column is filled
 * with totals, the installment schedule and receipts. load() runs once from onCreate and again on
 * each Refresh tap; the loading flag and the disabled button stop fetches from overlapping. render
 * reads every field with throwing getters, so a missing key fails the whole load. onDestroy
 * cancels the scope so a pending fetch never updates a destroyed screen.
 */
package lk.kulunu.kulunupayguard.ui

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import lk.kulunu.kulunupayguard.R
import lk.kulunu.kulunupayguard.backend.BackendApiClient
import lk.kulunu.kulunupayguard.provisioning.ProvisioningConfigRepository
import org.json.JSONObject

class FinanceAccountActivity : Activity() {
    /**
     * SupervisorJob keeps the scope usable after one launch fails, so later refreshes can still
     * launch; Dispatchers.Main lets the coroutine update views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var status: TextView
    private lateinit var refresh: Button
    private lateinit var content: LinearLayout
    /**
     * Set only after the enrollment check passes and cleared in the coroutine's finally block, so
     * it is true only while a fetch is in flight.
     */
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = text("", 14f)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        refresh = Button(this).apply {
            setText(R.string.finance_refresh)
            setOnClickListener { load() }
        }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(32))
            setBackgroundColor(Color.rgb(246, 247, 242))
            addView(text(getString(R.string.finance_title), 27f, true))
            addView(status)
            addView(refresh)
            addView(content)
            addView(Button(this@FinanceAccountActivity).apply {
                setText(R.string.finance_back)
                setOnClickListener { finish() }
            })
        }
        setContentView(ScrollView(this).apply {
            addView(body)
            // Pads the scroll view by the system bar insets so content is not drawn under the
            // status or navigation bars; the insets are returned unchanged.
            setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        })
        load()
    }

    private fun load() {
        // A tap during a fetch is ignored and leaves the current views untouched.
        if (loading) return
        val repository = ProvisioningConfigRepository(this)
        // Cleared before the enrollment check so an unenrolled device never shows rows from an
        // earlier load.
        content.removeAllViews()
        if (!repository.isEnrolled) {
            status.setText(R.string.finance_activation_required)
            return
        }
        loading = true
        refresh.isEnabled = false
        status.setText(R.string.finance_loading)
        scope.launch {
            try {
                val account = BackendApiClient(repository)
                    .fetchFinanceAccount()
                    .optJSONObject("account")
                if (account == null) status.setText(R.string.finance_no_account)
                else render(account)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                status.setText(R.string.finance_unavailable)
            } finally {
                // Runs on success, failure and cancellation, so the button is always re-enabled
                // once the coroutine ends.
                loading = false
                refresh.isEnabled = true
            }
        }
    }

    private fun render(account: JSONObject) {
        status.text = getString(R.string.finance_as_of, account.getString("as_of_date"))
        content.addView(text(account.getString("reference"), 18f, true))
        // Any status other than SETTLED or OVERDUE, including an unknown one, is shown as current.
        content.addView(text(getString(when (account.getString("account_status")) {
            "SETTLED" -> R.string.finance_status_settled
            "OVERDUE" -> R.string.finance_status_overdue
            else -> R.string.finance_status_current
        }), 16f))
        content.addView(text(getString(
            R.string.finance_outstanding,
            money(account.getLong("outstanding_minor")),
        ), 22f, true))
        content.addView(text(getString(
            R.string.finance_total_received,
            money(account.getLong("total_paid_minor")),
        ), 16f))
        content.addView(text(getString(
            R.string.finance_total_price,
            money(account.getLong("total_price_minor")),
        ), 16f))
        // The overdue row appears only for a positive amount; zero or negative amounts add
        // nothing.
        if (account.getLong("overdue_minor") > 0) {
            content.addView(text(getString(
                R.string.finance_overdue_amount,
                money(account.getLong("overdue_minor")),
            ), 16f))
        }
        content.addView(text(getString(R.string.finance_contact_shop), 14f))

        content.addView(text(getString(R.string.finance_schedule), 20f, true))
        val installments = account.getJSONArray("installments")
        for (index in 0 until installments.length()) {
            val item = installments.getJSONObject(index)
            // Unrecognised installment statuses fall back to upcoming.
            val statusText = getString(when (item.getString("status")) {
                "PAID" -> R.string.finance_status_paid
                "PARTIAL" -> R.string.finance_status_partial
                "OVERDUE" -> R.string.finance_status_overdue
                else -> R.string.finance_status_upcoming
            })
            content.addView(text(
                getString(
                    R.string.finance_installment_row,
                    item.getInt("sequence"),
                    item.getString("due_date"),
                    money(item.getLong("amount_minor")),
                    money(item.getLong("outstanding_minor")),
                    statusText,
                ),
                15f,
            ))
        }
        content.addView(text(getString(R.string.finance_receipts), 20f, true))
        val receipts = account.getJSONArray("receipts")
        // For an empty array only this placeholder is added, because the range -1 downTo 0 below
        // is empty.
        if (receipts.length() == 0) {
            content.addView(text(getString(R.string.finance_no_receipts), 15f))
        }
        // Receipts are listed in reverse order of the array.
        for (index in receipts.length() - 1 downTo 0) {
            val receipt = receipts.getJSONObject(index)
            // The last argument is the reversed label for reversed receipts and an empty string
            // otherwise.
            content.addView(text(getString(
                R.string.finance_receipt_row,
                receipt.getString("reference"),
                receipt.getString("received_on"),
                money(receipt.getLong("amount_minor")),
                if (receipt.getBoolean("reversed")) getString(R.string.finance_reversed) else "",
            ), 15f))
        }
    }

    private fun money(minor: Long): String {
        val format = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("en-LK"))
        format.currency = Currency.getInstance("LKR")
        // Minor units are scaled by two decimal places, so 123456 becomes 1234.56 before it is
        // formatted as LKR with en-LK conventions.
        return format.format(BigDecimal.valueOf(minor, 2))
    }

    private fun text(value: String, size: Float, bold: Boolean = false) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(Color.rgb(20, 46, 39))
        if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        setPadding(0, dp(10), 0, dp(10))
    }

    /**
     * Truncates toward zero; at density 2.625, dp(24) gives 63 pixels.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        // Cancelling before super.onDestroy stops any running load before the activity is torn
        // down.
        scope.cancel()
        super.onDestroy()
    }
}
