/*
 * Drives a card reader through the Stripe Terminal SDK for a web page that sends JSON commands and
 * receives JSON events. Commands enter through command. It starts the SDK and stores the setup,
 * and connect then finds a reader at the location, connects to it and retries on timers after each
 * failure. When the SDK needs a connection token, the request goes to the page as a token event
 * and comes back through tokenAnswer. collect creates, collects and confirms a payment intent,
 * holding the payment in progress in currentKey and its cancel handle in collecting, and ends in
 * approved or problem. Every outcome, plus a status snapshot, is posted to sink on the main
 * thread.
 */
package com.dorvetor.register

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.InternetReaderListener
import com.stripe.stripeterminal.external.callable.OfflineListener
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.CaptureMethod
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import com.stripe.stripeterminal.external.models.CreateConfiguration
import com.stripe.stripeterminal.external.models.DisconnectReason
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.NetworkStatus
import com.stripe.stripeterminal.external.models.OfflineBehavior
import com.stripe.stripeterminal.external.models.OfflineStatus
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.PaymentIntentParameters
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.log.LogLevel
import org.json.JSONObject

/**
 * The register's Stripe Terminal card reader, driven by commands from the
 * register page.
 *
 * Every answer travels back to the page over [sink]. When the reader can't
 * reach Stripe, payments the page allows may be stored on the reader and are
 * reported again once they are forwarded to Stripe.
 */
object CardTerminal {

    private const val TAG = "RosettaCard"

    /** Where card answers to the register page go. */
    var sink: ((JSONObject) -> Unit)? = null

    /**
     * send posts every event through this handler, so sink is only invoked on the main thread. All
     * retry and token-timeout timers also run here.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Which location and which reader this register works with. */
    private data class Setup(val locationId: String, val readerId: String, val simulated: Boolean, val label: String)
    /**
     * Null until a setup command with a non-blank location arrives, and set back to null by stop.
     * connect does nothing while it is null, which is what ends the retry loops.
     */
    private var setup: Setup? = null

    /**
     * Handle for the reader discovery in progress. connect and stop cancel the previous one before
     * going on.
     */
    private var discovery: Cancelable? = null
    /**
     * True from the moment connect starts discovery until a reader connects or discovery or
     * connection fails. While it is true, connect returns at once, so overlapping retries can't
     * start a second discovery.
     */
    internal var connecting = false
    /**
     * The last readable problem. It goes out in every status report, and collect reuses it as the
     * failure text when no reader is connected. Starting or finishing a connection clears it.
     */
    internal var lastMessage: String? = null
    /**
     * Non-null only while the reader waits for a card, so cancel has no effect before or after
     * that step.
     */
    private var collecting: Cancelable? = null
    /**
     * Set by collect and cleared by approved or problem. While it is set, collect refuses any
     * different key.
     */
    private var currentKey: String? = null   // the local key of the payment at the reader

    /** Open requests for a key to the register, by request id. */
    private val tokens = LinkedHashMap<String, ConnectionTokenCallback>()
    /**
     * Added to the request id, so two requests in the same millisecond still get different ids.
     */
    private var tokenSeq = 0

    // ---- The key the reader fetches -------------------------------------

    private val tokenProvider = object : ConnectionTokenProvider {
        // The SDK calls this when it needs a connection token, and the token comes from the page.
        // The callback is parked in tokens under a new id, and the page's token command reaches
        // tokenAnswer. Whichever comes first, the answer or the 30-second timer, removes the
        // entry, so each callback completes only once.
        override fun fetchConnectionToken(callback: ConnectionTokenCallback) {
            // Without a sink the request could never be answered, so it fails at once instead of
            // waiting out the timeout.
            if (sink == null) {
                callback.onFailure(ConnectionTokenException("The register page isn't open."))
                return
            }
            val requestId = "t" + System.currentTimeMillis() + "-" + (++tokenSeq)
            // Every access to tokens takes the same lock, so adding, answering and timing out
            // can't interleave.
            synchronized(tokens) { tokens[requestId] = callback }
            send("token", JSONObject().put("requestId", requestId))
            // Never let a token hang quiet: fail it if the page doesn't answer in 30 seconds.
            main.postDelayed({
                // If tokenAnswer already removed the entry, remove returns null and the timer does
                // nothing.
                val stuck = synchronized(tokens) { tokens.remove(requestId) }
                stuck?.onFailure(ConnectionTokenException("No answer from Rosetta Connect (is the internet down?)."))
            }, 30_000)
        }
    }

