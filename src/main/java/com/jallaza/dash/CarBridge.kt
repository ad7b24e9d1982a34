/*
 * Exposes native phone functions to the dashboard's web page. Each @JavascriptInterface method is
 * called from script and returns plain strings, booleans or JSON text, and any UI work is handed
 * to the main thread through runOnUiThread. Navigation and map launching try Google Maps, then
 * Waze, then any app that handles a geo: URI, and return the name of whichever was used or an
 * empty string. GPS state lives in the volatile last fix and listening flag, which startLocation
 * fills on the main looper and getLocation reads from the script thread. startLocation needs
 * location permission first, and stopLocation must be called when the activity is destroyed.
 */
package com.jallaza.dash

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native hub for dashboard features the web layer can't do itself:
 * GPS position, launching other apps (calling via tel:, navigation via map/waze intents),
 * screen brightness and media volume, paired Bluetooth devices, the OBD dongle and app updates.
 */
class CarBridge(private val activity: Activity, private val obd: ObdClient) {

    /**
     * Builds fresh JSON text from ObdClient.snapshot on every call.
     */
    @JavascriptInterface
    fun getSnapshot(): String = obd.snapshot().toString()

    // --- calling ---
    @JavascriptInterface
    fun dial(number: String): Boolean {
        // ACTION_DIAL only fills in the dialer and the user still presses call. Returns true
        // whenever startActivity does not throw.
        activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
        return true
    }

    // --- navigation: check what's installed, then open that app directly ---
    @JavascriptInterface
    fun navigateTo(dest: String): String {
        // Encodes the destination so spaces and reserved characters survive inside each query
        // string; for example "Main St" becomes "Main%20St".
        val q = Uri.encode(dest)
        val pm = activity.packageManager
        // An app counts as installed when the package manager can look it up; any lookup failure
        // counts as not installed.
        fun has(pkg: String) = try { pm.getPackageInfo(pkg, 0); true } catch (e: Exception) { false }
        // Reports success as soon as the launch is queued on the UI thread. A failure inside
        // startActivity there is swallowed, so the caller still returns the app name.
        fun go(i: Intent): Boolean { return try { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); activity.runOnUiThread { try { activity.startActivity(i) } catch (e: Exception) {} }; true } catch (e: Exception) { false } }

