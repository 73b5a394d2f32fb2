/*
 * Builds the register's settings screen in code, fills each control from Prefs and writes the
 * controls back only through save(). Both test buttons and the final button call save() before
 * they act. Each radio button keeps its stored value in its tag, so save() reads the tag of the
 * checked button and not its label. onResume checks USB again for a printer and a scale each time
 * the screen returns. The scale test feeds readings through one listener, which is started and
 * stopped together with the scaleOn flag, and onPause always stops it.
 */
package com.dorvetor.register

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

/** Register settings: server address, receipt printer, cash drawer, customer screen and scale. */
class SettingsActivity : Activity() {

    private lateinit var prefs: Prefs
    private lateinit var url: EditText
    private lateinit var connection: RadioGroup
    private lateinit var host: EditText
    private lateinit var port: EditText
    private lateinit var paper: RadioGroup
    private lateinit var pin: RadioGroup
    private lateinit var result: TextView
    private lateinit var usbStatus: TextView
    private lateinit var scaleStatus: TextView
    private lateinit var scaleReading: TextView
    private lateinit var scaleButton: Button
    /**
     * True while the scale listener is registered; startScale and stopScale keep it in step with
     * the button text.
     */
    private var scaleOn = false
    private lateinit var screen: Switch

    /**
     * One listener instance is kept so that the same object passed to UsbScale.listen can later be
     * passed to UsbScale.stop. Each update is posted to the UI thread before it touches views, and
     * only the state "ok" gets the success color.
     */
    private val scaleListener = UsbScale.Listener { state, answer, _ ->
        runOnUiThread {
            scaleReading.text = UsbScale.plain(state, answer)
            scaleReading.setTextColor(Color.parseColor(if (state == "ok") "#1E7A46" else "#B42318"))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // Set by whoever starts this screen; it only adds the welcome note, and the fields are
        // filled from Prefs either way.
        val firstRun = intent.getBooleanExtra("firstRun", false)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(32), dp(28), dp(32), dp(32))
        }

        root.addView(title("Register settings"))
        if (firstRun) root.addView(note("Welcome. Check the receipt printer below and press Test print, or come back later from the register's Menu."))

        root.addView(label("Tilden Hub address"))
        url = field(prefs.baseUrl, InputType.TYPE_TEXT_VARIATION_URI).also { root.addView(it) }

        root.addView(section("Receipt printer"))
        root.addView(label("Connected by"))
        // Tags 0 and 1 stand for USB and network; any stored connection other than "network" shows
        // as USB.
        connection = radios(listOf("USB cable" to 0, "Network cable" to 1), if (prefs.printerConnection == "network") 1 else 0)
        root.addView(connection)
        usbStatus = note("")
        root.addView(usbStatus)
        root.addView(label("Printer address (IP), network only"))
        host = field(prefs.printerHost, InputType.TYPE_CLASS_TEXT).apply { hint = "e.g. 192.168.1.50 (from the printer's status sheet)" }
        root.addView(host)
        root.addView(label("Port"))
        port = field(prefs.printerPort.toString(), InputType.TYPE_CLASS_NUMBER).also { root.addView(it) }
        root.addView(label("Paper width"))
        // Tags are the column counts saved as paperColumns; if the stored count matches neither,
        // no button is checked and save() falls back to 48.
        paper = radios(listOf("80 mm" to 48, "58 mm" to 32), prefs.paperColumns).also { root.addView(it) }

        root.addView(section("Cash drawer"))
        root.addView(note("The drawer plugs into the printer's DK port. Most drawers use pin 2."))
        pin = radios(listOf("Pin 2" to 0, "Pin 5" to 1), prefs.drawerPin).also { root.addView(it) }

        root.addView(section("Customer screen"))
        screen = Switch(this).apply {
            text = "Show the customer screen on the second display"
            textSize = 17f
            isChecked = prefs.customerScreen
        }
        root.addView(screen)

