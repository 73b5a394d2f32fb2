/*
 * Stand-in for the USB devices around the register, for the tests and the start only: the receipt
 * printer, and the FTDI scale cable with its scale. A Robolectric shadow of UsbDeviceConnection,
 * enabled with @Config(shadows = [ShadowUsbConnection::class]); printer() and scaleCable() build the
 * two devices to attach with ShadowUsbManager.addOrUpdateUsbDevice. What a printer is sent lands
 * on its paper. The scale answers each weight request "W\r" with the weight put on it, as a scale
 * set to type 5 does (the weight in lb, then a status pair), each packet led by the FTDI chip's two
 * status bytes. With nothing to read, a read waits out its timeout and gives -1.
 */
package com.dorvetor.register.stubs

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.os.SystemClock
import com.dorvetor.register.UsbScale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.util.Locale

@Implements(UsbDeviceConnection::class)
class ShadowUsbConnection : ShadowUsbDeviceConnection() {

    @RealObject private lateinit var real: UsbDeviceConnection
    /** The scale's answer not yet read. */
    private val unread = ArrayDeque<Byte>()

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val scale = ReflectionHelpers.getField<UsbDevice>(real, "mDevice").vendorId == UsbScale.FTDI
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            val data = buffer.copyOfRange(offset, offset + length)
            if (!scale) paper.write(data)
            else if (String(data, Charsets.US_ASCII) == "W\r") answer(weight)
            return length
        }
        if (unread.isEmpty()) {
            SystemClock.sleep(timeout.toLong())
            return -1
        }
        // One packet: the chip's two status bytes, then as much of the answer as fits.
        val n = minOf(unread.size, endpoint.maxPacketSize - 2, length - 2)
        buffer[offset] = 0x01
        buffer[offset + 1] = 0x60
        repeat(n) { buffer[offset + 2 + it] = unread.removeFirst() }
        // In real time, as Robolectric's SystemClock.sleep only moves its clock: the scale takes
        // about a tenth of a second to answer, then sends about a character a millisecond.
        Thread.sleep(100L + n)
        return n + 2
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    /** LF, the weight, CR, LF, S and the status pair, CR, ETX. */
    private fun answer(lb: Double) {
        val status = when {
            lb < 0 -> "01"   // below zero
            lb == 0.0 -> "20" // at zero
            else -> "00"     // steady
        }
        val text = String.format(Locale.US, "\n%6.2fLB\r\nS%s\r\u0003", lb, status)
        unread.clear()
        unread.addAll(text.toByteArray(Charsets.US_ASCII).toList())
    }

    companion object {
        /** Everything the printer was sent, in order. */
        val paper = ByteArrayOutputStream()
        /** What is on the scale, in lb. */
        @Volatile var weight = 0.0

        fun printer(): UsbDevice = device("/dev/bus/usb/001/002", 0x04B8, 0x0202, "EPSON", "TM-T20III",
            UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2))

        fun scaleCable(): UsbDevice = device("/dev/bus/usb/001/003", UsbScale.FTDI, 0x6001, "FTDI", "FT232R USB UART",
            UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0xFF, 0xFF))

        /** One configuration with the interface, which has a bulk IN and a bulk OUT endpoint. */
        private fun device(name: String, vendor: Int, product: Int, maker: String, model: String, itf: UsbInterface): UsbDevice {
            itf.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
            val config = UsbConfiguration(1, null, 0, 50).apply { setInterfaces(arrayOf(itf)) }
            return UsbDevice.Builder(name, vendor, product, 0, 0, 0, maker, model, "6.00", arrayOf(config),
                null, false, false, false, false, false).build(IUsbSerialReader.Default())
        }
    }
}
