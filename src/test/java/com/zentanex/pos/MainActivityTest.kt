package com.zentanex.pos

import android.Manifest
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startOpensTheWebAppWithItsBridges() {
        val app = RunningApp()
        assertTrue(app.webView.settings.javaScriptEnabled)
        assertTrue(app.webView.settings.domStorageEnabled)
        val asked = shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.NEARBY_WIFI_DEVICES)))
        assertTrue(app.bridge<Any>("ZentanexPrint") is PrintBridge)
        assertTrue(app.bridge<Any>("ZentanexPrinters") is MainActivity.PrinterInfo)
        assertTrue(app.bridge<Any>("ZentanexCaller") is CallerBridge)
        assertTrue(app.bridge<Any>("ZentanexShell") is MainActivity.ShellBridge)

        // first start: web storage is wiped and the load waits 700 ms
        assertTrue(app.web.wasClearCacheCalled())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(699))
        assertNull(app.web.lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(START_URL, app.web.lastLoadedUrl)

        // later starts load at once and keep web storage
        val again = RunningApp()
        assertFalse(again.web.wasClearCacheCalled())
        assertEquals(START_URL, again.web.lastLoadedUrl)
    }
}