        root.addView(section("Scale"))
        root.addView(
            note(
                "A checkout scale on a USB to RS-232 cable (FTDI chip), joined to the " +
                    "scale with the scale's own serial cable (or a 3-wire null modem, never " +
                    "a standard null modem adapter). Set the scale to type 5 and lb.",
            ),
        )
        scaleStatus = note("")
        root.addView(scaleStatus)
        scaleButton = Button(this).apply {
            text = "Test scale"
            // The one button both starts and stops the test, depending on scaleOn.
            setOnClickListener { if (scaleOn) stopScale() else startScale() }
        }
        root.addView(scaleButton)
        scaleReading = TextView(this).apply {
            textSize = 22f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(6), 0, 0)
        }
        root.addView(scaleReading)

        val tests = LinearLayout(this).apply { setPadding(0, dp(20), 0, 0) }
        tests.addView(Button(this).apply {
            text = "Test print"
            setOnClickListener {
                // Saving first makes the test page go out with the settings now on screen rather
                // than the ones stored earlier.
                save()
                // Printed on the test page as the connection in use.
                val shown = if (prefs.printerConnection == "usb") "USB cable" else prefs.printerHost
                test(ReceiptPrinter.testPage(prefs.paperColumns, shown), "Test page sent. Check the printer.")
            }
        })
        tests.addView(Button(this).apply {
            text = "Test drawer"
            setOnClickListener { save(); test(ReceiptPrinter.drawerKick(prefs.drawerPin), "Drawer signal sent.") }
        })
        root.addView(tests)

        result = note("")
        root.addView(result)

        root.addView(Button(this).apply {
            text = "Save and open the register"
            textSize = 18f
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#2F7D4F"))
            setPadding(dp(16), dp(14), dp(16), dp(14))
            // Saves and closes this screen, returning to the one that started it.
            setOnClickListener { save(); finish() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(24) })

        root.addView(section("About this register"))
        // Only the Android release is read at run time; the rest of this line is fixed text.
        root.addView(note("Tilden Till 2.3.0 \u00b7 Android ${Build.VERSION.RELEASE} \u00b7 Web engine: ${Engine.NAME}"))
        root.addView(Button(this).apply {
            text = "Open Android settings"
            setOnClickListener { startActivity(Intent(android.provider.Settings.ACTION_SETTINGS)) }
        })

        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#F7F6F2"))
            addView(root)
        })
    }

    /**
     * Runs every time the screen comes back, so plugging a cable in and returning refreshes both
     * status lines.
     */
    override fun onResume() {
        super.onResume()
        val device = UsbPrinter.find(this)
        usbStatus.text = if (device != null)
            "USB printer found: ${UsbPrinter.describe(device)}"
        else
            "No USB printer found. Plug the printer's USB cable into the register (and turn the printer on)."
        usbStatus.setTextColor(Color.parseColor(if (device != null) "#1E7A46" else "#5D655F"))
        val scale = UsbScale.find(this)
        scaleStatus.text = if (scale != null)
            "Scale cable found: ${UsbScale.describe(scale)}. Put something on the scale and press Test scale."
        else
            "No scale cable found. Plug the scale's USB cable into the register."
        scaleStatus.setTextColor(Color.parseColor(if (scale != null) "#1E7A46" else "#5D655F"))
    }

    override fun onPause() {
        // Stops the scale test so the listener does not keep running while the screen is hidden;
        // when no test is on, stopScale returns at once.
        stopScale()
        super.onPause()
    }

    private fun startScale() {
        scaleOn = true
        scaleButton.text = "Stop"
        scaleReading.text = "Asking the scale…"
        scaleReading.setTextColor(Color.parseColor("#5D655F"))
        // The reading line shows the waiting message until the listener's first update replaces
        // it.
        UsbScale.listen(this, scaleListener)
    }

    private fun stopScale() {
        // This guard makes repeated calls, such as the one from onPause, harmless.
        if (!scaleOn) return
        scaleOn = false
        scaleButton.text = "Test scale"
        UsbScale.stop(scaleListener)
    }

    private fun save() {
        // A blank address is replaced by a fixed default instead of being stored empty.
        prefs.baseUrl = url.text.toString().ifBlank { "https://app.tilden-hub.example" }
        // Reads the tag of the checked button; if nothing is checked or the tag is not an Int, the
        // connection is saved as USB.
        prefs.printerConnection = if ((connection.findViewById<RadioButton>(connection.checkedRadioButtonId)?.tag as? Int) == 1) "network" else "usb"
        prefs.printerHost = host.text.toString()
        // Non-numeric or out-of-range input becomes 9100: "abc" and "70000" both give 9100, while
        // "9101" is kept.
        prefs.printerPort = port.text.toString().toIntOrNull()?.takeIf { it in 1..65535 } ?: 9100
        // The same tag lookup as the connection; without a checked Int tag, paper falls back to 48
        // columns and the drawer pin to 0.
        prefs.paperColumns = (paper.findViewById<RadioButton>(paper.checkedRadioButtonId)?.tag as? Int) ?: 48
        prefs.drawerPin = (pin.findViewById<RadioButton>(pin.checkedRadioButtonId)?.tag as? Int) ?: 0
        prefs.customerScreen = screen.isChecked
        prefs.configured = true
        // Bumped on every save, so each save yields a new value even when no field changed.
        prefs.revision++
    }

    /**
     * Sends the bytes through ReceiptPrinter using the just-saved prefs, then shows okText on
     * success or the printer's own message on failure, each in its matching color.
     */
    private fun test(bytes: ByteArray, okText: String) {
        result.text = "Sending…"
        ReceiptPrinter.print(this, prefs, bytes) { ok, msg ->
            runOnUiThread { result.text = if (ok) okText else msg; result.setTextColor(Color.parseColor(if (ok) "#1E7A46" else "#B42318")) }
        }
    }

    /**
     * Converts dp to pixels by the screen density and truncates the result: at density 1.5, dp(5)
     * is 7.5 and becomes 7.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun title(s: String) = TextView(this).apply { text = s; textSize = 28f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.parseColor("#1D2420")) }
    private fun section(s: String) = TextView(this).apply { text = s; textSize = 20f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.parseColor("#1D2420")); setPadding(0, dp(24), 0, dp(4)) }
    private fun label(s: String) = TextView(this).apply { text = s; textSize = 15f; setTextColor(Color.parseColor("#5D655F")); setPadding(0, dp(10), 0, 0) }
    private fun note(s: String) = TextView(this).apply { text = s; textSize = 15f; setTextColor(Color.parseColor("#5D655F")); setPadding(0, dp(8), 0, 0) }
    private fun field(value: String, type: Int) = EditText(this).apply { setText(value); inputType = type; textSize = 18f; setSingleLine(); layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) }
    /**
     * Builds a horizontal group in which each button keeps its value in tag and gets a generated
     * id, so that check() and save() can find it. The button whose value equals current is
     * checked, and if none matches, the group starts with nothing checked.
     */
    private fun radios(options: List<Pair<String, Int>>, current: Int) = RadioGroup(this).apply {
        orientation = RadioGroup.HORIZONTAL
        gravity = android.view.Gravity.START
        options.forEach { (text, value) ->
            val button = RadioButton(context).apply { this.text = text; textSize = 17f; tag = value; id = View.generateViewId() }
            addView(button)
            if (value == current) check(button.id)
        }
    }
}
