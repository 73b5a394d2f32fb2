/*
 * Builds small ESC/POS payloads, such as a drawer pulse and a test page, and sends bytes either
 * over a raw TCP socket or through UsbPrinter, choosing the transport from Prefs. Both transports
 * submit their work to one single-thread executor. Jobs therefore run one at a time in submission
 * order, and a slow connection delays every job queued behind it. Each result comes back once
 * through a (success, message) callback, with the message worded for a cashier.
 */
package com.dorvetor.register

import android.content.Context
import java.io.ByteArrayOutputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Sends ESC/POS bytes to the store's receipt printer over the network (raw TCP) or over USB.
 */
object ReceiptPrinter {

    /**
     * A single worker thread means one job's bytes are fully written before the next job starts.
     */
    private val queue = Executors.newSingleThreadExecutor()

    /** Entry point. Choose the transport from settings. The callback normally runs on a worker
     *  thread – switch to Main in the caller. */
    fun print(context: Context, prefs: Prefs, bytes: ByteArray, done: (Boolean, String) -> Unit) {
        if (prefs.printerConnection == "network") {
            send(prefs.printerHost, prefs.printerPort, bytes, done)
        } else {
            // The application context is captured so the queued job does not keep an Activity
            // alive after the caller goes away.
            val app = context.applicationContext
            queue.execute {
                val (ok, msg) = try {
                    UsbPrinter.send(app, bytes)
                } catch (e: Exception) {
                    false to "Couldn't print over USB: ${e.message ?: e.javaClass.simpleName}"
                }
                done(ok, msg)
            }
        }
    }

    /**
     * Opens a TCP connection, writes [bytes], and reports back. Runs on a worker thread and the
     * callback is invoked there too, except for a blank [host], which is reported right away on
     * the calling thread – switch to Main in the caller.
     */
    fun send(host: String, port: Int, bytes: ByteArray, done: (Boolean, String) -> Unit) {
        // A blank host never reaches the queue. The failure is reported synchronously on the
        // caller's thread.
        if (host.isBlank()) {
            done(false, "No receipt printer is set up on this register. Open Register settings to add it.")
            return
        }
        queue.execute {
            try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(host, port), 4000)
                    socket.soTimeout = 5000
                    socket.getOutputStream().apply {
                        write(bytes)
                        flush()
                    }
                    // Give the printer a moment to take the data before closing.
                    Thread.sleep(200)
                }
                // This runs only after use has closed the socket. An exception thrown while
                // closing also lands in the catch below.
                done(true, "Sent to the printer.")
            } catch (e: Exception) {
                done(false, friendly(e, host))
            }
        }
    }

    // Turn socket exceptions into something a cashier can act on.
    private fun friendly(e: Exception, host: String): String = when (e) {
        is ConnectException -> "The printer at $host refused the connection. Check the address in Register settings, and that the printer is on."
        is SocketTimeoutException, is NoRouteToHostException ->
            "The printer at $host didn't answer. Check it's turned on and connected to the store network."
        is UnknownHostException -> "\"$host\" isn't a printer address. Use the IP address from the printer's status sheet, like 192.168.1.50."
        else -> "Couldn't print: ${e.message ?: e.javaClass.simpleName}"
    }

    // --- ESC/POS bytes -------------------------------------------------------

    /** ESC p m t1 t2 – pulse the cash drawer. */
    fun drawerKick(pin: Int): ByteArray {
        // Any pin other than 1 selects connector 0; for example, drawerPin 5 gives m = 0.
        val m: Byte = if (pin == 1) 1 else 0
        // 0xFA is outside the signed Byte range and needs toByte(). The other literals fit as they
        // are.
        return byteArrayOf(0x1B, 0x70, m, 0x19, 0xFA.toByte())
    }

    /** A small test page, sized to the configured paper width, to verify the connection. */
    fun testPage(columns: Int, host: String): ByteArray {
        val out = ByteArrayOutputStream()
        // Locale.US keeps month names in ASCII, which matters because line() encodes text as
        // US-ASCII.
        val stamp = SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(Date())

        out.cmd(0x1B, 0x40) // initialize
        out.cmd(0x1B, 0x61, 0x01) // center
        out.cmd(0x1B, 0x45, 0x01) // bold on
        out.cmd(0x1D, 0x21, 0x11) // double width + height
        out.line("Demo Register")
        out.cmd(0x1D, 0x21, 0x00)
        out.cmd(0x1B, 0x45, 0x00) // bold off
        out.line("Test print")
        // The divider is exactly columns characters wide, so it fills one printed line.
        out.line("-".repeat(columns))
        out.cmd(0x1B, 0x61, 0x00) // left
        out.line("Printer: $host")
        // 48 or more columns is labelled 80 mm and anything less 58 mm; for example, 32 prints "58
        // mm (32 characters)".
        out.line("Paper:   ${if (columns >= 48) "80 mm" else "58 mm"} ($columns characters)")
        out.line("Time:    $stamp")
        out.line("-".repeat(columns))
        out.cmd(0x1B, 0x61, 0x01)
        out.line("If you can read this, receipts will print.")
        out.cmd(0x1B, 0x64, 0x04) // feed 4 lines
        out.cmd(0x1D, 0x56, 0x42, 0x00) // partial cut

        return out.toByteArray()
    }

    /**
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits of each value.
     */
    private fun ByteArrayOutputStream.cmd(vararg bytes: Int) {
        bytes.forEach { write(it) }
    }

    private fun ByteArrayOutputStream.line(text: String) {
        // US-ASCII encoding replaces non-ASCII characters with '?', so an accented host name
        // prints with question marks.
        write(text.toByteArray(Charsets.US_ASCII))
        write('\n'.code)
    }
}
