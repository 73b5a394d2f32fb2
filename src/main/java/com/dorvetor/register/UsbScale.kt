/*
 * Polls for a USB serial cable whose vendor id matches FTDI, opens it and keeps asking the scale
 * for its weight, passing every outcome to registered listeners. listen starts a single daemon
 * thread running loop, which finds the device, requests permission once, opens a Link and calls
 * ask about every 200 ms; stop ends the loop once no listeners remain. Link configures the chip
 * with vendor control transfers and strips the chip's two status bytes from each packet it reads.
 * plain turns a state and a raw reply into a message, taking the weight and the last status pair
 * from the reply.
 */
package com.dorvetor.register

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.SystemClock

/**
 * Reads a scale's weight over a USB serial (FTDI) cable.
 *
 * A background thread polls for the cable, asks for permission when needed,
 * sends the weight request and passes each result to the registered listeners.
 */
object UsbScale {

    const val FTDI = 0x0403

    /** Turns a state and the scale's answer into a readable message. */
    fun plain(state: String, answer: String): String {
        return when (state) {
            "permission" -> "Tap OK on the message to let the register use the scale."
            "none" -> "No scale cable found. Plug the scale's USB cable into the register."
            "error" -> "Couldn't open the scale's cable. Unplug it and plug it back in."
            "noAnswer" -> "The cable is here but the scale isn't answering. Check the scale is on and set to type 5, and that it's joined with its own serial cable (or a 3-wire null modem)."
            else -> {
                // Takes the first number followed by a unit, so a reply holding "12.34LB" gives
                // "12.34 lb"; with no such match the message starts with "No weight".
                val w = Regex("(-?\\d+(?:\\.\\d+)?)\\s*(LB|KG|OZ)", RegexOption.IGNORE_CASE).find(answer)
                // STX bytes are turned into line breaks first, so a status pair that follows STX
                // counts as its own line; only the last such pair is used, and each character may
                // be '0' through '?'.
                val stat = Regex("(?:^|\\n)\\s*S?\\s*([0-?])([0-?])\\s*(?=\\r|\\n|$)")
                    .findAll(answer.replace('\u0002', '\n')).lastOrNull()
                // Subtracting '0' maps each status character to 0..15, so '3' becomes 3; a missing
                // pair counts as 0, which reads as steady.
                val s0 = stat?.groupValues?.get(1)?.get(0)?.minus('0') ?: 0
                val s1 = stat?.groupValues?.get(2)?.get(0)?.minus('0') ?: 0
                val weight = w?.let { "${it.groupValues[1].trim()} ${it.groupValues[2].lowercase()}" } ?: "No weight"
                // The first matching bit wins: s1 = 3 reads as over capacity even though bit 1 is
                // also set, and s0 = 3 reads as settling rather than at zero.
                val condition = when {
                    s1 and 2 == 2 -> "over capacity"
                    s1 and 1 == 1 -> "below zero"
                    s0 and 1 == 1 -> "settling"
                    s0 and 2 == 2 -> "at zero"
                    else -> "steady"
                }
                "$weight, $condition"
            }
        }
    }

    fun interface Listener {
        /** "permission" | "error" | "ok" | "noAnswer" | "none". */
        fun onScale(state: String, answer: String, device: String)
    }

    /**
     * Guarded by this object's lock: listen and stop are synchronized, and emit copies the set
     * under the same lock.
     */
    private val listeners = mutableSetOf<Listener>()
    /** The one polling thread; a loop whose thread is no longer this one ends after its step. */
    @Volatile private var thread: Thread? = null
    /**
     * Volatile because listen and stop change it on the caller's thread while loop reads it on the
     * polling thread.
     */
    @Volatile private var running = false
    private var appContext: Context? = null
    private const val ACTION_PERMISSION = "com.dorvetor.register.SCALE_PERMISSION"

    fun find(context: Context): UsbDevice? {
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // Picks the first matching device only, so with two such cables the other one is never
        // used.
        return usb.deviceList.values.firstOrNull { it.vendorId == FTDI }
    }