    /** The register's answer arriving from the page. */
    fun tokenAnswer(requestId: String, secret: String?, error: String?) {
        // An unknown or timed-out id returns quietly, so a late or duplicate answer is ignored.
        val callback = synchronized(tokens) { tokens.remove(requestId) } ?: return
        // A blank secret counts as a failure. With no error text, the failure gets a generic
        // message.
        if (!secret.isNullOrBlank()) callback.onSuccess(secret)
        else callback.onFailure(ConnectionTokenException(error ?: "No key for the card reader."))
    }

    private val terminalListener = object : TerminalListener {
        // Any change in connection state just sends the full status snapshot again.
        override fun onConnectionStatusChange(status: ConnectionStatus) = report()
    }

    private val offlineListener = object : OfflineListener {
        override fun onOfflineStatusChange(offlineStatus: OfflineStatus) = report()

        // The payment is matched to the page through the rosetta_card_key that collect wrote into
        // its metadata. A missing key or id goes out as an empty string, and a forwarding error
        // travels in this same event instead of a separate error event.
        override fun onPaymentIntentForwarded(paymentIntent: PaymentIntent, e: TerminalException?) {
            // A card payment taken offline has gone on to Stripe.
            send("forwarded", JSONObject()
                .put("key", paymentIntent.metadata?.get("rosetta_card_key").orEmpty())
                .put("paymentIntentId", paymentIntent.id.orEmpty())
                .put("error", e?.errorMessage.orEmpty()))
            report()
        }

        override fun onForwardingFailure(e: TerminalException) {
            // Only recorded for the next status report; no error event is sent.
            lastMessage = "Stored card payments couldn't be sent to Stripe yet: " + e.errorMessage
            report()
        }
    }

    private val readerListener = object : InternetReaderListener {
        override fun onDisconnect(reason: DisconnectReason) {
            Log.w(TAG, "Reader disconnected: $reason")
            lastMessage = "The card reader disconnected. Reconnecting…"
            report()
            // Reconnects after 5 seconds. If stop has cleared setup or an attempt is already
            // running, connect returns and the retry does nothing.
            main.postDelayed({ connect() }, 5_000)
        }
    }

    /**
     * Used for cancel and disconnect calls whose outcome is ignored.
     */
    private val noop = object : Callback {
        override fun onSuccess() {}
        override fun onFailure(e: TerminalException) {}
    }

    // ---- Reports back to the register ------------------------------------

    internal fun send(event: String, body: JSONObject = JSONObject()) {
        // The event name is written into the body itself, so a body passed in can't use the event
        // key for anything else.
        body.put("event", event)
        // sink is read when the post runs, not when send is called, so events sent after sink is
        // cleared are dropped.
        main.post { sink?.invoke(body) }
    }

    /**
     * Builds a full status snapshot and sends it as a status event. It runs after nearly every
     * change, so the page can always replace its whole view with the latest snapshot.
     */
    fun report() {
        val json = JSONObject()
        // Before the SDK starts, only started, connected and message are sent.
        if (!Terminal.isInitialized()) {
            json.put("started", false).put("connected", false).put("message", lastMessage ?: "")
            send("status", json)
            return
        }
        val terminal = Terminal.getInstance()
        val reader = terminal.connectedReader
        // A failure reading offlineStatus leaves every offline field at its default: readerOnline
        // is unknown, and storedCount and storedCents are 0.
        val offline = runCatching { terminal.offlineStatus }.getOrNull()
        val readerOnline = offline?.reader?.networkStatus
        // connecting is true while this object is mid-attempt or while the SDK reports discovering
        // or connecting. label falls back to the configured label when no reader is connected.
        json.put("started", true)
            .put("connected", reader != null)
            .put("connecting", connecting || terminal.connectionStatus == ConnectionStatus.CONNECTING
                || terminal.connectionStatus == ConnectionStatus.DISCOVERING)
            .put("readerId", reader?.id.orEmpty())
            .put("label", reader?.label ?: setup?.label.orEmpty())
            .put("deviceType", reader?.deviceType?.name.orEmpty())
            .put("readerOnline", when (readerOnline) {
                NetworkStatus.ONLINE -> "online"
                NetworkStatus.OFFLINE -> "offline"
                else -> "unknown"
            })
            .put("storedCount", offline?.reader?.offlinePaymentsCount ?: 0)
            .put("storedCents", offline?.reader?.offlinePaymentAmountsByCurrency?.get("usd") ?: 0L)
            .put("busy", currentKey != null)
            .put("message", lastMessage.orEmpty())
        send("status", json)
    }

