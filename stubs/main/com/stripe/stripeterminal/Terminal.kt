/*
 * Stand-in for the Stripe Terminal SDK (a simulated internet reader, no network), written from the
 * app's calls. Terminal is the one instance that init creates and getInstance returns. Discovery
 * offers one simulated reader, connecting asks the token provider for a token, and payments are
 * decided here: a card is presented two seconds after collecting starts, and an online amount
 * ending in 01 cents is declined. Two controls in the companion, setSimulatedNetwork and
 * dropSimulatedReader, play the reader losing the internet or its power; no app code calls them.
 * Callbacks come at once on the calling thread, except the card and the token.
 */
package com.stripe.stripeterminal

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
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
import com.stripe.stripeterminal.external.models.ApiError
import com.stripe.stripeterminal.external.models.CardPresentDetails
import com.stripe.stripeterminal.external.models.Charge
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import com.stripe.stripeterminal.external.models.CreateConfiguration
import com.stripe.stripeterminal.external.models.DeviceType
import com.stripe.stripeterminal.external.models.DisconnectReason
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.NetworkStatus
import com.stripe.stripeterminal.external.models.OfflineBehavior
import com.stripe.stripeterminal.external.models.OfflineDetails
import com.stripe.stripeterminal.external.models.OfflineStatus
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.PaymentIntentParameters
import com.stripe.stripeterminal.external.models.PaymentMethod
import com.stripe.stripeterminal.external.models.PaymentMethodDetails
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.ReaderOfflineStatus
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.log.LogLevel

/** Called when the app's process starts. The simulated reader has nothing to start. */
object TerminalApplicationDelegate {
    fun onCreate(application: Application) {}
}

/**
 * The card terminal, with at most one simulated reader connected.
 */
