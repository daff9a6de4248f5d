/*
 * Takes print jobs from JavaScript in a WebView, base64-decodes them on the calling thread, then
 * formats and sends them to a thermal printer on one background thread. Raw ESC/POS jobs get an
 * ESC @ prefix and trailing feeds when these are missing. Image jobs are scaled, thresholded to
 * one bit per dot and wrapped in a GS v 0 raster command. Bytes then go out over Bluetooth RFCOMM,
 * TCP or USB bulk transfer. Every outcome is posted to the main thread and handed to MainActivity,
 * so the web app learns the result asynchronously.
 */
package com.zentanex.pos

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.JavascriptInterface

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Serves WebView ESC/POS print jobs: the web app builds the ESC/POS bytes in
 * JavaScript and forwards (base64) bytes to the thermal printer over Bluetooth
 * SPP, TCP, or USB.
 */
class PrintBridge(private val context: Context) {

    /**
     * One worker thread runs jobs one at a time in submission order, so two receipts never
     * interleave on a printer and the blocking I/O stays off the caller's thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    // Resolved lazily; any failure degrades to null instead of throwing.
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        runCatching { BluetoothAdapter.getDefaultAdapter() }.getOrNull()
    }
    private val usbManager: UsbManager? by lazy {
        runCatching { context.getSystemService(Context.USB_SERVICE) as? UsbManager }.getOrNull()
    }

    /**
     * @param base64Data ESC/POS bytes, base64-encoded
     * @param type       "bluetooth" | "network" | "usb"
     * @param target     bluetooth: MAC address (blank = first bonded printer)
     *                   network: "host" or "host:port" (default port 9100)
     *                   usb: device name (blank = first printer)
     */
    @JavascriptInterface
    fun print(base64Data: String, type: String, target: String) {
        // A decode failure is reported and returns before any job is queued.
        val data = try {
            Base64.decode(base64Data, Base64.DEFAULT)
        } catch (e: Exception) {
            onResult(false, "invalid base64: ${e.message}")
            return
        }
        executor.execute {
            try {
                val bytes = ensureRawEnvelope(data)
                sendBytes(bytes, type, target)
                onResult(true, "printed")
            } catch (t: Throwable) {
                onResult(false, t.message ?: "print failed")
            }
        }
    }

    /** Raw ESC/POS send to host:port over TCP. */
    @JavascriptInterface
    fun printRaw(base64Data: String, host: String, port: Int) {
        print(base64Data, "network", "$host:$port")
    }

    /**
     * The web app sends a base64 receipt image; it is converted to a
     * GS v 0 raster bitmap and sent to the printer.
     *
     * @param base64Image receipt image (data: prefix optional)
     * @param type        "bluetooth" | "network" | "usb"
     * @param target      bluetooth MAC / network host[:port] / usb device name
     * @param widthDots   target width in dots (outside 32..1200 defaults to 576)
     * @param cutPaper    append a paper-cut command
     */
    @JavascriptInterface
    fun printRaster(base64Image: String, type: String, target: String, widthDots: Int, cutPaper: Boolean) {
        val data = try {
            // For a data URL such as "data:image/png;base64,AAAA" only "AAAA" is kept; if
            // "base64," is absent, substringAfter returns the whole string.
            val clean = if (base64Image.startsWith("data:")) base64Image.substringAfter("base64,") else base64Image
            Base64.decode(clean, Base64.DEFAULT)
        } catch (e: Exception) {
            onResult(false, "invalid raster base64: ${e.message}")
            return
        }
        executor.execute {
            try {
                val decoded = BitmapFactory.decodeByteArray(data, 0, data.size)
                    ?: throw IOException("cannot decode raster image")
                // The ARGB_8888 copy gives getPixels 8-bit channels whatever the decoded config
                // was; the finally block recycles only that copy.
                val bitmap = decoded.copy(Bitmap.Config.ARGB_8888, false)
                try {
                    val bytes = buildRasterBytes(bitmap, widthDots, cutPaper)
                    sendBytes(bytes, type, target)
                    onResult(true, "printed")
                } finally {
                    if (bitmap !== decoded) bitmap.recycle()
                }
            } catch (t: Throwable) {
                onResult(false, t.message ?: "print failed")
            }
        }
    }

    /** Lets queued print jobs finish, then ends the print thread. */
    fun shutdown() {
        // Jobs already queued still run; the running job is not interrupted.
        executor.shutdown()
    }

