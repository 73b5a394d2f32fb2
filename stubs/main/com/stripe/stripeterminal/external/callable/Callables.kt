/*
 * Stand-in for the Stripe Terminal SDK (a simulated internet reader, no network), written from the
 * app's calls. These are the callback and listener interfaces the register's CardTerminal
 * implements, with only the members it uses.
 */
package com.stripe.stripeterminal.external.callable

import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import com.stripe.stripeterminal.external.models.DisconnectReason
import com.stripe.stripeterminal.external.models.OfflineStatus
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalException

/** The outcome of a call that returns nothing. */
interface Callback {
    fun onSuccess()
    fun onFailure(e: TerminalException)
}

/** A handle that ends work still in progress, such as discovery or the wait for a card. */
interface Cancelable {
    fun cancel(callback: Callback)
}

/** The answer to one connection token request. Exactly one of the two is called. */
interface ConnectionTokenCallback {
    fun onSuccess(token: String)
    fun onFailure(e: ConnectionTokenException)
}

/** Where the terminal gets a connection token when a reader connects. */
interface ConnectionTokenProvider {
    fun fetchConnectionToken(callback: ConnectionTokenCallback)
}

/** Hears the readers that discovery finds. */
interface DiscoveryListener {
    fun onUpdateDiscoveredReaders(readers: List<Reader>)
}

/** Hears a connected internet reader go away without being asked to. */
interface InternetReaderListener {
    fun onDisconnect(reason: DisconnectReason)
}

/** Hears payments stored on the reader and their forwarding to Stripe. */
interface OfflineListener {
    fun onOfflineStatusChange(offlineStatus: OfflineStatus)
    fun onPaymentIntentForwarded(paymentIntent: PaymentIntent, e: TerminalException?)
    fun onForwardingFailure(e: TerminalException)
}

/** The outcome of a call that returns a payment intent. */
interface PaymentIntentCallback {
    fun onSuccess(paymentIntent: PaymentIntent)
    fun onFailure(e: TerminalException)
}

/** The outcome of connecting a reader. */
interface ReaderCallback {
    fun onSuccess(reader: Reader)
    fun onFailure(e: TerminalException)
}

/** Hears the terminal's connection status change. */
interface TerminalListener {
    fun onConnectionStatusChange(status: ConnectionStatus)
}