        // The order sets preference: Google Maps first, Waze only if Maps is missing, then any
        // handler of a geo: query.
        if (has("com.google.android.apps.maps")) {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$q&mode=d")).setPackage("com.google.android.apps.maps")
            if (go(i)) return "Google Maps"
        }
        if (has("com.waze")) {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://waze.com/ul?q=$q&navigate=yes")).setPackage("com.waze")
            if (go(i)) return "Waze"
        }
        val i = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=$q"))
        // The generic geo intent names no package, so it is sent only if some activity resolves
        // it. The result is an empty string when nothing can navigate.
        if (i.resolveActivity(pm) != null && go(i)) return "maps"
        return ""
    }

    // --- open the maps/nav app itself: GMaps then Waze, else any map ---
    @JavascriptInterface
    fun openMaps(dest: String): String {
        // A non-blank destination starts navigation instead. A blank or whitespace-only
        // destination opens the app with no route.
        if (dest.isNotBlank()) {
            // open with the destination
            return navigateTo(dest)
        }
        val pm = activity.packageManager
        fun launch(pkg: String): Boolean {
            // A package without a launch intent yields false, so the next choice is tried.
            val i = pm.getLaunchIntentForPackage(pkg) ?: return false
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.runOnUiThread { try { activity.startActivity(i) } catch (e: Exception) {} }
            return true
        }
        if (launch("com.google.android.apps.maps")) return "Google Maps"
        if (launch("com.waze")) return "Waze"
        // The fallback hands a bare geo: URI with zoom 15 to whatever map app resolves it.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?z=15")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (i.resolveActivity(pm) != null) {
            activity.runOnUiThread { try { activity.startActivity(i) } catch (e: Exception) {} }
            return "maps"
        }
        return ""
    }

    // --- open any URL / deep link from the web layer ---
    @JavascriptInterface
    fun openUrl(url: String): Boolean {
        // The URL is parsed and given to any app that claims it. Returns true whenever
        // startActivity does not throw.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        return true
    }

    // --- real OS controls: brightness + volume ---
    // screen brightness via the window attribute (0.0–1.0), no sensitive permission needed
    @JavascriptInterface
    fun setBrightness(v: Double) {
        // Window attributes are changed on the UI thread, and the level applies only to this
        // activity's window.
        activity.runOnUiThread {
            val lp = activity.window.attributes
            // Clamped so the screen never goes fully dark; for example 0.0 becomes 0.05 and 1.7
            // becomes 1.0.
            lp.screenBrightness = v.toFloat().coerceIn(0.05f, 1f)
            activity.window.attributes = lp
        }
    }

    // media volume 0–100 → system music stream
    @JavascriptInterface
    fun setVolume(percent: Int) {
        val am = activity.getSystemService(AudioManager::class.java) ?: return
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The percent is clamped to 0–100, then scaled to the stream's steps with integer
        // division; with a max of 15, 50% gives 750/100 = 7. Flags 0 shows no volume panel.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, (percent.coerceIn(0, 100) * max) / 100, 0)
    }

    // --- Bluetooth: list the paired (bonded) devices the OS knows about ---
    @SuppressLint("MissingPermission")
    @JavascriptInterface
    fun scanBluetooth(): String {
        val arr = JSONArray()
        // A device with no Bluetooth adapter gives an empty JSON array.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return arr.toString()
        try {
            // Each bonded device becomes {name, id, kind:"bt"}, where id is the address that
            // setObdDevice later accepts. A device without a name gets a fixed fallback label.
            adapter.bondedDevices?.forEach { d ->
                arr.put(JSONObject().put("name", d.name ?: "جهاز").put("id", d.address).put("kind", "bt"))
            }
        } catch (e: SecurityException) { /* permission not granted — return empty */ }
        return arr.toString()
    }

    // --- point the OBD dongle connection at the chosen paired device ---
    @JavascriptInterface
    fun setObdDevice(address: String): Boolean {
        // Stores the address and drops any current link, so the polling loop connects to the new
        // device on its next pass.
        obd.setDevice(address)
        return true
    }

    // --- auto-update ---
    @JavascriptInterface fun appVersion(): String = BuildConfig.VERSION_NAME
    @JavascriptInterface
    fun installUpdate(apkUrl: String) {
        if (apkUrl.isBlank()) return
        // open the APK so the system installer takes over (user confirms install)
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)))
    }

    // ---------------- GPS ----------------
    private val lm = activity.getSystemService(LocationManager::class.java)
    @Volatile private var last: Location? = null
    /**
     * Set only after both providers were requested, and keeps startLocation from registering
     * again.
     */
    @Volatile private var listening = false

    private val listener = object : LocationListener {
        // Keeps only the newest fix from whichever provider reported last, so a network fix can
        // replace a GPS one.
        override fun onLocationChanged(l: Location) { last = l }
        @Deprecated("Deprecated in Java") override fun onStatusChanged(p: String?, s: Int, b: Bundle?) {}
        override fun onProviderEnabled(p: String) {}
        override fun onProviderDisabled(p: String) {}
    }

    /**
     * Either fine or coarse permission is enough.
     */
    private fun hasPerm() =
        activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Location counts as on when either provider is enabled. A missing manager or a check that
     * throws counts as off.
     */
    private fun servicesOn(): Boolean = try {
        lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
    } catch (e: Exception) { false }

    /** Start real location updates from every provider (gps + network), once permitted. */
    @SuppressLint("MissingPermission")
    fun startLocation() {
        if (!hasPerm() || listening) return
        val mgr = lm ?: return
        activity.runOnUiThread {
            try {
                for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                    if (mgr.allProviders.contains(p)) {
                        // Asks for updates at most every 1000 ms with no minimum distance, so a
                        // stationary car still receives fixes.
                        mgr.requestLocationUpdates(p, 1000L, 0f, listener, Looper.getMainLooper())
                        // seed immediately from the newest last known fix
                        val k = mgr.getLastKnownLocation(p)
                        // Uses the cached fix only if it is newer than the one held; for example,
                        // a held fix at t=100 stays when the cache reports t=90.
                        if (k != null && (last == null || k.time > (last?.time ?: 0))) last = k
                    }
                }
                // Set after the loop, so a SecurityException leaves listening false and a later
                // getLocation tries again.
                listening = true
            } catch (e: SecurityException) { listening = false }
        }
    }

    /** Stop the updates startLocation asked for, when the activity is destroyed. */
    fun stopLocation() { lm?.removeUpdates(listener); listening = false }

    /**
     * Permission is checked before providers, so a denied app reports "denied" even with location
     * off.
     */
    @JavascriptInterface
    fun locationStatus(): String =
        if (!hasPerm()) "denied" else if (!servicesOn()) "off" else "granted"

    /** Called by the web UI to ask for permission + start listening. */
    @JavascriptInterface
    fun requestLocation() {
        // requestPermissions runs on the UI thread. The user's answer goes to the activity with
        // request code 1, not back to this method.
        activity.runOnUiThread {
            if (!hasPerm()) {
                activity.requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 1)
            } else startLocation()
        }
    }

    /** JSON position from the best recent fix (ok=false until a real fix exists). */
    @SuppressLint("MissingPermission")
    @JavascriptInterface
    fun getLocation(): String {
        val status = locationStatus()
        // Any status other than granted becomes the reason, for example
        // {"ok":false,"reason":"off"}.
        if (status != "granted") return JSONObject().put("ok", false).put("reason", status).toString()
        // Starts updates lazily if permission was granted after an earlier attempt.
        if (!listening) startLocation()
        val l = last ?: return JSONObject().put("ok", false).put("reason", "nofix").toString()
        // The fix's speed is in metres per second and is multiplied by 3.6 for km/h, so 10 m/s
        // gives 36. A value of -1 marks a fix without speed.
        return JSONObject()
            .put("ok", true).put("lat", l.latitude).put("lon", l.longitude)
            .put("speed", if (l.hasSpeed()) l.speed * 3.6 else -1.0)   // km/h
            .put("acc", l.accuracy).put("t", l.time).put("provider", l.provider ?: "")
            .toString()
    }

    @JavascriptInterface
    fun openLocationSettings() {
        // Opens the system screen where the providers that locationStatus reports as off can be
        // turned on.
        activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    @JavascriptInterface
    fun openAppSettings() {
        // Opens this app's details screen, where a denied permission can be granted by hand.
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}")))
    }
}
