/*
 * A stand-in for GeckoView, holding only what the register calls. There is no browser engine:
 * sessions only remember the address they show, and the extension's Port stands in for the page
 * at its other end. It records what the app posts to the page and lets a test play the page.
 * ensureBuiltIn really reads the extension's manifest.json from the app's assets. Once a session
 * has a page and a message delegate, it connects a Port on the main looper, as the bridge's
 * content script would. Loading another page or closing the session disconnects that Port.
 */
package org.mozilla.geckoview

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import org.json.JSONObject

/** Flags for a runtime. The stand-in keeps them but nothing reads them. */
class GeckoRuntimeSettings private constructor(
    internal val consoleOutput: Boolean,
    internal val aboutConfigEnabled: Boolean,
) {
    class Builder {
        private var consoleOutput = false
        private var aboutConfigEnabled = false

        fun consoleOutput(enabled: Boolean): Builder = apply { consoleOutput = enabled }

        fun aboutConfigEnabled(enabled: Boolean): Builder = apply { aboutConfigEnabled = enabled }

        fun build() = GeckoRuntimeSettings(consoleOutput, aboutConfigEnabled)
    }
}

class GeckoRuntime private constructor(context: Context, internal val settings: GeckoRuntimeSettings) {

    val webExtensionController = WebExtensionController(context)

    companion object {
        @JvmStatic
        fun create(context: Context, settings: GeckoRuntimeSettings) = GeckoRuntime(context, settings)
    }
}

/**
 * A result that is already settled when it is returned. accept calls [onValue] or [onException]
 * straight away, on the caller's thread.
 */
class GeckoResult<T> internal constructor(private val result: Result<T>) {

    fun accept(onValue: (T) -> Unit, onException: (Throwable) -> Unit) {
        result.fold(onValue, onException)
    }
}

/** The runtime's extension installer. */
class WebExtensionController internal constructor(private val context: Context) {

    /**
     * Only resource://android/assets/NAME/ addresses are understood, meaning the app's assets
     * folder NAME. The result holds the extension when NAME/manifest.json exists and parses as
     * JSON. Otherwise, including for any other kind of address, it holds the exception.
     */
    fun ensureBuiltIn(uri: String, id: String): GeckoResult<WebExtension> = GeckoResult(runCatching {
        require(uri.startsWith(ASSETS)) { "Not a built-in extension address: $uri" }
        val folder = uri.removePrefix(ASSETS).trimEnd('/')
        val manifest = context.assets.open("$folder/manifest.json").bufferedReader().use { it.readText() }
        JSONObject(manifest)
        WebExtension(id, uri)
    })

    private companion object {
        const val ASSETS = "resource://android/assets/"
    }
}

/** An installed extension, and the port through which it talks to the app. */
class WebExtension(val id: String, val location: String) {

    interface MessageDelegate {
        /** A page's content script opened a port to the native app. */
        fun onConnect(port: Port) {}
    }

    interface PortDelegate {
        fun onPortMessage(message: Any, port: Port) {}

        fun onDisconnect(port: Port) {}
    }

    /**
     * The app's end of a port, which also plays the page at the other end. A port starts
     * connected and disconnects once, from either side. After that it drops messages both ways.
     */
    class Port {

        /** What the app posted to the page, oldest first. Each entry is a copy taken when it was posted. */
        val posted: MutableList<JSONObject> = mutableListOf()

        private var delegate: PortDelegate? = null
        private var connected = true

        fun setDelegate(delegate: PortDelegate?) {
            this.delegate = delegate
        }

        fun postMessage(message: JSONObject) {
            if (connected) posted.add(JSONObject(message.toString()))
        }

        /** The page sends [message] to the app. It reaches the delegate's onPortMessage at once. */
        fun fromPage(message: Any) {
            if (connected) delegate?.onPortMessage(message, this)
        }

        /** The page closes the port, and the delegate's onDisconnect runs at once. */
        fun closeFromPage() = disconnect()

        internal fun disconnect() {
            if (!connected) return
            connected = false
            delegate?.onDisconnect(this)
        }
    }
}

/**
 * One browser tab. It shows [uri] while open, and it gives each page one Port to the message
 * delegate's native app.
 */
class GeckoSession {

    /** The address of the page shown. It is null before the first loadUri and after close. */
    var uri: String? = null
        private set

    val webExtensionController = SessionController()

    private var runtime: GeckoRuntime? = null
    private var delegate: WebExtension.MessageDelegate? = null
    /** This page's port. It stays set after the page closes it, so the page doesn't connect again. */
    private var port: WebExtension.Port? = null
    /**
     * Counts pages. A connect that was posted for an earlier page, or before close, finds it
     * changed and does nothing.
     */
    private var page = 0

    fun open(runtime: GeckoRuntime) {
        this.runtime = runtime
    }

    fun close() {
        leavePage()
        uri = null
        runtime = null
    }

    /** Shows [uri], first disconnecting the previous page's port. The connect is posted only while open. */
    fun loadUri(uri: String) {
        leavePage()
        this.uri = uri
        connectLater()
    }

    private fun leavePage() {
        page++
        port?.disconnect()
        port = null
    }

    private fun connectLater() {
        if (runtime == null || uri == null) return
        val forPage = page
        Handler(Looper.getMainLooper()).post { if (page == forPage) connect() }
    }

    private fun connect() {
        val d = delegate ?: return
        if (port != null) return
        val p = WebExtension.Port()
        port = p
        d.onConnect(p)
    }

    /** The session's side of the extensions: which delegate its pages connect to. */
    inner class SessionController {

        /**
         * Sets [delegate] as the one that pages connect to, replacing any earlier delegate. A page
         * that is already shown and has no port yet connects to it. The stand-in keeps one
         * delegate per session and doesn't check [extension] or [nativeApp].
         */
        fun setMessageDelegate(
            @Suppress("UNUSED_PARAMETER") extension: WebExtension,
            delegate: WebExtension.MessageDelegate?,
            @Suppress("UNUSED_PARAMETER") nativeApp: String,
        ) {
            this@GeckoSession.delegate = delegate
            if (port == null) connectLater()
        }
    }
}

/** A View that would draw its session's page. The stand-in draws nothing. */
class GeckoView(context: Context) : View(context) {

    var session: GeckoSession? = null
}
