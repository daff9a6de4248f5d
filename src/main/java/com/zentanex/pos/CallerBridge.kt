package com.zentanex.pos

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.webkit.JavascriptInterface

/**
 * Incoming-phone-call bridge exposed to the web app.
 *
 * Listens for call state changes with the PhoneStateListener API. When a call starts
 * ringing the number is handed off to [MainActivity.postIncomingCall]; when the call is
 * answered or ends, [MainActivity.postCallEnded] is called once for that number.
 *
 * Enable/disable is pushed down from the web app via setCaptureEnabled(bool) and
 * persisted to SharedPreferences so [restore] can re-register the listener later.
 */
class CallerBridge(private val context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile private var reportedNumber: String? = null
    @Volatile private var listening = false

    @JavascriptInterface
    fun setCaptureEnabled(enabled: Boolean) {
        // The flag is saved before the post runs, so restore sees the latest choice even if the
        // posted task has not run yet.
        prefs.edit().putBoolean(KEY_CAPTURE_ENABLED, enabled).apply()
        // JavascriptInterface methods run off the main thread, so start and stop are posted to the
        // main looper to run one at a time.
        mainHandler.post {
            if (enabled) startListening() else stopListening()
        }
    }

    @JavascriptInterface
    fun requestPermissions() {
        (context as? MainActivity)?.requestCallerPermissions()
    }

    /** Re-registers the listener if capture was left enabled. */
    fun restore() {
        if (prefs.getBoolean(KEY_CAPTURE_ENABLED, false)) {
            mainHandler.post { startListening() }
        }
    }

    fun shutdown() {
        mainHandler.post { stopListening() }
    }

    @Suppress("DEPRECATION")
    private fun startListening() {
        if (listening) return
        if (androidx.core.content.ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.READ_PHONE_STATE
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            // Without permission, listening stays false, so a later enable or restore can try
            // again.
            return
        }
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return
        try {
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            listening = true
        } catch (throwable: SecurityException) {
            // Permission can be revoked between the check above and this call; never crash.
            listening = false
        } catch (throwable: Throwable) {
            listening = false
        }
    }

    @Suppress("DEPRECATION")
    private fun stopListening() {
        if (!listening) return
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        try {
            tm?.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        } catch (throwable: Throwable) {
            // Ignored.
        }
        listening = false
        reportedNumber = null
        // Reset so a stale flag cannot suppress the next call's end report.
        endedSent = false
    }

    @Suppress("DEPRECATION")
    private fun onRinging(phoneNumber: String?) {
        // A number that is blank after trimming, such as "  ", falls back to the call log lookup.
        val number = phoneNumber?.trim().orEmpty().ifEmpty {
            recentIncomingNumberFromCallLog()
        }
        // Null means no call is being tracked, while an empty string means a ringing call was seen
        // without a number, so a later RINGING can still report it.
        if (reportedNumber == null) {
            // Remember the call even without a number; a later RINGING may still deliver it.
            reportedNumber = number
            endedSent = false
            if (number.isNotEmpty()) {
                (context as? MainActivity)?.postIncomingCall(number)
            }
        } else if (reportedNumber.isNullOrEmpty() && number.isNotEmpty()) {
            // A later RINGING carried the number - report it now.
            reportedNumber = number
            (context as? MainActivity)?.postIncomingCall(number)
        }
    }

    @Volatile private var endedSent = false
    @Volatile private var lastCallGoneAt = 0L

    private fun onCallGone() {
        lastCallGoneAt = System.currentTimeMillis()
        // Only report the end of a call that was seen ringing.
        val number = reportedNumber ?: return
        if (!endedSent) {
            endedSent = true
            (context as? MainActivity)?.postCallEnded(number)
        }
        reportedNumber = null
    }

    private fun recentIncomingNumberFromCallLog(): String {
        if (androidx.core.content.ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.READ_CALL_LOG
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            return ""
        }
        return try {
            val cursor = context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE),
                null,
                null,
                "${CallLog.Calls.DATE} DESC",
            ) ?: return ""
            cursor.use {
                val now = System.currentTimeMillis()
                var scanned = 0
                // Rows come newest first and only the first five are scanned; the first incoming
                // entry within the freshness window wins, unless it began before the last call was
                // gone: that is an earlier call, not the one ringing now.
                while (it.moveToNext() && scanned < 5) {
                    scanned++
                    val type = it.getInt(1)
                    val callDate = it.getLong(2)
                    if (type == CallLog.Calls.INCOMING_TYPE &&
                        (now - callDate) <= CALL_LOG_FRESH_MS && callDate >= lastCallGoneAt
                    ) {
                        return it.getString(0)?.trim().orEmpty()
                    }
                }
            }
            ""
        } catch (throwable: Throwable) {
            ""
        }
    }

    @Suppress("DEPRECATION")
    private val phoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_RINGING -> onRinging(phoneNumber)
                TelephonyManager.CALL_STATE_IDLE -> onCallGone()
                // OFFHOOK also clears the tracked call, so an answered call is reported as ended
                // once and the IDLE that follows finds nothing and returns.
                TelephonyManager.CALL_STATE_OFFHOOK -> onCallGone()
            }
        }
    }

    companion object {
        private const val PREFS_NAME = "zentanex_caller"
        private const val KEY_CAPTURE_ENABLED = "capture_enabled"
        /**
         * Freshness window of 20 s: an incoming entry dated 25 s before now is skipped.
         */
        private const val CALL_LOG_FRESH_MS = 20_000L
    }
}
