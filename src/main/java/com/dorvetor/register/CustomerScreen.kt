/*
 * Shows a web page on a secondary display inside a GeckoView and passes messages both ways through
 * the bridge extension's port. onCreate opens a session on the shared runtime and waits for the
 * bridge. It sets a message delegate before loading the page, so the page's connection arrives at
 * onConnect. deliver records each payload and posts it only while a port exists, and onConnect
 * sends the recorded one again. onStop closes the session and drops the port.
 */
package com.dorvetor.register

import android.app.Presentation
import android.os.Bundle
import android.view.Display
import android.view.View
import android.view.WindowManager
import org.json.JSONObject
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoView
import org.mozilla.geckoview.WebExtension

/**
 * The customer-facing page, shown on a secondary `Display`.
 */
class CustomerScreen(
    val main: MainActivity,
    display: Display,
    private val url: String,
) : Presentation(main, display) {

    /**
     * Kept so onStop can close it; it is null again after stopping.
     */
    private var session: GeckoSession? = null
    var port: WebExtension.Port? = null
    // The screen can open before the page exists: the last delivery goes out
    // again the moment the bridge port comes up.
    var last: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the customer display from dimming or locking.
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val view = GeckoView(context).apply {
            // Hide the status and navigation bars.
            systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
        setContentView(view)

        val s = GeckoSession()
        s.open(Engine.runtime(main))
        view.session = s
        session = s

        // loadUri runs even when ext is null, so the page still loads without the bridge; port
        // then stays null and deliver only records payloads.
        Engine.withBridge(main) { ext ->
            if (ext != null) {
                s.webExtensionController.setMessageDelegate(
                    ext,
                    object : WebExtension.MessageDelegate {
                        override fun onConnect(p: WebExtension.Port) {
                            port = p
                            p.setDelegate(object : WebExtension.PortDelegate {
                                override fun onPortMessage(message: Any, port: WebExtension.Port) {
                                    // Anything that isn't a JSONObject is ignored, and only
                                    // messages typed "toRegister" reach the register, carrying
                                    // their "json" field.
                                    val msg = message as? JSONObject ?: return
                                    if (msg.optString("type") == "toRegister") {
                                        main.fromCustomerScreen(msg.optString("json"))
                                    }
                                }

                                override fun onDisconnect(port: WebExtension.Port) {
                                    // Clears the field only if the closing port is still the
                                    // current one, so a late disconnect of an older port can't
                                    // drop a newer port.
                                    if (this@CustomerScreen.port === port) this@CustomerScreen.port = null
                                }
                            })
                            // Whatever the register pushed while the page was
                            // still loading catches up now.
                            last?.let { deliver(it) }
                        }
                    },
                    "browser",
                )
            }
            s.loadUri("$url/register/display")
        }
    }

    /** Push a display payload to the customer's page. */
    fun deliver(json: String) {
        // Recorded before the null check, so a payload sent before connection is replayed later;
        // each call overwrites it, so only the newest is replayed.
        last = json
        port?.postMessage(JSONObject().put("type", "display").put("json", json))
    }

    override fun onStop() {
        // Once stopped, port is null and deliver only updates last.
        session?.close()
        session = null
        port = null
        super.onStop()
    }
}