    // ---- Connecting ------------------------------------------------------

    /**
     * Run one card command from the register page: setup, token, collect,
     * cancel, stop or status. Any failure is reported back as an error.
     */
    fun command(context: Context, m: JSONObject) {
        // Any exception from a command, including one thrown by an SDK call made here, is caught
        // and becomes an error event naming the cmd. A missing or unknown cmd matches no branch
        // and does nothing.
        try {
            when (m.optString("cmd")) {
                "setup" -> {
                    // Missing fields become empty strings and simulated defaults to false, so a
                    // setup with only a location is still accepted.
                    val next = Setup(
                        locationId = m.optString("locationId"),
                        readerId = m.optString("readerId"),
                        simulated = m.optBoolean("simulated", false),
                        label = m.optString("label"))
                    // Checked before the SDK starts, so a register with no location never starts
                    // the SDK.
                    if (next.locationId.isBlank()) {
                        fail("setup", "This register's store has no card reader location yet.")
                        return
                    }
                    // If the SDK fails to start, started has already reported why, so no error
                    // event is sent here.
                    if (!started(context)) return
                    // Data-class equality compares all four fields, so even a new label counts as
                    // a change and forces a reconnect.
                    val changed = next != setup
                    setup = next
                    val terminal = Terminal.getInstance()
                    when {
                        // A changed setup drops the live connection and connects again.
                        terminal.connectedReader != null && !changed -> report()
                        // connect runs after the disconnect whether or not it succeeded.
                        terminal.connectedReader != null ->
                            terminal.disconnectReader(object : Callback {
                                override fun onSuccess() = connect()
                                override fun onFailure(e: TerminalException) = connect()
                            })
                        else -> connect()
                    }
                }
                "token" -> tokenAnswer(
                    m.optString("requestId"),
                    m.optString("secret").takeIf { it.isNotBlank() },
                    m.optString("error").takeIf { it.isNotBlank() })
                "collect" -> collect(m)
                "cancel" -> cancel(m.optString("key"))
                "stop" -> {
                    // With setup cleared first, every pending retry timer finds nothing to
                    // connect.
                    setup = null
                    discovery?.cancel(noop)
                    if (Terminal.isInitialized() && Terminal.getInstance().connectedReader != null)
                        Terminal.getInstance().disconnectReader(noop)
                    report()
                }
                "status" -> report()
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Card command failed", t)
            fail(m.optString("cmd"), t.message ?: "Something went wrong with the card reader.")
        }
    }

    /**
     * Stores the message so later status reports carry it, sends an error event for the command,
     * then sends a fresh status.
     */
    private fun fail(cmd: String, message: String) {
        lastMessage = message
        send("error", JSONObject().put("cmd", cmd).put("message", message))
        report()
    }

    /** Start the SDK if it isn't running. */
    private fun started(context: Context): Boolean {
        if (Terminal.isInitialized()) return true
        return try {
            Terminal.init(context.applicationContext, LogLevel.WARNING,
                tokenProvider, terminalListener, offlineListener)
            true
        } catch (e: TerminalException) {
            lastMessage = "The card reader kit couldn't start: " + e.errorMessage
            report()
            false
        } catch (t: Throwable) {
            lastMessage = "The card reader kit couldn't start: " + t.message
            report()
            false
        }
    }

    /**
     * Each failure path clears connecting, records a message, reports, and schedules another
     * connect. That is 15 seconds after a failed connection, and 30 seconds after discovery fails
     * or ends without a match. Every retry comes back here, so the loop ends only when a reader
     * connects or setup is cleared.
     */
    internal fun connect() {
        // The setup is captured here, so a discovery already running keeps these values even if
        // setup changes later.
        val s = setup ?: return
        if (!Terminal.isInitialized() || connecting) return
        val terminal = Terminal.getInstance()
        // Already connected: just refresh the status.
        if (terminal.connectedReader != null) { report(); return }
        connecting = true
        lastMessage = null
        report()
        // Shared by this attempt's discovery listener and completion callback. Once a reader is
        // chosen, later reader lists are ignored, and the end of discovery no longer schedules its
        // own retry.
        var picked = false
        // Any earlier discovery is canceled, so only one runs at a time.
        discovery?.cancel(noop)
        discovery = terminal.discoverReaders(
            DiscoveryConfiguration.InternetDiscoveryConfiguration(location = s.locationId, isSimulated = s.simulated),
            object : DiscoveryListener {
                override fun onUpdateDiscoveredReaders(readers: List<Reader>) {
                    if (picked) return
                    // Prefer the reader that was registered; with a simulator, take the first one.
                    val reader = readers.firstOrNull { it.id == s.readerId }
                        ?: if (s.simulated) readers.firstOrNull() else null
                    // With no match, the listener waits for the next list. If discovery ends
                    // without one, the completion callback below reports it.
                    if (reader == null) return
                    picked = true
                    // readerListener is attached to this connection, so a later disconnect
                    // schedules a reconnect.
                    terminal.connectReader(reader,
                        ConnectionConfiguration.InternetConnectionConfiguration(readerListener, false),
                        object : ReaderCallback {
                            override fun onSuccess(reader: Reader) {
                                connecting = false
                                lastMessage = null
                                report()
                            }
                            override fun onFailure(e: TerminalException) {
                                connecting = false
                                lastMessage = connectProblem(e)
                                report()
                                // Try again in 15 seconds.
                                main.postDelayed({ connect() }, 15_000)
                            }
                        })
                }
            },
            object : Callback {
                override fun onSuccess() {
                    // Discovery ending with picked still false means no matching reader ever
                    // appeared.
                    if (!picked) {
                        connecting = false
                        lastMessage = "This register's card reader wasn't found at the store. " +
                            "Check it's on and on the store's Wi-Fi."
                        report()
                        // Keep looking for it.
                        main.postDelayed({ connect() }, 30_000)
                    }
                }
                override fun onFailure(e: TerminalException) {
                    // Once a reader is picked, the connection callbacks own connecting and the
                    // retry, so a discovery failure is ignored.
                    if (picked) return
                    connecting = false
                    lastMessage = connectProblem(e)
                    report()
                    main.postDelayed({ connect() }, 30_000)
                }
            })
    }

    /**
     * Gives specific advice for the codes about connecting without internet and for a failed token
     * fetch. Every other code gets a generic message with the SDK's text.
     */
    private fun connectProblem(e: TerminalException): String = when (e.errorCode) {
        TerminalErrorCode.READER_CONNECTION_NOT_AVAILABLE_OFFLINE,
        TerminalErrorCode.LOCATION_CONNECTION_NOT_AVAILABLE_OFFLINE ->
            "The card reader can only be connected without internet if it was connected in the last 24 hours. Connect once with the internet on."
        TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR ->
            "The register couldn't get the card reader's key from Rosetta Connect: " + e.errorMessage
        else -> "The card reader couldn't connect: " + e.errorMessage
    }

    // ---- Taking a card ---------------------------------------------------

    private fun collect(m: JSONObject) {
        val key = m.optString("key")
        val amount = m.optLong("amountCents")
        // A blank key or an amount that is missing, zero or negative fails at once. The result
        // goes out under the key as given, even a blank one.
        if (key.isBlank() || amount <= 0) {
            result(key, "failed", "The amount wasn't right. Try again."); return
        }
        // Uses lastMessage when there is one, so the page sees the latest connection problem.
        if (!Terminal.isInitialized() || Terminal.getInstance().connectedReader == null) {
            result(key, "failed", lastMessage ?: "The card reader isn't connected yet. Check it's on and on the store's Wi-Fi.")
            return
        }
        // Collecting the current key again starts nothing, as that payment's result still comes
        // under the key; a different key is refused while one is in progress.
        if (currentKey == key) return
        if (currentKey != null && currentKey != key) {
            result(key, "failed", "The card reader is busy with another payment. Finish or cancel it first."); return
        }
        // The key is claimed before any SDK call, so a second collect arriving meanwhile is
        // refused.
        currentKey = key
        val terminal = Terminal.getInstance()
        val allowOffline = m.optBoolean("offlineAllowed")
        // Require the internet when the payment can't be stored on the reader:
        // over this sale's limit, or over the total the reader may hold.
        val maxForSale = m.optLong("offlineMaxCents")
        val remaining = m.optLong("offlineTotalCents")
        // Comes back as 0 if the reader's offline status can't be read, so the total check then
        // counts nothing already stored.
        val alreadyStored = storedCents()
        // Example: offlineAllowed true, offlineMaxCents 5000, offlineTotalCents 20000, 15000
        // already stored. A 4000 sale passes the per-sale check, and 15000 + 4000 = 19000 is
        // within 20000, so it is PREFER_ONLINE. A 6000 sale is over 5000 and gets REQUIRE_ONLINE.
        // A missing limit reads as 0, which forces REQUIRE_ONLINE for every positive amount.
        val behavior = when {
            !allowOffline -> OfflineBehavior.REQUIRE_ONLINE
            amount > maxForSale -> OfflineBehavior.REQUIRE_ONLINE
            alreadyStored + amount > remaining -> OfflineBehavior.REQUIRE_ONLINE
            else -> OfflineBehavior.PREFER_ONLINE
        }
        // Page metadata values are copied as strings. The key entry is written after them, so it
        // replaces any page entry with the same name.
        val metadata = mutableMapOf<String, String>()
        m.optJSONObject("metadata")?.let { md ->
            md.keys().forEach { metadata[it] = md.optString(it) }
        }
        // The local key travels with the payment in its metadata.
        metadata["rosetta_card_key"] = key
        // Currency is always usd, the same currency the stored totals are read in. The description
        // is cut to 200 characters.
        val params = PaymentIntentParameters.Builder()
            .setAmount(amount)
            .setCurrency("usd")
            .setCaptureMethod(CaptureMethod.Automatic)
            .setDescription(m.optString("description").take(200))
            .setMetadata(metadata)
        val platformFee = m.optLong("feeCents")
        // An application fee is set only when feeCents is positive.
        if (platformFee > 0) params.setApplicationFeeAmount(platformFee)

        // Create, collect and confirm chain through callbacks. A failure at create passes
        // collected false to problem, while failures at collect or confirm pass true, so that
        // intent is canceled.
        terminal.createPaymentIntent(params.build(), object : PaymentIntentCallback {
            override fun onSuccess(paymentIntent: PaymentIntent) {
                // Tells the page the reader is ready for a card. offline is true when the created
                // intent carries offlineDetails.
                send("waiting", JSONObject()
                    .put("key", key)
                    .put("offline", paymentIntent.offlineDetails != null))
                // Keeps the cancel handle so a cancel command can stop the wait for a card.
                collecting = terminal.collectPaymentMethod(paymentIntent, object : PaymentIntentCallback {
                    override fun onSuccess(collected: PaymentIntent) {
                        // Cleared before confirming, so a cancel command during confirmation does
                        // nothing.
                        collecting = null
                        terminal.confirmPaymentIntent(collected, object : PaymentIntentCallback {
                            override fun onSuccess(confirmed: PaymentIntent) = approved(key, confirmed)
                            override fun onFailure(e: TerminalException) = problem(key, e, true)
                        })
                    }
                    override fun onFailure(e: TerminalException) {
                        collecting = null
                        problem(key, e, true)
                    }
                })
            }
            override fun onFailure(e: TerminalException) = problem(key, e, false)
        }, CreateConfiguration(behavior))
    }

    /** Cancel the payment the reader is collecting, if it is this one. */
    private fun cancel(key: String) {
        // Only a failed cancel is reported here. A canceled result comes from problem when the
        // collect ends with CANCELED.
        val cancelable = collecting ?: return
        if (key != currentKey) return   // someone else's payment: not ours to cancel
        cancelable.cancel(object : Callback {
            override fun onSuccess() {}
            override fun onFailure(e: TerminalException) {
                send("cancelFailed", JSONObject().put("key", key).put("message", e.errorMessage))
            }
        })
    }

    /**
     * Clears currentKey so the next payment can start. brand and last4 come from the first
     * charge's card details, then the payment method, then the offline details, and are empty
     * strings when none has them.
     */
    private fun approved(key: String, paymentIntent: PaymentIntent) {
        currentKey = null
        // Card details come from the charge or the payment method, or from the
        // offline details for a payment stored on the reader.
        val offline = paymentIntent.offlineDetails
        val charge = paymentIntent.charges.firstOrNull()
        val card = charge?.paymentMethodDetails?.cardPresentDetails
            ?: paymentIntent.paymentMethod?.cardPresentDetails
        val brand = card?.brand ?: offline?.cardPresentDetails?.brand
        val last4 = card?.last4 ?: offline?.cardPresentDetails?.last4
        send("result", JSONObject()
            .put("key", key)
            .put("status", "approved")
            .put("paymentIntentId", paymentIntent.id.orEmpty())
            .put("offline", offline != null)
            .put("amountCents", paymentIntent.amount)
            .put("brand", brand.orEmpty())
            .put("last4", last4.orEmpty()))
        report()
    }

    /**
     * Clears currentKey first, so the reader accepts new payments whatever happens next.
     */
    private fun problem(key: String, e: TerminalException, collected: Boolean) {
        currentKey = null
        // A payment that failed after the card was collected is canceled at Stripe.
        e.paymentIntent?.let { intent ->
            if (collected && intent.id != null) {
                // The cancel's own outcome is ignored. Only an intent that has an id and reached
                // collection is canceled.
                Terminal.getInstance().cancelPaymentIntent(intent, object : PaymentIntentCallback {
                    override fun onSuccess(p: PaymentIntent) {}
                    override fun onFailure(err: TerminalException) {}
                })
            }
        }
        val stripeError = e.apiError
        // Each code maps to a status and a code the page can act on. needs_online means the sale
        // needs the internet, and offline_card means this card can't be taken offline. Declines
        // carry Stripe's decline code, or its error code, when the API supplied one.
        when (e.errorCode) {
            TerminalErrorCode.CANCELED ->
                result(key, "canceled", "Canceled.")
            TerminalErrorCode.DECLINED_BY_STRIPE_API,
            TerminalErrorCode.DECLINED_BY_READER,
            TerminalErrorCode.OFFLINE_TRANSACTION_DECLINED ->
                result(key, "declined", stripeError?.message ?: e.errorMessage, stripeError?.declineCode ?: stripeError?.code)
            TerminalErrorCode.NOT_CONNECTED_TO_INTERNET_AND_REQUIRE_ONLINE_SET ->
                result(key, "failed", "The card reader can't reach Stripe, and this payment can't be stored on the reader (over the store's limit, or not allowed). Take cash, or try again when the reader is back online.", "needs_online")
            TerminalErrorCode.AMOUNT_EXCEEDS_MAX_OFFLINE_AMOUNT ->
                result(key, "failed", "That's more than Stripe allows for one card payment taken without internet. Take cash, or wait for the internet.", "needs_online")
            TerminalErrorCode.OFFLINE_PAYMENTS_DATABASE_TOO_LARGE ->
                result(key, "failed", "The card reader holds too many stored payments. Wait for the internet so they can go to Stripe.", "needs_online")
            TerminalErrorCode.INTERAC_NOT_SUPPORTED_OFFLINE,
            TerminalErrorCode.ONLINE_PIN_NOT_SUPPORTED_OFFLINE,
            TerminalErrorCode.OFFLINE_AND_CARD_EXPIRED ->
                result(key, "declined", "This card can't be taken without internet. Ask for another card or cash.", "offline_card")
            else ->
                result(key, "failed", e.errorMessage)
        }
        report()
    }

    /**
     * Sends one result event. code is always present and empty when not given, while a null
     * message leaves the message key out of the JSON.
     */
    private fun result(key: String, status: String, message: String?, code: String? = null) {
        send("result", JSONObject()
            .put("key", key)
            .put("status", status)
            .put("message", message)
            .put("code", code ?: ""))
    }

    /**
     * Reads the usd amount held in stored payments on the reader. Any failure, including a call
     * before the SDK starts, gives 0.
     */
    private fun storedCents(): Long {
        return runCatching {
            Terminal.getInstance().offlineStatus.reader
                ?.offlinePaymentAmountsByCurrency?.get("usd") ?: 0L
        }.getOrDefault(0L)
    }

}
