/*
 * Tests the ZentanexPrinters bridge. list gives bonded classic Bluetooth devices and USB printers
 * as JSON, and discover reports network printers found by mDNS and by probing TCP port 9100 across
 * the local /24. Discovery runs off the test thread, so the test waits for its NSD listeners with
 * awaitValue and feeds them a found and a resolved service. It then reads the single JSON result
 * the page receives through window.zentanexOnPrinterDiscovery.
 */
package com.zentanex.pos

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.hardware.usb.UsbManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class PrintersTest {

    @Test
    fun listGivesBondedClassicBluetoothAndUsbDevices() {
        val app = RunningApp()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val classic = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("Bar printer") }
        val le = adapter.getRemoteDevice("00:11:22:33:44:66").also { shadowOf(it).setType(BluetoothDevice.DEVICE_TYPE_LE) }
        // Both devices are bonded, but the LE-only one must be left out of the list.
        shadowOf(adapter).setBondedDevices(setOf(classic, le))
        shadowOf(app.activity.getSystemService(UsbManager::class.java)!!).addOrUpdateUsbDevice(usbPrinter(), true)

        val printers = app.bridge<MainActivity.PrinterInfo>("ZentanexPrinters")
        val list = JSONArray(printers.list())
        assertEquals(
            listOf("Bar printer|00:11:22:33:44:55|bluetooth", "Receipt printer|/dev/bus/usb/001/002|usb"),
            (0 until list.length()).map { list.getJSONObject(it).let { p -> "${p["name"]}|${p["address"]}|${p["type"]}" } })
        assertEquals("android", printers.platform())
    }

    @Test
    fun discoveryFindsPrintersByMdnsAndTcpProbe() {
        val app = RunningApp()
        // the Wi-Fi address is on loopback, so the /24 probe stays on this machine
        val wifi = app.activity.applicationContext.getSystemService(WifiManager::class.java)!!
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setInetAddress(InetAddress.getByName("127.0.0.2"))
        })
        ServerSocket(9100, 50, InetAddress.getByName("127.0.0.3")).use {
            app.bridge<MainActivity.PrinterInfo>("ZentanexPrinters").discover()
            val nsd = shadowOf(app.activity.getSystemService(NsdManager::class.java)!!)
            val service = NsdServiceInfo().apply { serviceName = "Kitchen"; serviceType = "_ipp._tcp" }
            // The discovery listener for _ipp._tcp is registered asynchronously, so the test polls
            // for it before announcing the service.
            awaitValue { nsd.getDiscoveryListeners("_ipp._tcp")?.firstOrNull() }.onServiceFound(service)
            @Suppress("DEPRECATION")
            awaitValue { nsd.getResolveListeners(service)?.firstOrNull() }.onServiceResolved(NsdServiceInfo().apply {
                serviceName = "Kitchen"; serviceType = "_ipp._tcp"
                host = InetAddress.getByName("127.0.0.4"); port = 631
            })

            val js = app.takeJs("window.zentanexOnPrinterDiscovery(")
            // The callback's argument is a JSON string literal; parsing it inside an array
            // unquotes it, and that string is then parsed as the result object.
            val result = JSONObject(JSONArray("[" + js.substringAfter("Discovery(").substringBeforeLast(")") + "]").getString(0))
            assertTrue(result.getBoolean("done"))
            val found = result.getJSONArray("printers").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                .associate { it.getString("address") to it.getString("name") }
            assertEquals("Kitchen", found["127.0.0.4:631"])
            // A probed printer is keyed by its bare IP and named with a fixed label followed by
            // that IP, while a resolved service is keyed by host:port.
            assertEquals("طابعة شبكة — 127.0.0.3", found["127.0.0.3"])
        }
    }

    private fun <T : Any> awaitValue(get: () -> T?): T {
        // Polls every 10 ms for up to 15 s of wall time and fails with an error if nothing
        // appears.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            get()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out")
    }
}
