/*
 * Starts the app the way a device launcher would, but inside Robolectric, and prints what the
 * WebView ended up with. The package's launch intent names the activity, which is built and set
 * up. The main looper is then idled for one second of looper time, so a delayed first load can
 * happen. The WebView is taken as the content view's first child, and its JavaScript interface
 * names are read by reflection from the shadow's private field.
 */
package com.zentanex.pos

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * The app's start here: does the part of Android's launcher, with Robolectric as the host.
 * README's start command runs it (through JUnitCore); it is not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val shadow = shadowOf(webView)
        println("loaded: ${shadow.lastLoadedUrl}")
        val interfaces = ReflectionHelpers.getField<Map<String, Any>>(shadow, "javascriptInterfaces")
        println("JavaScript interfaces: ${interfaces.keys.sorted().joinToString(", ")}")
    }
}
