/*
 * Finds the first attached USB device with a printer-class interface and writes ESC/POS bytes to
 * its bulk OUT endpoint, asking for permission first when the register doesn't have it yet. send
 * runs on ReceiptPrinter's worker thread and answers (success, message), worded for a cashier.
 */
package com.dorvetor.register

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build

/**
 * The receipt printer on the register's USB port.
 */
object UsbPrinter {

    private const val ACTION_PERMISSION = "com.dorvetor.register.PRINTER_PERMISSION"
    /** The most one bulk transfer takes; longer jobs go in pieces. */
    private const val CHUNK = 16384

    fun find(context: Context): UsbDevice? {
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        return usb.deviceList.values.firstOrNull { printerInterface(it) != null }
    }

    fun describe(d: UsbDevice): String =
        listOfNotNull(d.manufacturerName, d.productName).joinToString(" ")
            .ifBlank { "USB printer ${d.vendorId}:${d.productId}" }

    fun send(context: Context, bytes: ByteArray): Pair<Boolean, String> {
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val device = find(context)
            ?: return false to "No USB printer found. Plug the printer's USB cable into the register and turn the printer on."
        if (!usb.hasPermission(device)) {
            // As in UsbScale: from API 31 a PendingIntent must declare its mutability.
            val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            val pi = PendingIntent.getBroadcast(
                context, 2, Intent(ACTION_PERMISSION).setPackage(context.packageName), flags
            )
            usb.requestPermission(device, pi)
            return false to "Tap OK on the message to let the register use the printer, then try again."
        }
        val itf = printerInterface(device)!!
        val out = (0 until itf.endpointCount).map { itf.getEndpoint(it) }.firstOrNull {
            it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT
        }
        val conn = out?.let { usb.openDevice(device) }
            ?: return false to "Couldn't open the printer's USB cable. Unplug it and plug it back in."
        try {
            if (!conn.claimInterface(itf, true)) return false to "The printer's USB cable is in use. Unplug it and plug it back in."
            var sent = 0
            while (sent < bytes.size) {
                val n = conn.bulkTransfer(out, bytes, sent, minOf(CHUNK, bytes.size - sent), 5000)
                if (n <= 0) return false to "The printer stopped taking the receipt. Check it's on and has paper."
                sent += n
            }
            return true to "Sent to the printer."
        } finally {
            conn.releaseInterface(itf)
            conn.close()
        }
    }

    private fun printerInterface(d: UsbDevice): UsbInterface? =
        (0 until d.interfaceCount).map { d.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
}