    fun describe(d: UsbDevice): String =
        listOfNotNull(d.manufacturerName, d.productName).joinToString(" ")
            .ifBlank { "USB serial cable ${d.vendorId}:${d.productId}" }

    /** Adds a listener and starts the polling thread if it isn't already running. */
    @Synchronized
    fun listen(context: Context, l: Listener) {
        appContext = context.applicationContext
        listeners.add(l)
        // A second listener only joins the set; only one polling thread is started while running
        // is true.
        if (running) return
        running = true
        // Set before the start, so an older thread still in its last step sees it isn't the one.
        thread = Thread({ loop() }, "scale").apply { isDaemon = true }
        thread?.start()
    }

    @Synchronized
    fun stop(l: Listener) {
        listeners.remove(l)
        // Only clears the flag; the thread exits after its current step or sleep, and closes its
        // link in loop's finally block. A listen meanwhile starts a new thread, and the old one
        // still exits.
        if (listeners.isEmpty()) running = false
    }

    private fun emit(state: String, answer: String, device: String) {
        // Listeners are called on the polling thread, outside the lock, on a copy, so a callback
        // may call listen or stop without changing the set being walked.
        synchronized(this) { listeners.toList() }.forEach { it.onScale(state, answer, device) }
    }

    private fun loop() {
        // listen sets appContext before starting the thread, so this only returns if loop runs
        // some other way.
        val context = appContext ?: return
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        var link: Link? = null
        var linkedName: String? = null
        // The permission dialog is requested at most once per run of this loop; after that it only
        // keeps reporting "permission" each second.
        var asked = false
        try {
            while (running && thread === Thread.currentThread()) {
                val device = find(context)
                if (device == null) {
                    // An unplugged cable drops the open link so a replugged device is opened
                    // afresh.
                    link?.close(); link = null; linkedName = null
                    emit("none", "", ""); SystemClock.sleep(1000); continue
                }
                val name = describe(device)
                if (!usb.hasPermission(device)) {
                    if (!asked) {
                        // From API 31 a PendingIntent must declare its mutability, and mutable
                        // lets the system add the permission result to the broadcast.
                        val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                        val pi = PendingIntent.getBroadcast(
                            context, 1, Intent(ACTION_PERMISSION).setPackage(context.packageName), flags
                        )
                        usb.requestPermission(device, pi); asked = true
                    }
                    emit("permission", "", name); SystemClock.sleep(1000); continue
                }
                // Reopens when the device node name changes, which happens when the cable is
                // replugged between polls.
                if (link == null || linkedName != device.deviceName) {
                    link?.close()
                    link = Link.open(usb, device)
                    linkedName = device.deviceName
                    if (link == null) { emit("error", "", name); SystemClock.sleep(1500); continue }
                }
                val answer = link?.ask()
                if (answer == null) emit("noAnswer", "", name) else emit("ok", answer, name)
                SystemClock.sleep(200)
            }
        } finally {
            link?.close()
            // The reference is cleared only when the loop ended because running went false.
            synchronized(this) { if (!running) thread = null }
        }
    }

