/*
 * Opens FinanceAccountActivity against accounts set on BackendStandIn and reads back the visible
 * text. The view helpers walk the tree depth first and pick out non-button text or a button by its
 * label. awaitUi waits through Host.run until the screen's background loads show the wanted text.
 * One test checks how amounts, installments and receipts are formatted; the other checks the
 * activation, no-account and unavailable states.
 */
package lk.kulunu.kulunupayguard

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import kotlinx.coroutines.delay
import lk.kulunu.kulunupayguard.stubs.BackendStandIn
import lk.kulunu.kulunupayguard.ui.FinanceAccountActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Every view under this one, in drawing order. */
fun View.views(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).views() } } ?: emptyList())

inline fun <reified T : View> View.all(): List<T> = views().filterIsInstance<T>()

/**
 * Buttons are TextView subclasses, so they are filtered out to leave only labels and values.
 */
fun View.texts(): List<String> = all<TextView>().filter { it !is Button }.map { it.text.toString() }

fun View.button(label: String): Button = all<Button>().single { it.text == label }

/** Pumps the main looper until [done] holds, as the screen's coroutines finish. */
fun awaitUi(done: () -> Boolean) = Host.run { while (!done()) delay(10) }

@RunWith(RobolectricTestRunner::class)
class FinanceAccountTest {
    private val standIn = BackendStandIn()

    @After
    fun close() = standIn.close()

    private fun text(id: Int) = Host.app.getString(id)

    @Test
    fun showsTheBackendAccount() {
        val id = Host.enroll(standIn)
        // Each receipt is 500000 minor units, which shows as LKR 5,000.00.
        val receipt = { ref: String, on: String, reversed: Boolean ->
            JSONObject().put("reference", ref).put("received_on", on).put("amount_minor", 500000).put("reversed", reversed)
        }
        // Amounts are in minor units: 1234567 shows as 12,345.67 and 250000 as 2,500.00.
        standIn.setFinanceAccount(id, JSONObject()
            .put("as_of_date", "2026-03-01").put("reference", "ACC-77").put("account_status", "OVERDUE")
            .put("outstanding_minor", 1234567).put("total_paid_minor", 1000000).put("total_price_minor", 2234567)
            .put("overdue_minor", 250000)
            .put("installments", JSONArray().put(JSONObject().put("sequence", 1).put("due_date", "2026-02-01")
                .put("amount_minor", 500000).put("outstanding_minor", 0).put("status", "PAID")))
            .put("receipts", JSONArray().put(receipt("RC-1", "2026-01-05", false)).put(receipt("RC-2", "2026-02-01", true))))

        val root = Robolectric.buildActivity(FinanceAccountActivity::class.java).setup().get().window.decorView
        awaitUi { "As of 2026-03-01" in root.texts() }

        // Turns whatever whitespace follows LKR into a single space, so the expected lines do not
        // depend on how the currency format spaces the symbol.
        val texts = root.texts().map { it.replace(Regex("LKR\\s*"), "LKR ") }
        for (line in listOf("ACC-77", "Overdue", "Overdue: LKR 2,500.00", "Outstanding: LKR 12,345.67",
            "Total received: LKR 10,000.00", "Total price: LKR 22,345.67",
            "#1 · due 2026-02-01 · LKR 5,000.00 · outstanding LKR 0.00 · Paid")) {
            assertTrue(line, line in texts)
        }
        val receipts = texts.filter { it.startsWith("RC-") }
        // Receipts are listed newest first, RC-2 before RC-1. The reversed one ends in (reversed)
        // and the other keeps a trailing space.
        assertEquals(listOf("RC-2 · 2026-02-01 · LKR 5,000.00 (reversed)", "RC-1 · 2026-01-05 · LKR 5,000.00 "), receipts)
    }

    @Test
    fun showsActivationNoAccountAndFailure() {
        val root = Robolectric.buildActivity(FinanceAccountActivity::class.java).setup().get().window.decorView
        // Before enrolment the screen asks for activation, yet the refresh button stays enabled.
        assertTrue(text(R.string.finance_activation_required) in root.texts())
        assertTrue(root.button(text(R.string.finance_refresh)).isEnabled)

        Host.enroll(standIn)
        root.button(text(R.string.finance_refresh)).performClick()
        awaitUi { text(R.string.finance_no_account) in root.texts() }

        // Closing the backend makes the next refresh fail, which brings up the unavailable text.
        standIn.close()
        root.button(text(R.string.finance_refresh)).performClick()
        awaitUi { text(R.string.finance_unavailable) in root.texts() }
    }
}
