/*
 * The register screen as Android starts it: the first run, the page it loads and reloads, its
 * Menu, and the bridge between the register page and the card reader, the customer screen, the
 * receipt printer and the scale.
 */
package com.dorvetor.register

import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.usb.UsbManager
import android.os.Looper
import android.util.Base64
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.dorvetor.register.stubs.ShadowUsbConnection
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoView
import org.mozilla.geckoview.WebExtension
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDisplayManager

/**
 * Each test builds MainActivity through Robolectric, with ShadowUsbConnection in place of the USB
 * connection: prints land in its paper buffer, and scale reads report its weight.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbConnection::class])
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun firstRunOpensSettingsOverTheRegisterPage() {
        assertTrue(app is RegisterApplication)
        // Even on a first run, the register page loads from the default address, and Register
        // settings is started over it with firstRun set.
        val main = start()
        assertEquals("${Prefs.DEFAULT_URL}/register", page(main.window.decorView))
        // nextStartedActivity takes the oldest started intent off the queue. The second start, now
        // configured, starts nothing, so the queue is empty there.
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)
        assertTrue(settings.getBooleanExtra("firstRun", false))

        Prefs(app).configured = true
        start()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun menuOpensSettingsAndASaveReloadsThePage() {
        Prefs(app).configured = true
        // The controller is kept so the activity can be paused while Register settings is open and
        // resumed after the save.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val menu = RoboMenu(main)
        main.onCreateOptionsMenu(menu)
        assertEquals("Register settings", menu.getItem(0).title)
        main.onOptionsItemSelected(menu.getItem(0))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)

        // Pausing first means the later resume runs onResume again. The save bumps the revision,
        // so that resume reloads the page from the new address, which is stored without its
        // trailing slash.
        controller.pause()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        // The first EditText on the settings screen is the address field.
        views<EditText>(settings.window.decorView).first().setText("https://shop.example/")
        views<Button>(settings.window.decorView).first { it.text == "Save and open the register" }.performClick()
        assertTrue(settings.isFinishing)
        controller.resume()
        assertEquals("https://shop.example/register", page(main.window.decorView))
    }

    @Test
    fun cardCommandComesBackAsCardEvent() {
        // start idles the main looper, and by then the register page has connected and port is
        // set.
        val port = start().port!!
        send(port, "card", JSONObject().put("cmd", "status"))
        // A status command is answered with a card event whose event is status, the last card
        // message posted.
        assertEquals("status", JSONObject(received(port, "card").last()).getString("event"))
    }

    @Test
    fun customerScreenGetsTheNewestDisplayAndAnswersTheRegister() {
        // A second display flagged as a presentation display is what onResume picks for the
        // customer screen. customerScreen is not set here, yet the screen appears.
        val second = ShadowDisplayManager.addDisplay("w1280dp-h800dp", Display.TYPE_EXTERNAL)
        shadowOf(app.getSystemService(DisplayManager::class.java)!!.getDisplay(second)).setFlags(Display.FLAG_PRESENTATION)
        val main = start()
        val screen = main.customer!!
        assertEquals("${Prefs.DEFAULT_URL}/register/display", page(screen.window!!.decorView))
        val customer = screen.port!!
        // A display message from the register page goes through customer.deliver and reaches the
        // customer page's port unchanged.
        send(main.port!!, "display", JSONObject().put("total", 1))
        assertEquals(listOf("{\"total\":1}"), received(customer, "display"))

        // Before its page connects, a screen only keeps deliveries; the newest goes out on connecting.
        val early = CustomerScreen(main, screen.display, Prefs.DEFAULT_URL).apply { show() }
        early.deliver("{\"total\":2}")
        early.deliver("{\"total\":3}")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("{\"total\":3}"), received(early.port!!, "display"))

        // Only toRegister messages are passed to the register page, as customer messages. The
        // other type is dropped.
        customer.fromPage(JSONObject().put("type", "toRegister").put("json", "{\"tip\":1}"))
        customer.fromPage(JSONObject().put("type", "other").put("json", "{}"))
        assertEquals(listOf("{\"tip\":1}"), received(main.port!!, "customer"))
    }

    @Test
    fun printAndDrawerReachThePrinterWithAnAnswerEach() {
        // The printer is attached with permission already granted, so send skips the permission
        // request. The paper buffer is static, so it is cleared first.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(ShadowUsbConnection.printer(), true)
        ShadowUsbConnection.paper.reset()
        val port = start().port!!
        send(port, "print", JSONObject().put("bytes", Base64.encodeToString("Hello\n".toByteArray(), Base64.NO_WRAP)))
        send(port, "drawer", JSONObject())
        // Each answer comes from ReceiptPrinter's worker through runOnUiThread, so the looper is
        // run until both have arrived.
        until { received(port, "printed").size == 2 }
        received(port, "printed").forEach { assertEquals("{\"ok\":true,\"message\":\"Sent to the printer.\"}", it) }
        // Both jobs reach the paper in the order they were sent. The drawer bytes equal
        // drawerKick(0), so the default drawer pin is not 1.
        assertArrayEquals("Hello\n".toByteArray() + ReceiptPrinter.drawerKick(0), ShadowUsbConnection.paper.toByteArray())
    }

    @Test
    fun scaleOnSendsReadingsAndOffStopsThem() {
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(ShadowUsbConnection.scaleCable(), true)
        ShadowUsbConnection.weight = 2.0
        val port = start().port!!
        send(port, "scale", JSONObject().put("on", true))
        // This is a real sleep, because readings come from UsbScale's own thread rather than the
        // looper.
        Thread.sleep(500)
        send(port, "scale", JSONObject().put("on", false))
        val readings = received(port, "scale")
        val last = JSONObject(readings.last())
        assertEquals("ok", last.getString("state"))
        assertEquals("FTDI FT232R USB UART", last.getString("device"))
        assertEquals("2.00 lb, steady", last.getString("text"))
        // After a further wait and a looper run, the count is unchanged, so no reading was posted
        // after the scale was turned off.
        Thread.sleep(400)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(readings.size, received(port, "scale").size)
    }

    /**
     * The looper is idled after setup so that the bridge and any customer screen have connected
     * before the test goes on.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    private fun send(port: WebExtension.Port, type: String, json: JSONObject) {
        port.fromPage(JSONObject().put("type", type).put("json", json.toString()))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The json of each message of [type] that the app posted to the page. */
    private fun received(port: WebExtension.Port, type: String) =
        port.posted.filter { it.getString("type") == type }.map { it.getString("json") }

    /**
     * Runs the looper and checks up to 100 times, about two seconds in all. On timeout it returns
     * quietly, and the caller's assertions then fail.
     */
    private fun until(done: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    /**
     * The address last loaded by the one GeckoView under root.
     */
    private fun page(root: View) = views<GeckoView>(root).single().session!!.uri

    private inline fun <reified T : View> views(root: View): List<T> = all(root).filterIsInstance<T>()

    /**
     * Every view under v, depth first, with each parent before its children.
     */
    private fun all(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
}
