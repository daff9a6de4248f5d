/*
 * Hosts the point-of-sale web app in a full-screen WebView and connects that page to device
 * features through JavaScript bridges. onCreate builds the WebView and its clients, asks for
 * printer permissions, and registers the print, printer-list, caller and shell bridges. It then
 * registers a network callback, wipes web storage if the stored generation is older, and loads the
 * start URL. Native results reach the page only through the post* methods, which run
 * evaluateJavascript on the UI thread. errorPageShowing is shared by the WebViewClient, the
 * network callback and ShellBridge, so a reconnect reloads the app only while the offline page is
 * up.
 */
package com.zentanex.pos

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {

    // مسار دخول البرنامج
    private val startUrl = "https://app.pos-shell.example/login"

    /**
     * Assigned in onCreate; every method that touches it, including the post* methods and
     * onDestroy, assumes onCreate has already run.
     */
    private lateinit var webView: WebView
    /**
     * Holds the pending WebView file callback between onShowFileChooser and the
     * fileChooserLauncher result, and is cleared after each result so one request gets one value.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Shared by the printer and caller permission requests. The callback ignores which permissions
     * were granted and only calls restore() on the caller bridge, whichever dialog produced the
     * result.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            callerBridge?.restore()
        }

    // للطابعات: Bluetooth اتصال + فحص + تحديد قرب الشبكة المحلية
    private fun requestPrinterPermissions() {
        // Only permissions not yet granted are collected, so once everything is granted no dialog
        // is shown.
        val perms = mutableListOf<String>()
        // From API 31 Bluetooth needs the runtime CONNECT and SCAN permissions; older releases use
        // the legacy BLUETOOTH and BLUETOOTH_ADMIN pair instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.BLUETOOTH_CONNECT)
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.BLUETOOTH_SCAN)
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH)
                != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.BLUETOOTH)
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN)
                != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.BLUETOOTH_ADMIN)
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // مطلوب لاكتشاف الطابعات الشبكية (mDNS) في أندرويد 13+
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES)
                != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.NEARBY_WIFI_DEVICES)
        }
        // Skipped when the list is empty, so a launch never happens with nothing to ask.
        if (perms.isNotEmpty()) permissionLauncher.launch(perms.toTypedArray())
    }

    // لإشعارات المكالمات: تُطلب صلاحيات أندرويد من الـ Activity.
    fun requestCallerPermissions() {
        // Android's permission dialog is launched from the Activity UI thread.
        runOnUiThread {
            // Same pattern as the printer request: only the missing phone-state and call-log
            // permissions are requested, and nothing is launched if both are held.
            val perms = mutableListOf<String>()
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.READ_PHONE_STATE)
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.READ_CALL_LOG)
            if (perms.isNotEmpty()) permissionLauncher.launch(perms.toTypedArray())
        }
    }

    /**
     * Set by applyStorageGeneration and read once in onCreate to decide whether the first load is
     * delayed.
     */
    @Volatile
    private var storageWipedOnBoot = false
    /**
     * Compared with the integer saved in preferences; any saved value below this one triggers a
     * single wipe.
     */
    private val storageGeneration = 2290

    /**
     * Reads the saved generation, which defaults to 0 on first run. When it is lower than
     * storageGeneration, it clears web storage and the cache and saves the new value. Example:
     * saved 0, which is below 2290, so the wipe runs and 2290 is stored; on the next launch 2290
     * is not below 2290, so nothing is wiped.
     */
    private fun applyStorageGeneration() {
        try {
            val shared = getSharedPreferences("zentanex_shell", Context.MODE_PRIVATE)
            val last = shared.getInt("storageGen", 0)
            if (last < storageGeneration) {
                // Each clearing step has its own try, so a failure in one still lets the other run
                // and the generation still be saved; if reading preferences fails, the outer catch
                // leaves the flag false.
                try { android.webkit.WebStorage.getInstance().deleteAllData() } catch (_: Throwable) {}
                try { webView.clearCache(true) } catch (_: Throwable) {}
                // apply() writes in the background; the flag is set right after so onCreate sees
                // the wipe in this same launch.
                shared.edit().putInt("storageGen", storageGeneration).apply()
                storageWipedOnBoot = true
            }
        } catch (_: Throwable) {}
    }

    /**
     * Order matters here. The WebView must exist before setupWebView, the bridges and clearCache
     * use it. The bridges are added before the first loadUrl, because interfaces only appear in
     * pages loaded after they are added.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)

        setupWebView()
        // وضع صلاحيات الطابعات الشبكية/البلوتوث (يطلبها النظام أوّل مرّة فقط).
        requestPrinterPermissions()
        // The bridge is also kept in printBridge so onDestroy can shut it down; the second
        // argument is the global name the page uses.
        webView.addJavascriptInterface(PrintBridge(this).also { printBridge = it }, "ZentanexPrint")
        webView.addJavascriptInterface(PrinterInfo(), "ZentanexPrinters")
        // Incoming-call bridge
        callerBridge = CallerBridge(this).also { bridge ->
            webView.addJavascriptInterface(bridge, "ZentanexCaller")
            // restore() runs once at startup here, and again whenever a permission dialog returns.
            bridge.restore()
        }
        // أمر إعادة التحميل من صفحة الخطأ
        webView.addJavascriptInterface(ShellBridge(), "ZentanexShell")

        // عند عودة الاتصال تُعاد المحاولة تلقائيًا من الأعطال
        registerNetworkRetry()

        // wipe web storage once per storage generation, then load
        applyStorageGeneration()
        // After a wipe, the first load waits 700 ms; without a wipe it loads at once.
        if (storageWipedOnBoot) {
            // delay the first load after a wipe
            webView.postDelayed({ webView.loadUrl(startUrl) }, 700L)
        } else {
            webView.loadUrl(startUrl)
        }
    }

    /**
     * Volatile because it is written on the UI thread and read in the ConnectivityManager
     * callback, which runs on another thread.
     */
    @Volatile
    private var errorPageShowing = false
    /**
     * Kept so onDestroy can unregister the callback.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * onAvailable fires for each network that gains internet capability. It reloads only when the
     * offline page is showing. It clears the flag first, so later onAvailable calls do nothing
     * until another main-frame error sets it again. The reload is posted to the UI thread because
     * the callback does not run there. Any registration failure is swallowed, leaving only the
     * manual and timed retries.
     */
    private fun registerNetworkRetry() {
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val req = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.registerNetworkCallback(req, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    if (errorPageShowing) {
                        errorPageShowing = false
                        runOnUiThread { webView.loadUrl(startUrl) }
                    }
                }
            }.also { networkCallback = it })
        } catch (_: Exception) {}
    }

    /**
     * Configures settings, download handling, navigation and error handling, and web permission
     * and file-chooser handling, all on the single WebView created in onCreate.
     */
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // ──────────────────────────────────────────────────────────
        // عند الضغط على أي رابط تنزيل ينزّل الملف في مجلد "التنزيلات"
        // ──────────────────────────────────────────────────────────
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            try {
                // The guessed name is used both as the notification title and as the file name in
                // the public Downloads folder.
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
                val request = DownloadManager.Request(Uri.parse(url))
                request.setMimeType(mimetype)
                // تمرير ملفات تعريف الارتباط والـ User-Agent لدعم صفحات المصادقة
                val cookies = CookieManager.getInstance().getCookie(url)
                request.addRequestHeader("User-Agent", userAgent)
                if (cookies != null) request.addRequestHeader("Cookie", cookies)
                request.setTitle(fileName)
                request.setDescription("ACME POS")
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

                val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // If building or queueing the request throws, the catch hands the URL to an
                // ACTION_VIEW intent; if that also fails, the download is silently dropped.
                dm.enqueue(request)
                Toast.makeText(this, "بدأ التنزيل — تابع التقدم من شريط الإشعارات", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                // لو فشل إنشاء طلب التنزيل، نحاول فتح الرابط في متصفح خارجي مباشرة
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (_: Exception) {}
            }
        }

        // منع فتح أي رابط خارجي داخل الـ WebView — الروابط الخارجية تفتح في المتصفح الافتراضي
        webView.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the URL, and true means it was handled here.
            // In-app URLs stay inside. The listed schemes go to other apps: for example tel:123
            // fails isInAppUrl, matches the tel: prefix, opens through ACTION_VIEW and returns
            // true. Anything else falls through to false, and the WebView tries to load it itself.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()

                if (isInAppUrl(request.url)) return false // يفتح جوّا الـ WebView عادي

                // لو رابط خارجي (https/http/whatsapp/...)، نفتحه في المتصفح الخارجي
                if (url.startsWith("https://") || url.startsWith("http://") ||
                    url.startsWith("whatsapp://") || url.startsWith("tel:") ||
                    url.startsWith("mailto:") || url.startsWith("intent:")) {
                    try {
                        // intent: URIs are parsed with URI_INTENT_SCHEME so their extras and
                        // target package are kept; the other schemes become a plain ACTION_VIEW.
                        startActivity(if (url.startsWith("intent:")) Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                            else Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (_: Exception) { }
                    // Returns true even when no app could take the link, so the WebView never
                    // navigates to an external URL.
                    return true
                }
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                // Any page from the app's own host clears the flag. The offline page is loaded
                // with a null base URL, so it never matches this prefix and keeps the flag set.
                if (url != null && url.startsWith("https://app.pos-shell.example")) errorPageShowing = false
            }

            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError?
            ) {
                // لو فشل تحميل الصفحة الرئيسية نعرض صفحة خطأ مفهومة بدل شاشة بيضاء
                if (request?.isForMainFrame == true) {
                    // Only main-frame failures swap in the offline page; failed subresources leave
                    // the current page alone. The flag is set before the UI post so the network
                    // callback can already see it.
                    errorPageShowing = true
                    runOnUiThread {
                        // The button calls ZentanexShell.retry() when the bridge is present and
                        // otherwise navigates straight to startUrl, which is written into the
                        // markup. The script at the end calls retry() by itself after 8000 ms.
                        val html = "<!DOCTYPE html><html dir='rtl'><head><meta charset='utf-8'>" +
                            "<meta name='viewport' content='width=device-width,initial-scale=1'>" +
                            "<style>" +
                            "body{font-family:sans-serif;background:linear-gradient(160deg,#0d1b2a 0%,#14304a 100%);color:#fff;display:flex;flex-direction:column;align-items:center;justify-content:center;min-height:100vh;margin:0;padding:28px;text-align:center;box-sizing:border-box}" +
                            ".tile{background:#fff;border-radius:22px;padding:16px 30px 12px;margin-bottom:30px;box-shadow:0 10px 30px rgba(0,0,0,.35)}" +
                            ".tile .ar{color:#0d1b2a;font-size:34px;font-weight:800;line-height:1.15}" +
                            ".tile .en{color:#3d5a73;font-size:13px;font-weight:700;letter-spacing:5px;margin-top:2px}" +
                            ".icon{width:92px;height:92px;border-radius:50%;background:rgba(255,193,7,.14);display:flex;align-items:center;justify-content:center;margin-bottom:22px}" +
                            "h1{font-size:27px;margin:0 0 14px;font-weight:800}" +
                            "p{color:#c7d3e0;font-size:16.5px;margin:0 0 10px;line-height:1.95;max-width:420px}" +
                            ".auto{color:#ffca55;font-size:14.5px;margin:14px 0 26px;font-weight:600}" +
                            "button{padding:17px 52px;border:none;border-radius:15px;background:#1e9e5a;color:#fff;font-size:20px;font-weight:800;cursor:pointer;box-shadow:0 8px 22px rgba(30,158,90,.4);min-width:250px}" +
                            "button:active{transform:scale(.97)}" +
                            ".foot{color:#7e93a8;font-size:13px;margin-top:26px}" +
                            "</style></head><body>" +
                            "<div class='tile'><div class='ar'>أكمي</div><div class='en'>ACME</div></div>" +
                            "<div class='icon'><svg width='46' height='46' viewBox='0 0 24 24' fill='none' stroke='#ffca55' stroke-width='2' stroke-linecap='round'><line x1='2' y1='2' x2='22' y2='22'/><path d='M8.5 16.5a5 5 0 0 1 7 0'/><path d='M2 8.82a15 15 0 0 1 4.17-2.65'/><path d='M10.66 5c4.01-.36 8.14.9 11.34 3.76'/><path d='M16.85 11.25a10 10 0 0 1 2.22 1.68'/><path d='M5 13a10 10 0 0 1 5.24-2.76'/><circle cx='12' cy='20' r='1' fill='#ffca55'/></svg></div>" +
                            "<h1>لا يوجد اتصال بالإنترنت</h1>" +
                            "<p>بياناتك ومبيعاتك محفوظة على هذا الجهاز.<br>اضغط «إعادة المحاولة» وسيفتح البرنامج من النسخة المحفوظة على الجهاز.</p>" +
                            "<div class='auto'>ستتم إعادة المحاولة تلقائيًا بعد ثوانٍ…</div>" +
                            "<button onclick=\"if(window.ZentanexShell){ZentanexShell.retry()}else{window.location.href='$startUrl'}\">إعادة المحاولة</button>" +
                            "<div class='foot'>إذا عاد الاتصال وأنت هنا، ستختفي هذه الصفحة تلقائيًا</div>" +
                            "<script>setTimeout(function(){if(window.ZentanexShell){ZentanexShell.retry()}},8000)</script>" +
                            "</body></html>"
                        // The null base URL gives the page no origin on the app host, which keeps
                        // errorPageShowing set, as onPageStarted shows.
                        view?.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                    }
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // يسمح للموقع بطلب الكاميرا/الميكروفون عند الحاجة
            override fun onPermissionRequest(request: PermissionRequest) {
                // Web permission requests such as camera or microphone are granted in full only
                // for origins that pass isInAppUrl; all others are denied.
                if (isInAppUrl(request.origin)) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }

            // فتح اختيار ملفات من الجهاز
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Returning true tells the WebView a value will come later through the stored
                // callback. When no params are given, a generic GET_CONTENT intent is used.
                fileChooserCallback = filePathCallback
                val intent = fileChooserParams?.createIntent()
                    ?: Intent(Intent.ACTION_GET_CONTENT)
                fileChooserLauncher.launch(intent)
                return true
            }
        }
    }

    // يحدد إن كان الرابط من نطاقات البرنامج (مطابقة اسم المضيف لا نص الرابط)
    private fun isInAppUrl(uri: Uri?): Boolean {
        // Matches on the parsed host rather than the URL text. A host of the form x.<domain>
        // passes, while a host that only ends with the domain text, with no dot before it, does
        // not. A null URI, a missing scheme or host, or any scheme other than http or https
        // returns false.
        if (uri == null) return false
        // Anything that starts with the full start URL is accepted before any parsing.
        if (uri.toString().startsWith(startUrl)) return true
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "https" && scheme != "http") return false
        val host = uri.host?.lowercase() ?: return false
        // Plain http is allowed only for localhost; the listed domains are also accepted over http
        // by the check below.
        if (scheme == "http" && host == "localhost") return true
        // supabase.co: API الداخلية، workers.dev: Workers الأخرى
        return listOf("supabase.co", "workers.dev", "pos-shell.example").any { domain ->
            host == domain || host.endsWith(".$domain")
        }
    }

    /**
     * On RESULT_OK, multiple picks arrive in clipData, a single pick in data, and a result with
     * neither gives an empty array. Any other result code sends null, which the WebView treats as
     * cancelled. The callback is always cleared afterwards.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                val uris: Array<Uri> = when {
                    data?.clipData != null -> {
                        val clip = data.clipData!!
                        // URIs keep the order in which the picker returned them.
                        Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
                    }
                    data?.data != null -> arrayOf(data.data!!)
                    else -> arrayOf()
                }
                fileChooserCallback?.onReceiveValue(uris)
            } else {
                fileChooserCallback?.onReceiveValue(null)
            }
            fileChooserCallback = null
        }

    // يزرق نتيجة طباعة إلى صفحة الويب (zentanexOnPrintResult)
    fun postPrintResult(ok: Boolean, message: String) {
        runOnUiThread {
            // JSONObject.quote turns the message into an escaped, quoted JS string literal, so
            // quotes or newlines cannot break the script. The leading existence check avoids a
            // script error when the page has not defined the handler.
            val js = "window.zentanexOnPrintResult && window.zentanexOnPrintResult({ ok: $ok, message: ${org.json.JSONObject.quote(message)} });"
            webView.evaluateJavascript(js, null)
        }
    }

    // يزرق المكالمة الواردة إلى صفحة الويب (zentanex-incoming-call)
    fun postIncomingCall(phone: String) {
        runOnUiThread {
            // The phone number is passed as detail.phone of a window CustomEvent, quoted the same
            // way as in postPrintResult.
            val js = "window.dispatchEvent(new CustomEvent('zentanex-incoming-call', " +
                "{ detail: { phone: ${org.json.JSONObject.quote(phone)} } }));"
            webView.evaluateJavascript(js, null)
        }
    }

    // يزرق انتهاء المكالمة إلى صفحة الويب (zentanex-call-ended)
    fun postCallEnded(phone: String) {
        runOnUiThread {
            // Same event shape as the incoming-call event under a different event name, so a page
            // can pair the two by phone number.
            val js = "window.dispatchEvent(new CustomEvent('zentanex-call-ended', " +
                "{ detail: { phone: ${org.json.JSONObject.quote(phone)} } }));"
            webView.evaluateJavascript(js, null)
        }
    }

    // يزرق نتيجة اكتشاف الطابعات إلى صفحة الويب (zentanexOnPrinterDiscovery)
    fun postPrinterDiscovery(json: String) {
        runOnUiThread {
            // The JSON is quoted as a string, so the handler receives text and not an object, and
            // must parse it itself.
            val js = "window.zentanexOnPrinterDiscovery && window.zentanexOnPrinterDiscovery(${org.json.JSONObject.quote(json)});"
            webView.evaluateJavascript(js, null)
        }
    }

    // ── ZentanexPrinters: اكتشاف الطابعات (بلوتوث + شبكة محلية) للواجهة ─────
    // list(): فوري (مقترنة + USB).  discover(): يبدأ فحص mDNS + مسح الشبكة
    // المحلية ثم يزرق النتيجة إلى zentanexOnPrinterDiscovery.
    inner class PrinterInfo {
        @JavascriptInterface
        fun list(): String = collectLocalPrinters().toString()

        @JavascriptInterface
        fun discover() { startPrinterDiscovery() }

        @JavascriptInterface
        fun platform(): String = "android"
    }

    // ── بلوتوث + USB المحلية المرئية (مقترنة للبلوتوث — لا يُفحص جديدها) ─────
    private fun collectLocalPrinters(): org.json.JSONArray {
        // Lists paired Bluetooth devices, skipping LE-only ones and falling back to the address
        // for the name. It then lists attached USB devices keyed by their deviceList key, using
        // that key when there is no productName. Each source has its own try, so a Bluetooth
        // permission failure still lets USB devices through, and the result may be empty.
        val out = org.json.JSONArray()
        try {
            val bt = BluetoothAdapter.getDefaultAdapter()
            if (bt != null) {
                // bondedDevices can throw when the Bluetooth permissions are missing; that is
                // caught below and the Bluetooth list just ends early.
                @Suppress("MissingPermission")
                bt.bondedDevices?.forEach { d ->
                    if (d.type == BluetoothDevice.DEVICE_TYPE_LE) return@forEach // BLE عادة ليست طابعة حرارية
                    out.put(org.json.JSONObject()
                        .put("name", d.name ?: d.address)
                        .put("address", d.address)
                        .put("type", "bluetooth"))
                }
            }
        } catch (_: Throwable) {}
        try {
            val um = getSystemService(Context.USB_SERVICE) as UsbManager
            for ((key, d) in um.deviceList) {
                out.put(org.json.JSONObject()
                    .put("name", d.productName ?: key)
                    .put("address", key)
                    .put("type", "usb"))
            }
        } catch (_: Throwable) {}
        return out
    }

    // ── اكتشاف الطابعات (شاشة اختيار الطابعة): بلوتوث + شبكة محلية ───────────
    // مفاتيح الأجهزة في الخريطة: "النوع|العنوان" أو "network|IP".
    // الشبكة: mDNS + فحص TCP 9100 لكل عناوين الـ /24 بالتوازي.
    // يزرق النتيجة إلى zentanexOnPrinterDiscovery في دفعة نهائية done.
    private val discoveryRunning = java.util.concurrent.atomic.AtomicBoolean(false)
    private val discoveryExecutor = java.util.concurrent.Executors.newSingleThreadExecutor()

    private fun startPrinterDiscovery() {
        // compareAndSet lets only one discovery run. A second call during a run returns without
        // any callback, so the page only gets the first run's final batch.
        if (!discoveryRunning.compareAndSet(false, true)) return // اكتشاف واحد في آن واحد
        discoveryExecutor.execute {
            // kind: "bluetooth"|"usb"|"network"
            val found = java.util.LinkedHashMap<String, org.json.JSONObject>()
            // The key is the type plus the lowercased address, and the first item stored for a key
            // wins.
            fun addLocal(item: org.json.JSONObject) {
                val key = "${item.optString("type")}|${item.optString("address").lowercase()}"
                synchronized(found) { if (!found.containsKey(key)) found[key] = item }
            }
            fun addNetwork(host: String, port: Int, name: String, betterName: Boolean) {
                val address = if (port == 9100) host else "$host:$port"
                val key = "network|${host.lowercase()}"
                synchronized(found) {
                    val existing = found[key]
                    if (existing == null) {
                        found[key] = org.json.JSONObject()
                            .put("name", name).put("address", address)
                            .put("type", "network").put("fallbackName", !betterName)
                    } else if (betterName && existing.optBoolean("fallbackName")) {
                        found[key] = org.json.JSONObject()
                            .put("name", name).put("address", address)
                            .put("type", "network").put("fallbackName", false)
                    }
                }
            }

            // Declared outside the try so the finally block can release it on every path.
            var mc: WifiManager.MulticastLock? = null
            try {
                // 1) الأجهزة المحلية الفورية (لا إرسال للواجهة هنا — تصلها مع الدفعة النهائية)
                val local = collectLocalPrinters()
                // Local devices go in first, so they lead the final list in the LinkedHashMap's
                // insertion order.
                for (i in 0 until local.length()) addLocal(local.getJSONObject(i))

                val nsd = getSystemService(Context.NSD_SERVICE) as? NsdManager
                // Synchronized because onServiceFound runs on NSD callback threads while this
                // thread reads the list later.
                val nsdServices = java.util.Collections.synchronizedList(mutableListOf<NsdServiceInfo>())
                val nsdListeners = mutableListOf<NsdManager.DiscoveryListener>()

                val subnetJob: Thread
                try {
                    // بعض مكدّسات الأندرويد تحجب حزم mDNS الواردة إلا عبر MulticastLock.
                    // إن فشل الحصول عليه نُكمل بدونه (فحص TCP يعمل بالـ unicast).
                    val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                    // Not reference-counted, so the single release in finally undoes the acquire
                    // however many times it was taken.
                    mc = wm?.createMulticastLock("acme-printer-discovery")?.apply { setReferenceCounted(false) }
                    try { mc?.acquire() } catch (_: Throwable) {}

                    // 2) mDNS — البحث عن خدمات الطباعة الشبكية
                    if (nsd != null) {
                        // One listener per service type. A listener is recorded only if
                        // discoverServices did not throw, so the stop loops touch only listeners
                        // that were started.
                        listOf("_pdl-datastream._tcp", "_printer._tcp", "_ipp._tcp").forEach { type ->
                            val l = object : NsdManager.DiscoveryListener {
                                override fun onServiceFound(s: NsdServiceInfo) { nsdServices.add(s) }
                                override fun onDiscoveryStarted(t: String) {}
                                override fun onDiscoveryStopped(t: String) {}
                                override fun onServiceLost(s: NsdServiceInfo) {}
                                override fun onStartDiscoveryFailed(t: String, e: Int) {}
                                override fun onStopDiscoveryFailed(t: String, e: Int) {}
                            }
                            try { nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, l); nsdListeners.add(l) } catch (_: Throwable) {}
                        }
                    }

                    // 3) مسح الشبكة المحلية عند منفذ الطابعة 9100 بالتوازي مع mDNS
                    // — يلتقط الطابعات التي لا تعلن عن نفسها أصلًا.
                    subnetJob = Thread { probeLocalSubnet { ip -> addNetwork(ip, 9100, "طابعة شبكة — $ip", false) } }
                    subnetJob.start()
                    // mDNS results gather for 4.5 s while the scan runs. The scan then gets up to
                    // 4 s more through join, so it has about 8.5 s in all before results are read.
                    Thread.sleep(4500L)                       // مهلة اكتشاف mDNS
                } catch (e: Throwable) {
                    if (nsd != null) {
                        nsdListeners.forEach { l ->
                            try { nsd.stopServiceDiscovery(l) } catch (_: Throwable) {}
                        }
                    }
                    // The rethrow skips resolution and reaches the outer catch; the lock is still
                    // released and the batch collected so far is still posted.
                    throw e
                }

                // انتظار انتهاء مسح الشبكة المحلية بحد أقصى 4 ثوانٍ
                try { subnetJob.join(4000) } catch (_: Throwable) {}

                // إيقاف الاستماع لاكتشاف mDNS
                if (nsd != null) {
                    // Discovery is stopped before resolving, so no new services join the list
                    // being resolved.
                    nsdListeners.forEach { l ->
                        try { nsd.stopServiceDiscovery(l) } catch (_: Throwable) {}
                    }
                }

                // 4) تحديد عناوين أجهزة mDNS (NsdManager.resolveService لكل خدمة على حدة)
                if (nsd != null) {
                    // Only the first 16 reported services are considered, and duplicates of the
                    // same name and type count toward that 16. Each resolve can block up to 1.5 s,
                    // so resolution adds at most about 24 s.
                    val set = mutableSetOf<String>()
                    for (info in nsdServices.take(16)) {
                        val id = "${info.serviceName}|${info.serviceType}"
                        if (!set.add(id)) continue
                        val (name, host, port) = resolveNsdService(nsd, info) ?: continue
                        // A blank host means the resolve succeeded but gave no usable address.
                        if (host.isBlank()) continue // لم تُحلّ
                        addNetwork(host, port, name, true)
                    }
                }
            } catch (_: Throwable) {} finally {
                try { mc?.release() } catch (_: Throwable) {}
            }

            // تجميع وإرسال الدفعة النهائية
            val out = org.json.JSONArray()
            // The batch is rebuilt without the internal fallbackName flag, and keeps insertion
            // order: local devices first, then network printers as they were first found.
            synchronized(found) {
                for (p in found.values) {
                    out.put(org.json.JSONObject()
                        .put("name", p.optString("name"))
                        .put("address", p.optString("address"))
                        .put("type", p.optString("type")))
                }
            }
            // Cleared before posting, so the page can start a new discovery as soon as it receives
            // the done batch.
            discoveryRunning.set(false)
            postPrinterDiscovery(org.json.JSONObject()
                .put("printers", out).put("done", true).toString())
        }
    }

    // يُرجع (الاسم, العنوان, المنفذ) أو null عند الفشل/انتهاء المهلة
    private fun resolveNsdService(nsd: NsdManager, info: NsdServiceInfo): Triple<String, String, Int>? {
        // Turns the callback-based resolveService into a blocking call that waits up to 1500 ms. A
        // failure, a timeout or an exception returns null. The name falls back to the host, and a
        // port of 0 or less becomes 9100.
        val latch = java.util.concurrent.CountDownLatch(1)
        var result: Triple<String, String, Int>? = null
        try {
            nsd.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(s: NsdServiceInfo, errorCode: Int) { latch.countDown() }
                override fun onServiceResolved(s: NsdServiceInfo) {
                    val host = try { s.host?.hostAddress ?: "" } catch (_: Throwable) { "" }
                    val name = s.serviceName ?: host
                    result = Triple(name, host, if (s.port > 0) s.port else 9100)
                    latch.countDown()
                }
            })
            latch.await(1500, java.util.concurrent.TimeUnit.MILLISECONDS)
        } catch (_: Throwable) {}
        return result
    }

    // يفحص عناوين شبكة /24 المحلية بحثًا عن طابعة تستمع على TCP:9100 (RAW).
    // بالتوازي كي لا يستغرق المسح الكامل أكثر من ثوانٍ معدودة.
    private fun probeLocalSubnet(onFound: (String) -> Unit) {
        val ip = localWifiIpv4() ?: return
        val prefix = ip.substringBeforeLast('.')
        if (prefix.isBlank() || prefix == ip) return
        val pool = java.util.concurrent.Executors.newFixedThreadPool(48)
        try {
            val futures = (1..254).mapNotNull { n ->
                val host = "$prefix.$n"
                if (host == ip) null else pool.submit {
                    try {
                        java.net.Socket().use { s ->
                            s.connect(java.net.InetSocketAddress(host, 9100), 300)
                            onFound(host)
                        }
                    } catch (_: Throwable) {}
                }
            }
            // Waits on each task for up to 6 s. shutdown() then lets any running connects finish
            // but accepts no new tasks.
            futures.forEach { try { it.get(6, java.util.concurrent.TimeUnit.SECONDS) } catch (_: Throwable) {} }
        } catch (_: Throwable) {} finally { pool.shutdown() }
    }

    /**
     * Uses the Wi-Fi address when it is nonzero, reading the lowest byte as the first octet:
     * 0x1700000A gives 10.0.0.23. A value of 0 means no address, and the code then takes the first
     * site-local IPv4 on any interface that is up and not loopback. It returns null when neither
     * source has one.
     */
    private fun localWifiIpv4(): String? {
        // المصدر 1: WifiManager (عنوان واي فاي مباشرة)
        try {
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            @Suppress("DEPRECATION")
            val ipInt = wm?.connectionInfo?.ipAddress ?: 0
            if (ipInt != 0) {
                return "${ipInt and 0xff}.${(ipInt shr 8) and 0xff}.${(ipInt shr 16) and 0xff}.${(ipInt shr 24) and 0xff}"
            }
        } catch (_: Throwable) {}
        // المصدر 2: واجهات الشبكة (عنوان محلي غير loopback)
        return try {
            val ifaces = java.net.NetworkInterface.getNetworkInterfaces()
            while (ifaces.hasMoreElements()) {
                val iface = ifaces.nextElement()
                if (!iface.isUp || iface.isLoopback) continue
                for (addr in java.util.Collections.list(iface.inetAddresses)) {
                    if (addr is java.net.Inet4Address && addr.isSiteLocalAddress) return addr.hostAddress
                }
            }
            null
        } catch (_: Throwable) { null }
    }

    /**
     * Also read by permissionLauncher, so it stays null until onCreate sets it, and a null means
     * restore() is simply skipped.
     */
    private var callerBridge: CallerBridge? = null
    private var printBridge: PrintBridge? = null

    /**
     * Shuts down the bridges and the discovery executor, and unregisters the network callback so a
     * later reconnect no longer reloads the WebView, before the WebView itself is destroyed.
     */
    override fun onDestroy() {
        callerBridge?.shutdown()
        printBridge?.shutdown()
        discoveryExecutor.shutdown()
        networkCallback?.let { cb ->
            try { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(cb) } catch (_: Exception) {}
        }
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Back moves through the WebView's history first, and leaves the activity only when there is
     * no page to go back to.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    // جسر شاشة الخطأ: زر «إعادة المحاولة» يعيد تحميل البرنامج
    inner class ShellBridge {
        @JavascriptInterface
        fun retry() {
            // Posted to the UI thread because bridge calls arrive off it. Clearing the flag first
            // keeps the network callback from firing a second reload.
            runOnUiThread {
                errorPageShowing = false
                webView.loadUrl(startUrl)
            }
        }

        // إصدار الـ APK الحالي (اسم النسخة من التثبيت)
        @JavascriptInterface
        fun getShellVersion(): String {
            return try {
                // A null versionName or a failed package lookup both give an empty string, so the
                // page always receives text.
                packageManager.getPackageInfo(packageName, 0).versionName ?: ""
            } catch (e: Exception) { "" }
        }
    }
}