    /**
     * Talks to an FTDI chip directly through its bulk endpoints, without a driver library.
     * Every packet read back starts with two status bytes from the chip, followed by the scale's data.
     */
    class Link private constructor(
        private val conn: UsbDeviceConnection,
        private val itf: UsbInterface,
        private val inEp: UsbEndpoint,
        private val outEp: UsbEndpoint,
    ) {
        /**
         * Holds up to four packets per read, so a 64-byte packet size gives a 256-byte buffer.
         */
        private val buf = ByteArray(inEp.maxPacketSize.coerceAtLeast(64) * 4)

        /** Requests the weight. Null = nothing came back. */
        fun ask(): String? {
            // Clearing the receive buffer keeps stale bytes from an earlier reply out of this
            // answer.
            control(SIO_RESET, PURGE_RX, PORT)                     // purge the chip's receive buffer
            val out = "W\r".toByteArray(Charsets.US_ASCII)         // weight request
            if (conn.bulkTransfer(outEp, out, out.size, 500) < out.size) return null
            val sb = StringBuilder()
            val packet = inEp.maxPacketSize.coerceAtLeast(64)
            // Reads continue for about 700 ms overall, each read waiting up to 200 ms, unless ETX
            // or the length cap ends them sooner.
            val limit = SystemClock.uptimeMillis() + 700
            while (SystemClock.uptimeMillis() < limit) {
                val n = conn.bulkTransfer(inEp, buf, buf.size, 200)
                if (n <= 0) continue
                var i = 0
                while (i < n) {
                    // A read can hold several packets; with n = 130 and a 64-byte packet size the
                    // chunks are 0..64, 64..128 and 128..130, and the last holds only status
                    // bytes.
                    val end = (i + packet).coerceAtMost(n)
                    // the chip puts two status bytes at the start of every packet; skip them
                    for (j in (i + 2) until end) {
                        // The top bit is masked off so only 7-bit characters are kept.
                        val b = buf[j].toInt() and 0x7F
                        if (b == 0x03) return sb.toString()      // ETX ends the reply
                        sb.append(b.toChar())
                    }
                    i = end
                }
                if (sb.length > 200) return sb.toString()         // stop on a runaway reply
            }
            // A reply that ended by timing out is still returned if anything arrived; only an
            // empty one gives null.
            return sb.toString().takeIf { it.isNotEmpty() }
        }

        fun close() {
            try { conn.releaseInterface(itf) } catch (_: Exception) {}
            conn.close()
        }

        private fun control(request: Int, value: Int, index: Int): Int =
            conn.controlTransfer(0x40, request, value, index, null, 0, 500)

        companion object {
            private const val SIO_RESET = 0; private const val SIO_SET_BAUD_RATE = 3
            private const val SIO_SET_DATA = 4; private const val PURGE_RX = 1
            private const val SIO_SET_FLOW_CTRL = 2; private const val SIO_SET_LATENCY = 9
            private const val PORT = 1

            fun open(usb: UsbManager, d: UsbDevice): Link? {
                // use the first interface
                val itf = (0 until d.interfaceCount).map { d.getInterface(it) }.firstOrNull() ?: return null
                var inEp: UsbEndpoint? = null; var outEp: UsbEndpoint? = null
                for (e in 0 until itf.endpointCount) {
                    val ep = itf.getEndpoint(e)
                    if (ep.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                    if (ep.direction == UsbConstants.USB_DIR_IN) inEp = ep else outEp = ep
                }
                if (inEp == null || outEp == null) return null
                val conn = usb.openDevice(d) ?: return null
                // force is true so the interface is claimed even if a kernel driver holds it; on
                // failure the connection is closed before returning null.
                if (!conn.claimInterface(itf, true)) { conn.close(); return null }
                val link = Link(conn, itf, inEp, outEp)
                val version = d.version
                // The device's version string prefix selects which pair of baud-rate arguments is
                // sent below.
                val old = version.startsWith("7.") || version.startsWith("8.") || version.startsWith("9.")
                // The && chain stops at the first failed transfer, and any failure closes the link
                // so loop reports "error".
                val ok = link.control(SIO_RESET, 0, PORT) >= 0                                     // reset
                    && (if (old) link.control(SIO_SET_BAUD_RATE, 1250, 513) >= 0
                        else link.control(SIO_SET_BAUD_RATE, 0x4138, 0) >= 0)                      // baud rate
                    && link.control(SIO_SET_DATA, 7 or (2 shl 8), PORT) >= 0                       // 7 data bits, even parity, 1 stop bit
                    && link.control(SIO_SET_FLOW_CTRL, 0, PORT) >= 0                               // no flow control
                    && link.control(SIO_SET_LATENCY, 16, PORT) >= 0                                // 16 ms latency timer
                if (!ok) { link.close(); return null }
                return link
            }
        }
    }
}
