/*
 * Helpers shared by the tests. RunningApp starts MainActivity through Robolectric and exposes its
 * WebView's shadow, its JavaScript bridges and the scripts the page is sent. request and
 * usbPrinter build inputs the platform would normally supply. takeJs and pendingJs both run the
 * main looper first, because bridge results reach the page through posted work.
 */
package com.zentanex.pos

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

const val START_URL = "https://app.pos-shell.example/login"

/** MainActivity started as the launcher starts it, and what its WebView holds. */
class RunningApp {
    /**
     * setup runs create, start, resume and visible, so the activity is fully started when the
     * constructor returns.
     */
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    /**
     * Assumes the WebView is the first child of the content view.
     */
    val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val web: ShadowWebView = shadowOf(webView)

    init {
        // Dropped so that a test's nextStartedActivity sees only the intents it caused.
        shadowOf(activity).clearNextStartedActivities() // the start's permission dialog
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> bridge(name: String): T = web.getJavascriptInterface(name) as T

    /** Runs the main looper until the page receives JavaScript holding [text]; returns it and forgets it. */
    fun takeJs(text: String): String {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val js = web.lastEvaluatedJavascript
            // The shadow keeps only the latest script, so each check sees the last one evaluated;
            // matching is by substring.
            if (js != null && text in js) {
                // Cleared so the same script cannot satisfy a later take or show up in pendingJs.
                ReflectionHelpers.setField(web, "lastEvaluatedJavascript", null)
                return js
            }
            // Fails after 20 s of wall time, naming the text sought and the last script seen.
            check(System.currentTimeMillis() < end) { "the page got no '$text', last: $js" }
            // The pause lets the bridges' background threads post their results.
            Thread.sleep(10)
        }
    }

    /** JavaScript that reached the page since the last take, once the main looper ran. */
    fun pendingJs(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        // Does not clear: null means nothing reached the page since the last take.
        return web.lastEvaluatedJavascript
    }
}

/**
 * A main-frame GET with a user gesture and no headers, for driving the WebViewClient directly.
 */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** A printer-class USB device with a bulk OUT endpoint. */
fun usbPrinter(): UsbDevice {
    // Endpoint address 0x01 has its direction bit clear, which USB defines as OUT; it is a bulk
    // endpoint with 64-byte packets.
    val bulkOut = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
    val iface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2).apply { setEndpoints(arrayOf(bulkOut)) }
    val config = UsbConfiguration(1, "config", 0, 0).apply { setInterfaces(arrayOf(iface)) }
    // The device path and the product name are what the printer list reports as address and name.
    return UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Maker", "Receipt printer", "1.0",
        arrayOf(config), null, false, false, false, false, false)
        .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "1" })
}
