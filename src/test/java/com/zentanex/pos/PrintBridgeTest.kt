/*
 * Exercises PrintBridge end to end over its three transports: real loopback sockets stand in for
 * network printers, alongside shadowed Bluetooth sockets and a shadowed USB connection. Each call
 * gets base64 ESC/POS bytes (or an image, for printRaster) and a transport with its target. The
 * bytes that reach the printer are compared, and the JavaScript result the bridge sends back is
 * awaited with takeJs. The tests also fix the envelope the bridge puts around a job, its failure
 * messages, and how a raster image is sized and encoded.
 */
package com.zentanex.pos

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintBridgeTest.UsbPrinterConnection::class])
class PrintBridgeTest {
    private lateinit var app: RunningApp
    private lateinit var print: PrintBridge

    @Before
    fun start() {
        // A fresh activity and bridge for every test, so JavaScript left by one test cannot
        // satisfy another's takeJs.
        app = RunningApp()
        print = app.bridge("ZentanexPrint")
    }

    @Test
    fun printsEscPosOverTcpBluetoothAndUsb() {
        // Already opens with ESC @ and ends with a cut, so the bridge is expected to send it
        // unchanged.
        val receipt = byteArrayOf(0x1B, 0x40, 'A'.code.toByte(), 0x1D, 0x56, 0x00)
        // a network printer
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { printer ->
            val got = printer.receive { print.print(b64(receipt), "network", "127.0.0.1:${printer.localPort}") }
            assertArrayEquals(receipt, got)
            app.takeJs("{ ok: true, message: \"printed\" }")
            // printRaw takes host and port separately; the bytes and the answer must match
            // print's.
            val raw = printer.receive { print.printRaw(b64(receipt), "127.0.0.1", printer.localPort) }
            assertArrayEquals(receipt, raw)
            app.takeJs("{ ok: true, message: \"printed\" }")
        }

        // the first bonded Bluetooth printer
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val btPrinter = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(adapter).setBondedDevices(setOf(btPrinter))
        // Bytes the bridge writes on its RFCOMM socket are expected in this sink, from which
        // exactly receipt.size bytes are read back.
        val sink = shadowOf(btPrinter.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        print.print(b64(receipt), "bluetooth", "")
        app.takeJs("{ ok: true, message: \"printed\" }")
        assertArrayEquals(receipt, sink.readNBytes(receipt.size))

        // the first printer-class USB device
        val usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!
        shadowOf(usb).addOrUpdateUsbDevice(usbPrinter(), true)
        // The shadow's buffer is static and shared between tests, so it is emptied before this
        // job.
        UsbPrinterConnection.received.reset()
        print.print(b64(receipt), "usb", "")
        app.takeJs("{ ok: true, message: \"printed\" }")
        assertArrayEquals(receipt, UsbPrinterConnection.received.toByteArray())
    }

    @Test
    fun envelopeAddsInitAndFeedOnlyWhereMissing() {
        // Bound to the default port on a second loopback address, so a target given without a port
        // must reach it.
        ServerSocket(9100, 1, InetAddress.getByName("127.0.0.2")).use { printer ->
            // host without port goes to 9100
            val plain = printer.receive { print.print(b64(byteArrayOf(0x41)), "network", "127.0.0.2") }
            // A bare payload gets ESC @ in front and two line feeds after it.
            assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x41, 0x0A, 0x0A), plain)
            for (cut in listOf(byteArrayOf(0x1D, 0x56, 0x01), byteArrayOf(0x1B, 0x69), byteArrayOf(0x1B, 0x6D))) {
                val got = printer.receive { print.print(b64(cut), "network", "127.0.0.2:9100") }
                // A payload that ends in any of the three cut sequences gets ESC @ in front but no
                // feeds.
                assertArrayEquals(byteArrayOf(0x1B, 0x40) + cut, got)
            }
        }
    }

    @Test
    fun failuresAnswerOkFalse() {
        print.print("not base64!", "network", "127.0.0.1")
        assertTrue(app.takeJs("ok: false").contains("invalid base64"))
        // The port is taken and released at once, so the connection is refused and the bridge must
        // answer ok false.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        print.print(b64(byteArrayOf(0x41)), "network", "127.0.0.1:$closedPort")
        app.takeJs("ok: false")

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val le = adapter.getRemoteDevice("00:11:22:33:44:66")
        // A bonded device that is LE only does not count as a printer.
        shadowOf(le).setType(BluetoothDevice.DEVICE_TYPE_LE)
        shadowOf(adapter).setBondedDevices(setOf(le))
        print.print(b64(byteArrayOf(0x41)), "bluetooth", "")
        app.takeJs("{ ok: false, message: \"no bonded bluetooth printer\" }")

        print.print(b64(byteArrayOf(0x41)), "usb", "")
        app.takeJs("{ ok: false, message: \"no USB printer found\" }")
        val usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!
        // A device that is present but lacks permission is rejected with its own message, distinct
        // from having no device at all.
        shadowOf(usb).addOrUpdateUsbDevice(usbPrinter(), false)
        print.print(b64(byteArrayOf(0x41)), "usb", "")
        app.takeJs("{ ok: false, message: \"USB permission not granted\" }")
    }

    @Test
    fun printsAReceiptImageAsRaster() {
        // 32 x 1 pixels: the first 8 black, the rest white
        val image = Bitmap.createBitmap(32, 1, Bitmap.Config.ARGB_8888)
        for (x in 0 until 32) image.setPixel(x, 0, if (x < 8) Color.BLACK else Color.WHITE)
        val png = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { printer ->
            val target = "127.0.0.1:${printer.localPort}"
            val cut = printer.receive { print.printRaster("data:image/png;base64," + b64(png), "network", target, 32, true) }
            // ESC @, then the GS v 0 raster header for 4 bytes a row and 1 row, then one byte with
            // all 8 black pixels set and three white bytes, then two feeds; the cut comes only
            // after the feeds.
            val expected = byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00, 4, 0, 1, 0, -1, 0, 0, 0, 0x0A, 0x0A)
            assertArrayEquals(expected + byteArrayOf(0x1D, 0x56, 0x01), cut)
            app.takeJs("{ ok: true, message: \"printed\" }")
            // no cut unless asked
            assertArrayEquals(expected, printer.receive { print.printRaster(b64(png), "network", target, 32, false) })
            // width outside 32..1200 becomes 576 dots (72 bytes a row); 33 dots round up to 40
            for ((dots, bytesPerRow, rows) in listOf(Triple(31, 72, 18), Triple(1201, 72, 18), Triple(33, 5, 1))) {
                val got = printer.receive { print.printRaster(b64(png), "network", target, dots, false) }
                // Bytes 6..9 hold the width in bytes and the height, low byte first. At 576 dots
                // the width is 72 bytes and the 32 x 1 image is scaled to 576 x 18. At 33 dots the
                // width rounds up to 40 dots, 5 bytes, and the image stays one row.
                assertEquals(listOf(bytesPerRow, 0, rows, 0), got.slice(6..9).map { it.toInt() })
                // The size is 2 for ESC @, 4 for the command, 4 for the dimensions, then the pixel
                // bytes, then 2 feeds; for 576 dots that is 10 + 72 * 18 + 2 = 1308.
                assertEquals(6 + 4 + bytesPerRow * rows + 2, got.size)
            }
        }
    }

    /** A USB connection that keeps what is sent to the printer. */
    @Implements(UsbDeviceConnection::class)
    class UsbPrinterConnection : ShadowUsbDeviceConnection() {
        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            // Copies only the given slice and reports all of it as written, so the bridge never
            // sees a short transfer.
            received.write(buffer, offset, length)
            return length
        }

        companion object {
            val received = ByteArrayOutputStream()
        }
    }

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    /** Accepts one connection while [send] runs and gives back all the bytes it brought. */
    private fun ServerSocket.receive(send: () -> Unit): ByteArray {
        // accept runs on another thread before send starts. readBytes returns only when the bridge
        // closes its socket, so a bridge that keeps the connection open fails after 15 s.
        val got = CompletableFuture.supplyAsync { accept().use { it.getInputStream().readBytes() } }
        send()
        return got.get(15, TimeUnit.SECONDS)
    }
}
