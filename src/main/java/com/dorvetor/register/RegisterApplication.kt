/*
 * Starts the Stripe Terminal SDK's application delegate when the process starts, before any
 * activity runs. If that fails, it logs a warning instead of crashing the app.
 */
package com.dorvetor.register

import android.app.Application
import android.util.Log
import com.stripe.stripeterminal.TerminalApplicationDelegate

/**
 * Hands application startup to the Stripe Terminal SDK's delegate.
 */
class RegisterApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        try {
            TerminalApplicationDelegate.onCreate(this)
        } catch (e: Throwable) {
            // Without the delegate there is no card reader; the app still starts.
            Log.w("DemoRegister", "Card reader kit not started", e)
        }
    }
}