    /** Keep the web-built receipt intact, but fill common ESC/POS setup gaps. */
    private fun ensureRawEnvelope(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(bytes.size + 6)
        // ESC @ counts only at offset 0; an init command later in the data does not stop the
        // prefix being added.
        val hasInit = bytes.size >= 2 &&
            bytes[0] == 0x1B.toByte() &&
            bytes[1] == 0x40.toByte()
        if (!hasInit) out.write(byteArrayOf(0x1B, 0x40))
        out.write(bytes)
        // Without a cut command, two line feeds are appended but no cut is added.
        if (!hasCutCommand(bytes)) {
            out.write(byteArrayOf(0x0A, 0x0A))
        }
        return out.toByteArray()
    }

    private fun hasCutCommand(bytes: ByteArray): Boolean {
        // Checks every adjacent byte pair for GS V, ESC i or ESC m, so a matching pair inside text
        // or image data also counts. Input shorter than two bytes gives an empty range and returns
        // false.
        for (i in 0 until bytes.size - 1) {
            val a = bytes[i].toInt() and 0xFF
            val b = bytes[i + 1].toInt() and 0xFF
            if ((a == 0x1D && b == 0x56) || (a == 0x1B && (b == 0x69 || b == 0x6D))) return true
        }
        return false
    }

