// Stand-in for the phone around the app under Robolectric: paired devices, the user's permission answers,
// GPS fixes, installed apps, and what the screen shows.
package com.jallaza.dash.stubs

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

class Phone(private val act: Activity) {
    private val paired = mutableSetOf<BluetoothDevice>()

    /** The dashboard's root view; its first child is the page's WebView. */
    val root get() = act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val page get() = root.getChildAt(0) as WebView
    fun bridge(name: String): Any = shadowOf(page).getJavascriptInterface(name)

    fun pair(name: String, address: String) {
        val d = ShadowBluetoothDevice.newInstance(address)
        shadowOf(d).setName(name)
        paired += d
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired)
    }

    /** The user allows these permissions; a pending request of the app's is answered. */
    fun grant(vararg permissions: String) {
        // Permissions are granted outright, with no prompt, and the result is handed straight to
        // onRequestPermissionsResult; on Android only the user's answer to a request can grant a
        // runtime permission.
        shadowOf(act.application).grantPermissions(*permissions)
        val asked = shadowOf(act).lastRequestedPermission ?: return
        val results = asked.requestedPermissions.map { act.checkSelfPermission(it) }.toIntArray()
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun fix(lat: Double, lon: Double, kmh: Double) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        val l = Location(LocationManager.GPS_PROVIDER)
        l.latitude = lat; l.longitude = lon; l.speed = (kmh / 3.6).toFloat(); l.accuracy = 5f
        l.time = System.currentTimeMillis(); l.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        shadowOf(act.getSystemService(LocationManager::class.java)).simulateLocation(l)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** An installed app with a launcher activity that also opens geo: links. */
    fun install(pkg: String) {
        // Every package installed here gets a launcher activity and a geo: VIEW filter, while a
        // real package has only what its manifest declares.
        val pm = shadowOf(act.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo") })
    }

    fun screen(): String {
        val am = act.getSystemService(AudioManager::class.java)!!
        val lines = mutableListOf(
            "brightness ${act.window.attributes.screenBrightness}",
            "volume ${am.getStreamVolume(AudioManager.STREAM_MUSIC)}/${am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}")
        for (i in 0 until root.childCount) {
            val w = root.getChildAt(i) as? WebView ?: continue
            val lp = w.layoutParams as FrameLayout.LayoutParams
            val shown = if (w.visibility == android.view.View.VISIBLE) "visible" else "hidden"
            lines += "webview ${w.url} $shown at ${lp.leftMargin},${lp.topMargin} size ${lp.width}x${lp.height}"
        }
        return lines.joinToString("\n")
    }

    /** Lets the app run: real time for the OBD thread, clock time for the main looper. */
    fun wait(ms: Int) {
        Thread.sleep(ms.toLong())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms.toLong()))
    }
}
