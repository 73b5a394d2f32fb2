/*
 * Lazily creates one GeckoRuntime and installs the bridge extension once, queuing callers until
 * the install finishes. runtime() caches its first result. withBridge answers at once when the
 * bridge is cached. Otherwise it queues the callback and starts an install only if none is already
 * running. Success and failure both clear the running flag and drain the queue. After a failure
 * bridge stays null, so a later call starts a fresh install.
 */
package com.dorvetor.register

import android.content.Context
import android.util.Log
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoRuntimeSettings
import org.mozilla.geckoview.WebExtension

/**
 * The single GeckoRuntime for the whole process, plus the bridge extension,
 * which is installed once and handed to everyone who asks for it.
 */
object Engine {

    // Name of the bundled browser engine.
    const val NAME = "built-in (Firefox engine 140)"

    private var runtime: GeckoRuntime? = null
    private var bridge: WebExtension? = null
    /**
     * Set while ensureBuiltIn is in flight so that concurrent callers only queue.
     */
    private var installing = false
    private val waiting = mutableListOf<(WebExtension?) -> Unit>()

    fun runtime(context: Context): GeckoRuntime {
        // Later calls get this same runtime whatever context they pass.
        runtime?.let { return it }
        val r = GeckoRuntime.create(
            context.applicationContext,
            GeckoRuntimeSettings.Builder()
                .consoleOutput(false)
                .aboutConfigEnabled(false)
                .build()
        )
        runtime = r
        return r
    }

    /** Runs [ready] with the bridge extension once it's installed, or with null if installing failed. */
    fun withBridge(context: Context, ready: (WebExtension?) -> Unit) {
        bridge?.let { ready(it); return }
        waiting.add(ready)
        // Example: if two screens ask before the install ends, the first starts ensureBuiltIn and
        // the second only queues; both callbacks run when it completes.
        if (installing) return
        installing = true
        runtime(context).webExtensionController
            .ensureBuiltIn("resource://android/assets/bridge/", "bridge@dorvetor.com")
            .accept(
                { ext ->
                    bridge = ext
                    installing = false
                    // bridge is already set here, so a callback that calls withBridge again is
                    // answered immediately instead of being queued.
                    waiting.toList().forEach { it(ext) }
                    waiting.clear()
                },
                { e ->
                    Log.e("RosettaRegister", "Bridge didn't install", e)
                    installing = false
                    waiting.toList().forEach { it(null) }
                    waiting.clear()
                }
            )
    }
}