    /** Convert an ARGB bitmap to ESC/POS GS v 0 raster bytes. */
    private fun buildRasterBytes(src: Bitmap, widthDots: Int, cutPaper: Boolean): ByteArray {
        // For example, 0 or 2000 becomes 576, while 384 is kept.
        val maxDots = if (widthDots in 32..1200) widthDots else 576
        // Round up to a multiple of 8 for byte-aligned packing.
        val width = ((maxDots + 7) / 8) * 8
        val bytesPerRow = width / 8
        // Height keeps the aspect ratio. An 800x1200 source at width 576 gives 1200*576/800 = 864
        // rows. The inner max guards against a zero width.
        val height = max(1, (src.height * width.toFloat() / max(1, src.width)).roundToInt())

        // A scaled copy is made only when the size differs; it is recycled once packing is done.
        val bitmap = if (src.width != width || src.height != height) {
            Bitmap.createScaledBitmap(src, width, height, true)
        } else src

        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        val out = ByteArrayOutputStream(8 + bytesPerRow * height)
        out.write(byteArrayOf(0x1B, 0x40))                 // ESC @ init
        // GS v 0 : m=0, then xL xH (bytes/row), yL yH (rows)
        out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00))
        // Both counts are little-endian: 72 bytes per row gives 0x48 0x00, and 864 rows gives 0x60
        // 0x03.
        out.write(bytesPerRow and 0xFF)
        out.write((bytesPerRow ushr 8) and 0xFF)
        out.write(height and 0xFF)
        out.write((height ushr 8) and 0xFF)

        for (y in 0 until height) {
            val rowBase = y * width
            for (bx in 0 until bytesPerRow) {
                var b = 0
                for (bit in 0 until 8) {
                    // The leftmost pixel of each group of eight goes to the most significant bit.
                    val px = pixels[rowBase + bx * 8 + bit]
                    val r = (px shr 16) and 0xFF
                    val g = (px shr 8) and 0xFF
                    val bl = px and 0xFF
                    // Alpha is ignored, so a fully transparent pixel with black RGB (0x00000000)
                    // still prints as ink.
                    val lum = 0.299f * r + 0.587f * g + 0.114f * bl
                    // The threshold is strict, so mid grey (128,128,128) has luminance 128 and
                    // stays blank.
                    if (lum < 128f) b = b or (1 shl (7 - bit))   // dark pixel -> ink
                }
                out.write(b)
            }
        }
        // Trailing line feeds after the raster image.
        out.write(byteArrayOf(0x0A, 0x0A))
        if (cutPaper) out.write(byteArrayOf(0x1D, 0x56, 0x01)) // GS V 1 partial cut

        // src is never recycled here because the caller owns it.
        if (bitmap !== src) bitmap.recycle()
        return out.toByteArray()
    }

    private fun sendBytes(bytes: ByteArray, type: String, target: String) {
        // Matching is case-insensitive, and any other value, including blank or unknown, is sent
        // over Bluetooth.
        when (type.lowercase()) {
            "network" -> printNetwork(bytes, target)
            "usb" -> printUsb(bytes, target)
            else -> printBluetooth(bytes, target)
        }
    }

    private fun printBluetooth(bytes: ByteArray, target: String) {
        val adapter = bluetoothAdapter ?: throw IOException("bluetooth not available")
        // A malformed MAC makes getRemoteDevice throw, and that is reported as a failed job.
        val device = if (target.isNotBlank()) {
            adapter.getRemoteDevice(target)
        } else {
            // Picks the first bonded device that is not LE-only, so classic and dual-mode devices
            // qualify. Which one comes first depends on the adapter's set order.
            adapter.bondedDevices.firstOrNull { it.type != BluetoothDevice.DEVICE_TYPE_LE }
                ?: throw IOException("no bonded bluetooth printer")
        }
        val socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
        try {
            socket.connect()
            socket.outputStream.apply { write(bytes); flush() }
        } finally {
            // Close errors are swallowed so they neither mask an earlier exception nor turn a
            // success into a failure.
            runCatching { socket.close() }
        }
    }

    private fun printNetwork(bytes: ByteArray, target: String) {
        val (host, port) = parseTarget(target)
        val socket = Socket()
        socket.tcpNoDelay = true
        // The connect timeout is 8000 ms; writes themselves have no timeout.
        socket.connect(InetSocketAddress(host, port), 8000)
        try {
            socket.getOutputStream().apply { write(bytes); flush() }
        } finally {
            runCatching { socket.close() }
        }
    }

    private fun printUsb(bytes: ByteArray, target: String) {
        val manager = usbManager ?: throw IOException("usb not available")
        // A named device is matched by deviceName alone, with no printer-class check.
        val device: UsbDevice = (if (target.isNotBlank())
            manager.deviceList.values.firstOrNull { it.deviceName == target }
        else
            manager.deviceList.values.firstOrNull { isPrinter(it) })
            ?: throw IOException("no USB printer found")

        // Permission is only checked here, never requested.
        if (!manager.hasPermission(device)) throw IOException("USB permission not granted")
        val connection = manager.openDevice(device) ?: throw IOException("cannot open USB device")
        try {
            // Interface 0 is always claimed, with force = true, even when isPrinter matched on a
            // different interface.
            val iface = device.getInterface(0)
            connection.claimInterface(iface, true)
            val endpoints = (0 until iface.endpointCount).map { iface.getEndpoint(it) }
            // A bulk OUT endpoint is preferred, with any OUT endpoint as the fallback.
            val bulkOut = endpoints.firstOrNull {
                it.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    it.direction == UsbConstants.USB_DIR_OUT
            } ?: endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
                ?: throw IOException("no OUT endpoint on USB printer")

            var offset = 0
            while (offset < bytes.size) {
                // Sends at most 4096 bytes per transfer with a 3000 ms timeout, advancing by the
                // count actually sent. For example, 10000 bytes go as 4096, 4096 and 1808.
                val chunk = minOf(4096, bytes.size - offset)
                val sent = connection.bulkTransfer(bulkOut, bytes, offset, chunk, 3000)
                if (sent < 0) throw IOException("USB write failed")
                offset += sent
            }
        } finally {
            // Each cleanup step is wrapped on its own so a failed release still lets the
            // connection close.
            runCatching { connection.releaseInterface(device.getInterface(0)) }
            runCatching { connection.close() }
        }
    }

    private fun isPrinter(device: UsbDevice): Boolean {
        // Matches when either the device class or any interface class is the USB printer class.
        if (device.deviceClass == UsbConstants.USB_CLASS_PRINTER) return true
        for (i in 0 until device.interfaceCount) {
            if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_PRINTER) return true
        }
        return false
    }

    private fun parseTarget(target: String): Pair<String, Int> {
        val trimmed = target.trim()
        if (trimmed.isEmpty()) throw IOException("no network target")
        val colon = trimmed.lastIndexOf(':')
        return if (colon > 0) {
            trimmed.substring(0, colon) to (trimmed.substring(colon + 1).toIntOrNull() ?: 9100)
        } else trimmed to 9100
    }

    private fun onResult(ok: Boolean, message: String) {
        // If the context is not a MainActivity, the result is dropped.
        mainHandler.post {
            (context as? MainActivity)?.postPrintResult(ok, message)
        }
    }

    companion object {
        /**
         * Standard Bluetooth Serial Port Profile UUID, used for the RFCOMM connection to the
         * printer.
         */
        private val SPP_UUID: UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
