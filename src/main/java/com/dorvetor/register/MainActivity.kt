/*
 * The register screen, where the app starts. A first run opens Register settings over it. It shows
 * the register page in a GeckoView joined to the bridge, as CustomerScreen does, and passes the
 * page's messages on to the card reader, the customer screen, the receipt printer and the scale,
 * each answer going back to the page over the same port as {"type", "json"}. Each resume with a
 * settings revision it hasn't loaded yet loads the page again from the saved address and shows or
 * drops the customer screen.
 */
package com.dorvetor.register

import android.app.Activity
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import org.json.JSONObject
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoView
import org.mozilla.geckoview.WebExtension

/** The register page, with the hardware around it. */
class MainActivity : Activity() {

    private lateinit var prefs: Prefs
    private val session = GeckoSession()
    /** The register page's bridge port; null until the page connects. */
    var port: WebExtension.Port? = null
    /** Shown on a presentation display while Prefs.customerScreen is on. */
    var customer: CustomerScreen? = null
    /** The settings revision the page was last loaded for; -1 before the first load. */
    private var loaded = -1

    /** Every scale reading goes to the page, switched to the UI thread first. */
    private val scaleListener = UsbScale.Listener { state, answer, device ->
        runOnUiThread {
            toPage("scale", JSONObject().put("state", state).put("answer", answer).put("device", device)
                .put("text", UsbScale.plain(state, answer)).toString())
        }
    }

    private val bridge = object : WebExtension.MessageDelegate {
        override fun onConnect(p: WebExtension.Port) {
            port = p
            p.setDelegate(object : WebExtension.PortDelegate {
                override fun onPortMessage(message: Any, port: WebExtension.Port) {
                    val msg = message as? JSONObject ?: return
                    fromRegister(msg.optString("type"), msg.optString("json"))
                }

                override fun onDisconnect(port: WebExtension.Port) {
                    if (this@MainActivity.port === port) this@MainActivity.port = null
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        session.open(Engine.runtime(this))
        setContentView(GeckoView(this).apply { session = this@MainActivity.session })
        CardTerminal.sink = { toPage("card", it.toString()) }
        if (!prefs.configured) {
            startActivity(Intent(this, SettingsActivity::class.java).putExtra("firstRun", true))
        }
    }

    override fun onResume() {
        super.onResume()
        // Every save in Register settings bumps the revision, so coming back from a save reloads.
        if (prefs.revision == loaded) return
        loaded = prefs.revision
        Engine.withBridge(this) { ext ->
            if (ext != null) session.webExtensionController.setMessageDelegate(ext, bridge, "browser")
            session.loadUri("${prefs.baseUrl}/register")
        }
        customer?.dismiss()
        customer = null
        val display = (getSystemService(DISPLAY_SERVICE) as DisplayManager)
            .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()
        if (prefs.customerScreen && display != null) {
            customer = CustomerScreen(this, display, prefs.baseUrl).also { it.show() }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(R.string.settings_title)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        startActivity(Intent(this, SettingsActivity::class.java))
        return true
    }

    /** What the customer page sent, passed on to the register page. */
    fun fromCustomerScreen(json: String) = toPage("customer", json)

    private fun fromRegister(type: String, json: String) {
        when (type) {
            "card" -> CardTerminal.command(this, JSONObject(json))
            "display" -> customer?.deliver(json)
            "print" -> print(Base64.decode(JSONObject(json).optString("bytes"), Base64.DEFAULT))
            "drawer" -> print(ReceiptPrinter.drawerKick(prefs.drawerPin))
            "scale" -> if (JSONObject(json).optBoolean("on")) UsbScale.listen(this, scaleListener)
                else UsbScale.stop(scaleListener)
        }
    }

    /** One printed answer for each print or drawer message. */
    private fun print(bytes: ByteArray) {
        ReceiptPrinter.print(this, prefs, bytes) { ok, message ->
            runOnUiThread { toPage("printed", JSONObject().put("ok", ok).put("message", message).toString()) }
        }
    }

    private fun toPage(type: String, json: String) {
        port?.postMessage(JSONObject().put("type", type).put("json", json))
    }

    override fun onDestroy() {
        CardTerminal.sink = null
        UsbScale.stop(scaleListener)
        customer?.dismiss()
        customer = null
        session.close()
        super.onDestroy()
    }
}