class Terminal private constructor(
    private val tokenProvider: ConnectionTokenProvider,
    private val listener: TerminalListener,
    private val offlineListener: OfflineListener,
) {
    var connectedReader: Reader? = null
        private set
    var connectionStatus = ConnectionStatus.NOT_CONNECTED
        private set

    /** Hears the connected reader drop; given at connect. */
    private var readerListener: InternetReaderListener? = null
    /** Payments confirmed while the reader was offline, oldest first, waiting to be forwarded. */
    private val stored = mutableListOf<PaymentIntent>()
    /** Counts the ids given to payment intents: pi_sim_1, pi_sim_2, ... */
    private var intentCount = 0

    /** The connected reader's network and stored payments; reader is null with no reader. */
    val offlineStatus: OfflineStatus
        get() = OfflineStatus(connectedReader?.let {
            ReaderOfflineStatus(
                networkStatus = if (online) NetworkStatus.ONLINE else NetworkStatus.OFFLINE,
                offlinePaymentsCount = stored.size,
                offlinePaymentAmountsByCurrency = stored.groupBy { it.currency }
                    .mapValues { (_, intents) -> intents.sumOf { it.amount } })
        })

    // ---- Readers -------------------------------------------------------------

    /**
     * Reports the readers found, at once, then completes. There is nothing left to cancel by the
     * time the handle is returned, so canceling it just succeeds.
     */
    fun discoverReaders(config: DiscoveryConfiguration, discoveryListener: DiscoveryListener,
                        callback: Callback): Cancelable {
        setStatus(ConnectionStatus.DISCOVERING)
        val readers = when (config) {
            is DiscoveryConfiguration.InternetDiscoveryConfiguration ->
                if (config.isSimulated) listOf(Reader(
                    id = "tmr_simulated",
                    label = "Simulated reader",
                    location = config.location,
                    deviceType = DeviceType.STRIPE_S700))
                else emptyList()
        }
        discoveryListener.onUpdateDiscoveredReaders(readers)
        // The listener may have started connecting, which already moved the status on.
        if (connectionStatus == ConnectionStatus.DISCOVERING) setStatus(ConnectionStatus.NOT_CONNECTED)
        callback.onSuccess()
        return finished
    }

    /**
     * Asks the token provider for a connection token, which may answer later. A token connects
     * the reader; a token failure fails the connection. Only the first answer counts.
     */
    fun connectReader(reader: Reader, config: ConnectionConfiguration, connectionCallback: ReaderCallback) {
        val dropListener = when (config) {
            is ConnectionConfiguration.InternetConnectionConfiguration -> config.internetReaderListener
        }
        setStatus(ConnectionStatus.CONNECTING)
        var answered = false
        tokenProvider.fetchConnectionToken(object : ConnectionTokenCallback {
            override fun onSuccess(token: String) {
                if (answered) return
                answered = true
                connectedReader = reader
                readerListener = dropListener
                setStatus(ConnectionStatus.CONNECTED)
                connectionCallback.onSuccess(reader)
            }

            override fun onFailure(e: ConnectionTokenException) {
                if (answered) return
                answered = true
                setStatus(ConnectionStatus.NOT_CONNECTED)
                connectionCallback.onFailure(TerminalException(TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR,
                    e.message ?: "The connection token couldn't be fetched."))
            }
        })
    }

    fun disconnectReader(callback: Callback) {
        connectedReader = null
        readerListener = null
        setStatus(ConnectionStatus.NOT_CONNECTED)
        callback.onSuccess()
    }

    // ---- Payments ------------------------------------------------------------

    /**
     * Online, the intent gets an id at once. Offline, REQUIRE_ONLINE fails, and PREFER_ONLINE
     * gives an intent without an id, marked with offlineDetails, to be stored on the reader.
     */
    fun createPaymentIntent(params: PaymentIntentParameters, callback: PaymentIntentCallback,
                            createConfig: CreateConfiguration) {
        if (connectedReader == null) return callback.onFailure(notConnected())
        if (!online && createConfig.offlineBehavior == OfflineBehavior.REQUIRE_ONLINE) {
            return callback.onFailure(TerminalException(
                TerminalErrorCode.NOT_CONNECTED_TO_INTERNET_AND_REQUIRE_ONLINE_SET,
                "The reader can't reach Stripe, and this payment requires it."))
        }
        callback.onSuccess(PaymentIntent(
            id = if (online) newId() else null,
            amount = params.amount,
            currency = params.currency,
            description = params.description,
            metadata = params.metadata,
            applicationFeeAmount = params.applicationFeeAmount,
            offlineDetails = if (online) null else OfflineDetails(null)))
    }

    /**
     * Waits for the card, which the simulated reader presents two seconds later on the main
     * looper. Canceling before then fails the collect with CANCELED, and the card never arrives.
     * If the reader is gone when the card would arrive, the collect fails instead.
     */
    fun collectPaymentMethod(paymentIntent: PaymentIntent, collectCallback: PaymentIntentCallback): Cancelable {
        if (connectedReader == null) {
            collectCallback.onFailure(notConnected())
            return finished
        }
        val handler = Handler(Looper.getMainLooper())
        var waiting = true
        val present = Runnable {
            waiting = false
            if (connectedReader == null) return@Runnable collectCallback.onFailure(notConnected())
            val card = CardPresentDetails(brand = "visa", last4 = "4242")
            if (paymentIntent.offlineDetails != null) paymentIntent.offlineDetails = OfflineDetails(card)
            else paymentIntent.paymentMethod = PaymentMethod(card)
            collectCallback.onSuccess(paymentIntent)
        }
        handler.postDelayed(present, 2_000)
        return object : Cancelable {
            override fun cancel(callback: Callback) {
                if (waiting) {
                    waiting = false
                    handler.removeCallbacks(present)
                    collectCallback.onFailure(TerminalException(TerminalErrorCode.CANCELED, "The payment was canceled."))
                }
                callback.onSuccess()
            }
        }
    }

    /**
     * An intent with offlineDetails is stored on the reader and succeeds; it is forwarded at once
     * if the reader is online again. Otherwise an amount ending in 01 cents is declined, and any
     * other gets a charge holding the card.
     */
    fun confirmPaymentIntent(paymentIntent: PaymentIntent, callback: PaymentIntentCallback) {
        if (connectedReader == null) return callback.onFailure(notConnected())
        if (paymentIntent.offlineDetails != null) {
            stored += paymentIntent
            offlineListener.onOfflineStatusChange(offlineStatus)
            callback.onSuccess(paymentIntent)
            if (online) forwardStored()
            return
        }
        if (paymentIntent.amount % 100 == 1L) {
            return callback.onFailure(TerminalException(TerminalErrorCode.DECLINED_BY_STRIPE_API,
                "The card was declined.",
                ApiError(message = "Your card was declined.", declineCode = "generic_decline",
                    code = "card_declined"),
                paymentIntent))
        }
        paymentIntent.charges = listOf(Charge(PaymentMethodDetails(paymentIntent.paymentMethod?.cardPresentDetails)))
        callback.onSuccess(paymentIntent)
    }

    fun cancelPaymentIntent(paymentIntent: PaymentIntent, callback: PaymentIntentCallback) =
        callback.onSuccess(paymentIntent)

    // ---- Inside the stand-in -----------------------------------------------

    /** Tells the listener only real changes. */
    private fun setStatus(status: ConnectionStatus) {
        if (status == connectionStatus) return
        connectionStatus = status
        listener.onConnectionStatusChange(status)
    }

    private fun newId() = "pi_sim_" + (++intentCount)

    private fun notConnected() =
        TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No card reader is connected.")

    /** Sends each stored payment to Stripe, oldest first, so each gets an id and leaves the store. */
    private fun forwardStored() {
        while (stored.isNotEmpty()) {
            val intent = stored.removeAt(0)
            intent.id = newId()
            offlineListener.onPaymentIntentForwarded(intent, null)
            offlineListener.onOfflineStatusChange(offlineStatus)
        }
    }

    private fun networkChanged() {
        offlineListener.onOfflineStatusChange(offlineStatus)
        if (online) forwardStored()
    }

    private fun dropReader() {
        if (connectedReader == null) return
        val dropListener = readerListener
        connectedReader = null
        readerListener = null
        setStatus(ConnectionStatus.NOT_CONNECTED)
        dropListener?.onDisconnect(DisconnectReason.POWERED_OFF)
    }

    companion object {
        private var instance: Terminal? = null
        /** Whether the simulated reader reaches Stripe. Set by [setSimulatedNetwork]. */
        private var online = true

        /** A handle for work that has already ended: canceling it just succeeds. */
        private val finished = object : Cancelable {
            override fun cancel(callback: Callback) = callback.onSuccess()
        }

        @JvmStatic
        fun isInitialized() = instance != null

        @JvmStatic
        fun getInstance(): Terminal =
            instance ?: throw IllegalStateException("Terminal.init hasn't been called yet.")

        /** Creates the one terminal. A second call throws. */
        @JvmStatic
        fun init(context: Context, logLevel: LogLevel, tokenProvider: ConnectionTokenProvider,
                 listener: TerminalListener, offlineListener: OfflineListener) {
            if (instance != null) {
                throw TerminalException(TerminalErrorCode.UNEXPECTED_SDK_ERROR, "Terminal is already initialized.")
            }
            instance = Terminal(tokenProvider, listener, offlineListener)
        }

        /**
         * Stand-in control: turns the simulated reader's internet off or on. Each change reaches
         * the OfflineListener, and turning it on forwards every stored payment.
         */
        @JvmStatic
        fun setSimulatedNetwork(online: Boolean) {
            if (online == this.online) return
            this.online = online
            instance?.networkChanged()
        }

        /**
         * Stand-in control: drops the connected reader as if it lost power. The status goes to
         * NOT_CONNECTED and the reader's InternetReaderListener hears onDisconnect(POWERED_OFF).
         */
        @JvmStatic
        fun dropSimulatedReader() {
            instance?.dropReader()
        }
    }
}
