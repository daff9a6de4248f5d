/*
 * Pins down MainActivity's WebView shell: settings and bridges at start, the delayed first load,
 * which links stay in the WebView, the offline page and its retries, downloads, camera grants, the
 * file picker, the version bridge and the back key. Each test starts a fresh RunningApp and drives
 * the WebViewClient, WebChromeClient or DownloadListener held by the shadow WebView. It then reads
 * what the shadow or the shadow activity recorded, such as the last loaded URL or the next started
 * intent.
 */
package com.zentanex.pos

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startOpensTheWebAppWithItsBridges() {
        val app = RunningApp()
        assertTrue(app.webView.settings.javaScriptEnabled)
        assertTrue(app.webView.settings.domStorageEnabled)
        // RunningApp drops the started dialog intent, but the shadow still records the request
        // itself; other permissions may be asked too, hence containsAll.
        val asked = shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.NEARBY_WIFI_DEVICES)))
        assertTrue(app.bridge<Any>("ZentanexPrint") is PrintBridge)
        assertTrue(app.bridge<Any>("ZentanexPrinters") is MainActivity.PrinterInfo)
        assertTrue(app.bridge<Any>("ZentanexCaller") is CallerBridge)
        assertTrue(app.bridge<Any>("ZentanexShell") is MainActivity.ShellBridge)

        // first start: web storage is wiped and the load waits 700 ms
        assertTrue(app.web.wasClearCacheCalled())
        // This is looper time, not wall time: at 699 ms nothing is loaded, and one more
        // millisecond reaches the 700 ms delay so the start URL loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(699))
        assertNull(app.web.lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(START_URL, app.web.lastLoadedUrl)

        // later starts load at once and keep web storage
        val again = RunningApp()
        assertFalse(again.web.wasClearCacheCalled())
        assertEquals(START_URL, again.web.lastLoadedUrl)
    }

    @Test
    fun linksStayInAppOrOpenOutside() {
        val app = RunningApp()
        val client = app.web.webViewClient
        // Returning false leaves the load to the WebView. The start origin, hosts under
        // supabase.co and workers.dev, and localhost with a port all stay inside.
        for (url in listOf("$START_URL?x=1", "https://db.supabase.co/rest", "https://api.workers.dev/", "http://localhost:8080/")) {
            assertFalse(url, client.shouldOverrideUrlLoading(app.webView, request(url)))
        }
        assertNull(shadowOf(app.activity).nextStartedActivity)
        // A host that only contains an allowed name without the dot boundary, and any non-web
        // scheme, is handed to the system as an ACTION_VIEW intent carrying the same URL.
        // nextStartedActivity consumes each intent, so every round sees its own.
        for (url in listOf("https://evilsupabase.co/", "http://localhost.example.com/", "tel:+100", "whatsapp://send?phone=1")) {
            assertTrue(url, client.shouldOverrideUrlLoading(app.webView, request(url)))
            val opened = shadowOf(app.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(url, opened.dataString)
        }
    }

    @Test
    fun offlinePageRetriesOnTapAndWhenTheNetworkReturns() {
        val app = RunningApp()
        val client = app.web.webViewClient
        // A null error is enough to make the client show its offline page, loaded as data, whose
        // retry calls back into ZentanexShell.
        client.onReceivedError(app.webView, request(START_URL), null)
        assertTrue(app.web.lastLoadDataWithBaseURL.data.contains("ZentanexShell.retry()"))
        // Clearing the shadow's recorded URL makes the next assertion see only a load started by
        // the retry.
        ReflectionHelpers.setField(app.web, "lastUrl", null)
        app.bridge<MainActivity.ShellBridge>("ZentanexShell").retry()
        assertEquals(START_URL, app.web.lastLoadedUrl)

        client.onReceivedError(app.webView, request(START_URL), null)
        ReflectionHelpers.setField(app.web, "lastUrl", null)
        val cm = app.activity.getSystemService(ConnectivityManager::class.java)!!
        // Every registered network callback is told a network is available; the reload is only
        // expected after the main looper has run.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(START_URL, app.web.lastLoadedUrl)
    }

    @Test
    fun downloadLinkBecomesADownloadRequest() {
        val app = RunningApp()
        val url = "https://app.pos-shell.example/export?id=7"
        // The cookie for the download URL must be copied into the request's Cookie header.
        CookieManager.getInstance().setCookie(url, "session=abc")
        app.web.downloadListener.onDownloadStart(url, "POS-UA", "attachment; filename=\"sales.csv\"", "text/csv", 10)
        val dm = shadowOf(app.activity.getSystemService(DownloadManager::class.java)!!)
        val queued = shadowOf(dm.getRequest(0))
        assertEquals(url, queued.uri.toString())
        // The file name comes from the quoted filename in the Content-Disposition argument.
        assertTrue(queued.destination.toString().endsWith("/Download/sales.csv"))
        val headers = queued.requestHeaders.map { it.first to it.second }
        assertTrue(headers.contains("User-Agent" to "POS-UA"))
        assertTrue(headers.contains("Cookie" to "session=abc"))
        assertTrue(ShadowToast.showedToast("بدأ التنزيل — تابع التقدم من شريط الإشعارات"))

        // a link that can't be a download request opens outside
        app.web.downloadListener.onDownloadStart("ftp://files.example/a.pdf", "POS-UA", "", "application/pdf", 1)
        // No second request is queued for an ftp link; it is opened with an ACTION_VIEW intent
        // instead.
        assertEquals(1, dm.requestCount)
        assertEquals("ftp://files.example/a.pdf", shadowOf(app.activity).nextStartedActivity.dataString)
    }

    @Test
    fun cameraAndMicrophoneOnlyForInAppOrigins() {
        val app = RunningApp()
        val chrome = app.web.webChromeClient
        val inApp = PageRequest("https://app.pos-shell.example/")
        chrome.onPermissionRequest(inApp)
        // Only the app's own origin gets what it asked for; any other origin is denied and granted
        // nothing.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), inApp.granted?.toList())
        val other = PageRequest("https://ads.example.com/")
        chrome.onPermissionRequest(other)
        assertTrue(other.denied)
        assertNull(other.granted)
    }

    @Test
    fun pickedFilesGoBackToThePage() {
        val app = RunningApp()
        val chrome = app.web.webChromeClient
        val picked = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>?> { picked.add(it?.toList()) }
        val a = Uri.parse("content://media/1")
        val b = Uri.parse("content://media/2")
        val several = Intent().apply {
            clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) }
        }
        // Three rounds run against one callback. A multi-item ClipData gives both URIs in order, a
        // plain data URI gives one, and a cancelled pick gives null, so the list ends as [[a, b],
        // [a], null].
        for (answer in listOf(several, Intent().setData(a), null)) {
            // True tells the WebView the chooser was taken over; each round must start a fresh
            // ACTION_GET_CONTENT for a result.
            assertTrue(chrome.onShowFileChooser(app.webView, callback, null))
            val picker = shadowOf(app.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            val code = if (answer == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
            shadowOf(app.activity).receiveResult(picker.intent, code, answer)
        }
        assertEquals(listOf(listOf(a, b), listOf(a), null), picked)
    }

    @Test
    fun shellVersionIsTheInstalledVersionName() {
        val app = RunningApp()
        // The test expects the version name of the installed package, which is 1.0 here.
        assertEquals("1.0", app.bridge<MainActivity.ShellBridge>("ZentanexShell").getShellVersion())
    }

    @Test
    fun backGoesBackInTheWebHistoryElseLeaves() {
        val app = RunningApp()
        app.web.setCanGoBack(true)
        app.activity.onBackPressed()
        // With web history the key goes back once and the activity stays. Without it, goBack is
        // not called again and the activity finishes.
        assertEquals(1, app.web.goBackInvocations)
        assertFalse(app.activity.isFinishing)
        app.web.setCanGoBack(false)
        app.activity.onBackPressed()
        assertEquals(1, app.web.goBackInvocations)
        assertTrue(app.activity.isFinishing)
    }

    /** A page's camera request. */
    private class PageRequest(private val origin: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }
}
