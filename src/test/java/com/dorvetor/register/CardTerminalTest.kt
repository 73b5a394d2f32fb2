/*
 * Tests the card reader job (CardTerminal) as the register page drives it through MainActivity's
 * bridge port: "card" commands in, "card" events out, against the Stripe Terminal stand-in's
 * simulated reader. Covers connecting through a token fetched from the page, the setup problems,
 * a sale's outcomes (approved, declined, canceled), the refusals, offline sales stored and
 * forwarded within the page's limits, and reconnecting after the reader drops.
 *
 * Robolectric keeps CardTerminal and the Terminal singleton across tests but drops the main
 * looper's pending timers, so each test starts from a stopped terminal with the network on, and
 * ends with no sale or token waiting.
 */
package com.dorvetor.register

import android.os.Looper
import com.stripe.stripeterminal.Terminal
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CardTerminalTest {

    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Before
    fun stopped() {
        Terminal.setSimulatedNetwork(true)
        idle()
        send("stop")
    }

    @After
    fun networkOn() = Terminal.setSimulatedNetwork(true)

    @Test
    fun connectsWithPageTokenAndTakesCard() {
        send("setup", "locationId" to "tml_1", "simulated" to true)
        val token = events("token").single()
        assertFalse(status().getBoolean("connected"))
        send("token", "requestId" to token.getString("requestId"), "secret" to "pst_1")
        assertTrue(status().getBoolean("connected"))

        send("collect", "key" to "sale", "amountCents" to 1250)
        assertEquals("sale", events("waiting").single().getString("key"))
        assertTrue(events("result").isEmpty())
        pass(3)
        val result = result("sale")
        assertEquals("approved", result.getString("status"))
        assertEquals("visa", result.getString("brand"))
        assertEquals("4242", result.getString("last4"))
        assertEquals(1250, result.getLong("amountCents"))
    }

    @Test
    fun setupProblemsSayWhyAndTokenFailureRetries() {
        send("setup", "locationId" to " ", "simulated" to true)
        val error = events("error").single()
        assertEquals("setup", error.getString("cmd"))
        assertTrue(error.getString("message").contains("no card reader location"))
        assertTrue(events("token").isEmpty())

        send("setup", "locationId" to "tml_1", "simulated" to true)
        send("token", "requestId" to events("token").last().getString("requestId"), "error" to "Rosetta is down")
        assertFalse(status().getBoolean("connected"))
        assertTrue(status().getString("message").contains("Rosetta is down"))
        // The failed connection tries again on its own 15 seconds later.
        pass(15)
        assertEquals(2, events("token").size)
        answerToken()
        assertTrue(status().getBoolean("connected"))
    }

    @Test
    fun declinedAndCanceledSalesEndWithWhy() {
        connect()
        send("collect", "key" to "declined", "amountCents" to 1001)
        pass(3)
        val declined = result("declined")
        assertEquals("declined", declined.getString("status"))
        assertEquals("generic_decline", declined.getString("code"))

        send("collect", "key" to "canceled", "amountCents" to 2000)
        send("cancel", "key" to "canceled")
        assertEquals("canceled", result("canceled").getString("status"))
        pass(3)
        assertEquals(1, events("result").count { it.getString("key") == "canceled" })
        assertFalse(status().getBoolean("busy"))
    }

    @Test
    fun refusesZeroAmountSecondKeyAndNoReader() {
        connect()
        send("collect", "key" to "zero", "amountCents" to 0)
        assertEquals("failed", result("zero").getString("status"))

        send("collect", "key" to "first", "amountCents" to 1000)
        send("collect", "key" to "first", "amountCents" to 1000)
        send("collect", "key" to "second", "amountCents" to 1000)
        assertTrue(result("second").getString("message").contains("busy"))
        pass(3)
        assertEquals("approved", result("first").getString("status"))

        send("stop")
        send("collect", "key" to "noReader", "amountCents" to 1000)
        assertTrue(result("noReader").getString("message").contains("isn't connected"))
        assertEquals(listOf("first"), events("waiting").map { it.getString("key") })
    }

    @Test
    fun offlineSaleUnderLimitsIsStoredThenForwarded() {
        connect()
        Terminal.setSimulatedNetwork(false)
        fun offline(key: String, cents: Int, totalCents: Int) = send("collect", "key" to key,
            "amountCents" to cents, "offlineAllowed" to true, "offlineMaxCents" to 5000, "offlineTotalCents" to totalCents)

        offline("stored", 4000, 6000)
        assertTrue(events("waiting").single().getBoolean("offline"))
        pass(3)
        val stored = result("stored")
        assertEquals("approved", stored.getString("status"))
        assertTrue(stored.getBoolean("offline"))
        assertEquals(4000, status().getLong("storedCents"))

        // Over one sale's limit, and over the total the reader may hold with 4000 already stored.
        offline("overMax", 5001, 100_000)
        offline("overTotal", 2500, 6000)
        for (key in listOf("overMax", "overTotal")) {
            assertEquals("failed", result(key).getString("status"))
            assertEquals("needs_online", result(key).getString("code"))
        }

        Terminal.setSimulatedNetwork(true)
        idle()
        val forwarded = events("forwarded").single()
        assertEquals("stored", forwarded.getString("key"))
        assertTrue(forwarded.getString("paymentIntentId").isNotEmpty())
        assertEquals(0, status().getInt("storedCount"))
    }

    @Test
    fun droppedReaderReconnectsByItself() {
        connect()
        Terminal.dropSimulatedReader()
        idle()
        assertFalse(status().getBoolean("connected"))
        val asked = events("token").size
        pass(5)
        assertEquals(asked + 1, events("token").size)
        answerToken()
        assertTrue(status().getBoolean("connected"))
    }

    // ---- Playing the register page ----------------------------------------

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets [seconds] go by on the main looper, running the timers that come due. */
    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Sends one card command from the page and runs what it posted. */
    private fun send(cmd: String, vararg fields: Pair<String, Any>) {
        val json = JSONObject().put("cmd", cmd)
        fields.forEach { (k, v) -> json.put(k, v) }
        main.port!!.fromPage(JSONObject().put("type", "card").put("json", json.toString()))
        idle()
    }

    /** The card events of one kind the page received, oldest first. */
    private fun events(event: String) = main.port!!.posted.filter { it.getString("type") == "card" }
        .map { JSONObject(it.getString("json")) }.filter { it.getString("event") == event }

    private fun status() = events("status").last()

    private fun result(key: String) = events("result").single { it.getString("key") == key }

    private fun answerToken() = send("token", "requestId" to events("token").last().getString("requestId"), "secret" to "pst_1")

    private fun connect() {
        send("setup", "locationId" to "tml_1", "simulated" to true)
        answerToken()
        assertTrue(status().getBoolean("connected"))
    }
}
