/*
 * Register settings (SettingsActivity), started as MainActivity starts it, with the USB stand-ins
 * from stubs/ (the EPSON printer and the FTDI scale cable) or a local TCP listener as the printer;
 * then the rules those jobs rest on: UsbScale.plain, ReceiptPrinter.drawerKick and Prefs' clean-up.
 * The screen has no view ids, so views are found by their text in layout order. ReceiptPrinter and
 * UsbScale answer from their own threads, so results are awaited on the main looper. UsbScale,
 * ReceiptPrinter and ShadowUsbConnection are static and outlive a test: the paper is cleared
 * before each test and every scale test stops the scale before it ends.
 */
package com.dorvetor.register

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import com.dorvetor.register.stubs.ShadowUsbConnection
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbConnection::class])
class SettingsActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    /**
     * The text colours the screen uses for a success line and for a failure line.
     */
    private val green = Color.parseColor("#1E7A46")
    private val red = Color.parseColor("#B42318")

    @Before
    fun clearPaper() = ShadowUsbConnection.paper.reset()

    /**
     * Each device is added with permission already granted, so no permission request is made.
     */
    private fun attach(vararg devices: UsbDevice) =
        devices.forEach { shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(it, true) }

    /**
     * Starts the screen with the firstRun extra, as MainActivity sends it. The controller is
     * returned so a test can pause and resume the screen.
     */
    private fun start(firstRun: Boolean = false): ActivityController<SettingsActivity> =
        Robolectric.buildActivity(SettingsActivity::class.java,
            Intent(app, SettingsActivity::class.java).putExtra("firstRun", firstRun)).setup()

    /** Every view on the screen, in layout order. */
    private fun Activity.views(): List<View> {
        // Depth first, with each parent before its children, so the order follows the layout and a
        // view's neighbour is the next view on screen.
        fun walk(v: View): List<View> =
            listOf(v) + (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } }.orEmpty()
        return walk(window.decorView)
    }

    /** The address, printer host and port fields, in that order. */
    private fun Activity.fields() = views().filterIsInstance<EditText>()

    /** The first view of type T whose text starts with [text], or null. */
    private inline fun <reified T : TextView> Activity.find(text: String): T? =
        views().filterIsInstance<T>().firstOrNull { it.text.startsWith(text) }

    /** Clicks the button, radio button or switch labelled [text]. */
    private fun Activity.press(text: String) {
        // If no view's text starts with text, the !! fails the test with a null pointer exception.
        find<TextView>(text)!!.performClick()
    }

    /** Runs the main looper until a line starting with [text] shows, for up to about five seconds. */
    private fun Activity.await(text: String): TextView {
        // 250 rounds of one looper run plus a 20 ms sleep.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            find<TextView>(text)?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no line \"$text\" on the screen")
    }

    /**
     * Counts live threads named scale, the name UsbScale's polling thread has in these tests.
     */
    private fun polling() = Thread.getAllStackTraces().keys.count { it.name == "scale" && it.isAlive }

    /** Presses Stop; the readings end once UsbScale's polling thread has ended. */
    private fun stopScale(button: Button) {
        button.performClick()
        // Waits up to about three seconds (150 × 20 ms) for the polling thread to end. It then
        // runs the readings that thread already posted, so the screen shows the last one.
        repeat(150) { if (polling() > 0) Thread.sleep(20) }
        assertEquals("the scale was still polling after Stop", 0, polling())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun fieldsShowWhatIsSavedAndFirstRunWelcomes() {
        // Every value is set away from what a fresh install shows, so the test can tell the screen
        // read the saved values.
        prefs.baseUrl = "https://shop.example/api"; prefs.printerConnection = "network"; prefs.printerHost = "printer-1.local"
        prefs.printerPort = 9101; prefs.paperColumns = 32; prefs.drawerPin = 1; prefs.customerScreen = false
        val a = start(firstRun = true).get()
        assertEquals(listOf("https://shop.example/api", "printer-1.local", "9101"), a.fields().map { it.text.toString() })
        // Saved values are shown as labels: network shows as Network cable, 32 paper columns as 58
        // mm, and drawerPin 1 as Pin 5.
        assertEquals(listOf("Network cable", "58 mm", "Pin 5"), a.views().filterIsInstance<RadioButton>().filter { it.isChecked }.map { it.text })
        assertFalse(a.views().filterIsInstance<Switch>().single().isChecked)
        assertNotNull(a.find<TextView>("Welcome."))
    }

    @Test
    fun saveAndOpenSavesTheScreenAndFinishes() {
        // Starting at revision 4 shows that one save bumps it to exactly 5. MainActivity's
        // onResume reloads the page on that change.
        prefs.revision = 4
        val a = start().get()
        assertNull("welcome note without firstRun", a.find<TextView>("Welcome."))
        val (address, host, port) = a.fields()
        // Bad input falls back on save: a blank address becomes the default address, and the port
        // abc becomes 9100.
        address.setText("  "); host.setText("printer-2.local"); port.setText("abc")
        // Pressing the switch leaves customerScreen off, so the switch starts checked for these
        // settings.
        listOf("Network cable", "58 mm", "Pin 5", "Show the customer screen").forEach { a.press(it) }
        a.press("Save and open the register")
        assertEquals("https://app.tilden-hub.example", prefs.baseUrl)
        assertEquals("network", prefs.printerConnection)
        assertEquals("printer-2.local", prefs.printerHost)
        assertEquals(9100, prefs.printerPort)
        assertEquals(32, prefs.paperColumns)
        assertEquals(1, prefs.drawerPin)
        assertFalse(prefs.customerScreen)
        assertTrue(prefs.configured)
        assertEquals(5, prefs.revision)
        assertTrue(a.isFinishing)
    }

    @Test
    fun openAndroidSettings() {
        val a = start().get()
        a.press("Open Android settings")
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun usbStatusLinesNameWhatIsPluggedInWhenTheScreenReturns() {
        val screen = start()
        val a = screen.get()
        // With nothing attached, both USB lines say so. After attaching, only a pause and resume
        // makes the screen look again and name the devices.
        assertNotNull(a.find<TextView>("No USB printer found."))
        assertNotNull(a.find<TextView>("No scale cable found."))
        attach(ShadowUsbConnection.printer(), ShadowUsbConnection.scaleCable())
        screen.pause().resume()
        assertEquals("USB printer found: EPSON TM-T20III", a.find<TextView>("USB printer found")!!.text.toString())
        assertNotNull(a.find<TextView>("Scale cable found: FTDI FT232R USB UART."))
    }

    @Test
    fun testPrintOverUsbPutsTheTestPageOnThePaper() {
        attach(ShadowUsbConnection.printer())
        val a = start().get()
        a.press("Test print")
        // The line turns green once ReceiptPrinter's thread answers, so it is awaited rather than
        // checked at once.
        assertEquals(green, a.await("Test page sent. Check the printer.").currentTextColor)
        val paper = ShadowUsbConnection.paper.toString(Charsets.US_ASCII)
        // The test page names how the printer is connected, here USB cable.
        assertTrue(paper, "Test print" in paper && "Printer: USB cable" in paper)
    }

    @Test
    fun testDrawerPulsesTheChosenPin() {
        attach(ShadowUsbConnection.printer())
        val a = start().get()
        // Choosing Pin 5 puts drawerKick(1) on the paper, the same pairing of drawerPin 1 and Pin
        // 5 as shown above.
        a.press("Pin 5")
        a.press("Test drawer")
        a.await("Drawer signal sent.")
        assertArrayEquals(ReceiptPrinter.drawerKick(1), ShadowUsbConnection.paper.toByteArray())
    }

    @Test
    fun testPrintOverTheNetworkReachesTheListener() {
        // Port 0 takes any free port on loopback, with a backlog of one. The five-second timeout
        // makes accept throw instead of hanging if the app never connects.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            server.soTimeout = 5000
            val a = start().get()
            a.press("Network cable")
            val (_, host, port) = a.fields()
            host.setText("127.0.0.1"); port.setText(server.localPort.toString())
            a.press("Test print")
            // readBytes reads until the app closes its socket, so the whole test page is in got
            // before the check.
            val got = server.accept().use { it.getInputStream().readBytes() }.toString(Charsets.US_ASCII)
            assertTrue(got, "Test print" in got && "Printer: 127.0.0.1" in got)
            a.await("Test page sent. Check the printer.")
        }
    }

    @Test
    fun networkTestPrintReportsARefusedOrMissingPrinter() {
        // The port is bound and closed at once, so a connection to it is refused.
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val a = start().get()
        a.press("Network cable")
        val (_, host, port) = a.fields()
        host.setText("127.0.0.1"); port.setText(closed.toString())
        a.press("Test print")
        assertEquals(red, a.await("The printer at 127.0.0.1 refused the connection.").currentTextColor)
        // A blank host counts as no printer set up, and the line is shown in red.
        host.setText(" ")
        a.press("Test print")
        assertEquals(red, a.await("No receipt printer is set up on this register.").currentTextColor)
    }

    @Test
    fun testScaleShowsTheWeightUntilStop() {
        ShadowUsbConnection.weight = 2.5
        attach(ShadowUsbConnection.scaleCable())
        val a = start().get()
        val button = a.find<Button>("Test scale")!!
        button.performClick()
        assertEquals("Stop", button.text)
        // Waits, without running it, for the first reading to be posted to the main thread.
        repeat(150) { if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(20) }
        // Stop and Test scale again at once: the old thread ends after its step, and one polls.
        button.performClick(); button.performClick()
        // Two quick presses end the first polling thread and start a second. This waits up to
        // three seconds while more than one is alive, and exactly one should remain.
        repeat(150) { if (polling() > 1) Thread.sleep(20) }
        val pollers = polling()
        stopScale(button)
        assertEquals(1, pollers)
        // The reading line is the view right after the button in layout order.
        val reading = a.views().let { it[it.indexOf(button) + 1] as TextView }
        assertEquals("Test scale", button.text)
        // The last reading stays on screen after Stop, in green.
        assertEquals("2.50 lb, steady", reading.text.toString())
        assertEquals(green, reading.currentTextColor)
    }

    @Test
    fun testScaleWithNoCableSaysSo() {
        val a = start().get()
        val button = a.find<Button>("Test scale")!!
        button.performClick()
        // Gives the polling thread time to find no cable and post that before Stop.
        Thread.sleep(100)
        stopScale(button)
        val reading = a.views().let { it[it.indexOf(button) + 1] as TextView }
        assertEquals("No scale cable found. Plug the scale's USB cable into the register.", reading.text.toString())
        assertEquals(red, reading.currentTextColor)
    }

    @Test
    fun scaleMessagesAndStatusBits() {
        assertEquals("Tap OK on the message to let the register use the scale.", UsbScale.plain("permission", ""))
        assertTrue(UsbScale.plain("none", "").startsWith("No scale cable found."))
        assertTrue(UsbScale.plain("error", "").startsWith("Couldn't open the scale's cable."))
        assertTrue(UsbScale.plain("noAnswer", "").startsWith("The cable is here but the scale isn't answering."))
        // The weight is found among leading blank space and CR LF line endings, and the status
        // digits follow S.
        fun ok(status: String) = UsbScale.plain("ok", "\n  1.25LB\r\nS$status\r")
        assertEquals("1.25 lb, steady", ok("00"))
        assertEquals("1.25 lb, over capacity", ok("03")) // over capacity wins over below zero
        assertEquals("1.25 lb, below zero", ok("01"))
        assertEquals("1.25 lb, settling", ok("30")) // settling wins over at zero
        assertEquals("1.25 lb, at zero", ok("20"))
        // With two status fields, S20 then S00, the text says steady, so the later field decides.
        assertEquals("-0.40 lb, steady", UsbScale.plain("ok", "\u0002-0.40LB\r\u0002S20\u0002S00"))
        // An empty answer gives No weight, with the status read as steady.
        assertEquals("No weight, steady", UsbScale.plain("ok", ""))
    }

    @Test
    fun drawerKickPulsesConnectorOneOnlyForPinOne() {
        // Only pin 1 changes the third byte, to 1. Pin 5, like any pin other than 1, gives the pin
        // 0 bytes.
        assertArrayEquals(byteArrayOf(0x1B, 0x70, 0, 0x19, 0xFA.toByte()), ReceiptPrinter.drawerKick(0))
        assertArrayEquals(byteArrayOf(0x1B, 0x70, 1, 0x19, 0xFA.toByte()), ReceiptPrinter.drawerKick(1))
        assertArrayEquals(ReceiptPrinter.drawerKick(0), ReceiptPrinter.drawerKick(5))
    }

    @Test
    fun prefsCleanWhatTheyStore() {
        // Spaces and a trailing slash are trimmed on save.
        prefs.baseUrl = " host/api/ "
        assertEquals("host/api", prefs.baseUrl)
        // Any value other than network reads back as usb.
        prefs.printerConnection = "bluetooth"
        assertEquals("usb", prefs.printerConnection)
        prefs.printerConnection = "network"
        assertEquals("network", prefs.printerConnection)
    }
}
