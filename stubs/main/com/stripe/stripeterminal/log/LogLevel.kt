/*
 * Stand-in for the Stripe Terminal SDK (a simulated internet reader, no network), written from the
 * app's calls. The log level given to Terminal.init; the simulated reader logs nothing.
 */
package com.stripe.stripeterminal.log

/** How much the terminal logs. */
enum class LogLevel {
    WARNING,
}
