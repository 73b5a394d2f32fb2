/*
 * The start command (README): the host's part, under Robolectric, which is Android's host here. It
 * starts the app from its manifest with a second display, the USB receipt printer and the scale
 * cable attached (the stand-ins in stubs/), launches the launcher's activity and prints the screen
 * that shows. Then it acts as the two web pages, the scale and the card reader's network, one line
 * of standard input at a time, and after each line prints what the app sent to the pages and to
 * the printer.
 */
package com.dorvetor.register

import android.app.Activity
import android.hardware.display.DisplayManager
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorvetor.register.stubs.ShadowUsbConnection
import com.stripe.stripeterminal.Terminal
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoView
import org.mozilla.geckoview.WebExtension
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager
import java.time.Duration
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbConnection::class])
class Start {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    /** How many of each port's messages and of the paper's bytes are printed already. */
    private val seen = HashMap<WebExtension.Port, Int>()
    private var printed = 0
    private val pages = HashMap<String, String?>()

    @Test
    fun run() {
        val second = ShadowDisplayManager.addDisplay("w1280dp-h800dp", Display.TYPE_EXTERNAL)
        shadowOf(app.getSystemService(DisplayManager::class.java)!!.getDisplay(second)).setFlags(Display.FLAG_PRESENTATION)
        shadowOf(app.getSystemService(UsbManager::class.java)).apply {
            addOrUpdateUsbDevice(ShadowUsbConnection.printer(), true)
            addOrUpdateUsbDevice(ShadowUsbConnection.scaleCable(), true)
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<MainActivity>
        main = Robolectric.buildActivity(launcher, launch).setup().get()
        val next = shadowOf(app).nextStartedActivity
        show(if (next == null) main else Robolectric.buildActivity(SettingsActivity::class.java, next).setup().get())
        settle()

        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine() ?: break
            val (word, rest) = split(line)
            when (word) {
                "register", "customer" -> {
                    val (type, json) = split(rest)
                    val port = if (word == "register") main.port else main.customer?.port
                    port?.fromPage(JSONObject().put("type", type).put("json", json))
                        ?: println("no $word page is connected")
                }
                "weight" -> ShadowUsbConnection.weight = rest.toDouble()
                "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((rest.toDouble() * 1000).toLong()))
                "offline", "online" -> Terminal.setSimulatedNetwork(word == "online")
                "" -> {}
                else -> println("unknown line: $line")
            }
            settle()
        }
    }

    private fun split(s: String) = s.trim().split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }

    private fun show(screen: Activity) {
        println("screen: ${screen.title}")
        texts(screen.findViewById<View>(android.R.id.content)!!)
    }

    private fun texts(v: View) {
        if (v is TextView && v.text.isNotBlank()) println("  ${v.text}")
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i))
    }

    /** Runs what is due on the main thread for about a second, printing what comes out. */
    private fun settle() {
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idle()
            report("register", main.window.decorView)
            main.customer?.let { report("customer", it.window!!.decorView) }
            val paper = ShadowUsbConnection.paper.toByteArray()
            if (paper.size > printed) println("printer: " + readable(paper.copyOfRange(printed, paper.size)))
            printed = paper.size
            Thread.sleep(100)
        }
    }

    private fun report(page: String, root: View) {
        val session = find(root)?.session
        if (pages[page] != session?.uri) println("$page page: ${session?.uri}")
        pages[page] = session?.uri
        val port = (if (page == "register") main.port else main.customer?.port) ?: return
        val posted = port.posted.toList()
        for (m in posted.drop(seen[port] ?: 0)) println("to $page: ${m.optString("type")} ${m.optString("json")}")
        seen[port] = posted.size
    }

    private fun find(v: View): GeckoView? = v as? GeckoView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /** Printable text as text, other bytes in hex. */
    private fun readable(bytes: ByteArray) = bytes.joinToString("") {
        val b = it.toInt() and 0xFF
        if (b in 0x20..0x7E) b.toChar().toString() else "<%02X>".format(b)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Start::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
