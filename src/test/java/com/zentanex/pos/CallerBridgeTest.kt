/*
 * Checks how CallerBridge turns phone call states into DOM events on the page. A ringing call with
 * a number becomes a zentanex-incoming-call event, the end of a call becomes a zentanex-call-ended
 * event, and each is sent once. Every test turns capture on through the bridge and idles the main
 * looper so the bridge's posted start runs. It then drives the shadow TelephonyManager while
 * RunningApp.takeJs waits for the script. Capture is expected to need READ_PHONE_STATE, to survive
 * a restart of the activity, and to fall back on the call log served by CallLogRows when the
 * number is blank.
 */
package com.zentanex.pos

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephonyManager

@RunWith(RobolectricTestRunner::class)
class CallerBridgeTest {

    @Test
    fun incomingCallsReachThePageWhileCaptureIsOn() {
        // Granted before the activity starts, so the listener can register as soon as capture is
        // turned on.
        grant(Manifest.permission.READ_PHONE_STATE)
        val app = RunningApp()
        val phone = captureOn(app)
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+966500000001")
        app.takeJs("'zentanex-incoming-call', { detail: { phone: \"+966500000001\" } }")
        // answered: the end is reported once
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        app.takeJs("'zentanex-call-ended', { detail: { phone: \"+966500000001\" } }")
        // Going idle after the end was already reported on off-hook must send nothing more.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertNull(app.pendingJs())
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+966500000009")
        app.takeJs("+966500000009")

        // capture is remembered: the next start listens again and hears the call still ringing, until it is turned off
        app.controller.pause().stop().destroy()
        val next = RunningApp()
        val nextPhone = phoneOf(next)
        next.takeJs("'zentanex-incoming-call', { detail: { phone: \"+966500000009\" } }")
        nextPhone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        next.takeJs("zentanex-call-ended")
        next.bridge<CallerBridge>("ZentanexCaller").setCaptureEnabled(false)
        // Turning capture off is posted too, so the looper runs before the next ring, which must
        // then reach nothing.
        shadowOf(Looper.getMainLooper()).idle()
        nextPhone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+966500000003")
        assertNull(next.pendingJs())
    }

    @Test
    fun captureWaitsForThePhonePermission() {
        val app = RunningApp()
        val phone = captureOn(app)
        // Without READ_PHONE_STATE the bridge registers no listener, even with capture on.
        assertNull(phone.listener)

        app.bridge<CallerBridge>("ZentanexCaller").requestPermissions()
        val asked = shadowOf(app.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG),
            asked.requestedPermissions.toList())
        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
        // The result is handed to the activity by hand; the listener must be registered from it,
        // without a second setCaptureEnabled call.
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+966500000004")
        app.takeJs("+966500000004")
    }

    @Test
    fun aNumberThatComesLateIsReportedOnce() {
        grant(Manifest.permission.READ_PHONE_STATE)
        val app = RunningApp()
        val phone = captureOn(app)
        // A ring with no number yet sends nothing; the later ring with the number is the one
        // reported, and a repeat of the same number is not reported again.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, null)
        assertNull(app.pendingJs())
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+966500000005")
        app.takeJs("'zentanex-incoming-call', { detail: { phone: \"+966500000005\" } }")
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+966500000005")
        assertNull(app.pendingJs())
    }

    @Test
    fun callLogGivesTheNumberOfAFreshIncomingCallOnly() {
        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
        Robolectric.setupContentProvider(CallLogRows::class.java, CallLog.AUTHORITY)
        val app = RunningApp()
        val phone = captureOn(app)
        val now = System.currentTimeMillis()
        val outgoing = arrayOf<Any>("+966500000006", CallLog.Calls.OUTGOING_TYPE, now - 1_000)

        // The only incoming row is 25 s old, older than the call just begun, so a ring with a
        // blank number must not take it, and the outgoing row is never used.
        CallLogRows.rows = listOf(outgoing, arrayOf("+966500000007", CallLog.Calls.INCOMING_TYPE, now - 25_000))
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "  ")
        assertNull(app.pendingJs())
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        // The end is still reported, though no start was.
        app.takeJs("zentanex-call-ended")

        // a device that logs the ringing call at once: an entry of a call begun since the last one was gone
        CallLogRows.rows = listOf(outgoing, arrayOf("+966500000008", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis()))
        // This time the incoming row is stamped now, after the previous call ended, so it is
        // reported even though the outgoing row comes first.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "  ")
        app.takeJs("'zentanex-incoming-call', { detail: { phone: \"+966500000008\" } }")
    }

    /** The device's call log, newest first. */
    class CallLogRows : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every row is added as given, whatever the selection, arguments or sort, so each row must
         * hold its values in the column order of the projection the bridge asks for.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply { rows.forEach { addRow(it) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * Shared by every instance and every test; each test that queries sets it before the
             * ring.
             */
            var rows = listOf<Array<Any>>()
        }
    }

    private fun grant(vararg permissions: String) =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    private fun captureOn(app: RunningApp): ShadowTelephonyManager {
        app.bridge<CallerBridge>("ZentanexCaller").setCaptureEnabled(true)
        return phoneOf(app)
    }

    /** The phone's call state, once the bridge's posted start has run. */
    private fun phoneOf(app: RunningApp): ShadowTelephonyManager {
        // The bridge posts its start to the main looper, so the shadow is only read after the
        // looper has drained.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app.activity.getSystemService(TelephonyManager::class.java)!!)
    }
}
