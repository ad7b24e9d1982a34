/*
 * Runs the app end to end under Robolectric: AppTest starts MainActivity and takes its two bridge
 * objects back out of the WebView by their registered names, and each test calls them as the page
 * would. Results are read through Robolectric shadows, such as started intents, window attributes
 * and location listeners, or through Phone.screen lines.
 */
package com.jallaza.dash

import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import com.jallaza.dash.stubs.Dongle
import com.jallaza.dash.stubs.Phone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as MainActivity joins it, with the bridges it registered on its WebView. */
abstract class AppTest {
    /**
     * setup takes the activity through create, start and resume, so onCreate has already
     * registered both bridges and started ObdClient.
     */
    val app = Robolectric.buildActivity(MainActivity::class.java).setup()!!
    val act: MainActivity = app.get()
    val phone = Phone(act)
    val car = phone.bridge("CarBridge") as CarBridge
    val inline = phone.bridge("InlineWeb") as InlineWeb

    /**
     * Each call takes the oldest started intent not yet read, so repeated calls see successive
     * starts; null means none is left.
     */
    fun started(): Intent? = shadowOf(act).nextStartedActivity
    /**
     * Lines come from Phone.screen: brightness, then music volume, then one per WebView child of
     * the root, so an InlineWeb panel is at index 3.
     */
    fun screen() = phone.screen().lines()

    @After fun end() { if (!act.isDestroyed) app.destroy() }
}

/** One test a job of the app. */
@RunWith(RobolectricTestRunner::class)
class JobsTest : AppTest() {
    @Test fun startLoadsThePageWithBothBridges() {
        assertEquals("com.driver.mazda", act.packageName)
        assertNull(act.actionBar)
        assertEquals(BuildConfig.REMOTE_URL, shadowOf(phone.page).lastLoadedUrl)
        assertTrue(phone.page.settings.javaScriptEnabled && phone.page.settings.domStorageEnabled)
    }

    @Test fun snapshotIsZeroUntilADongleAnswers() {
        val s = JSONObject(car.getSnapshot())
        assertEquals(0.0, s.getDouble("speed"), 0.0)
        assertFalse(s.getBoolean("connected"))
    }

    @Test fun scanBluetoothListsPairedDevices() {
        phone.pair("OBDII", "00:1D:A5:68:98:8B")
        val d = JSONArray(car.scanBluetooth()).getJSONObject(0)
        assertEquals("OBDII 00:1D:A5:68:98:8B bt", "${d["name"]} ${d["id"]} ${d["kind"]}")
    }

    @Test fun obdClientPollsTheDongleUntilTheActivityIsDestroyed() {
        // The dongle starts first so it holds the shared socket the app will open. 2400 rpm
        // travels as 9600, bytes 25 and 80 hex; 60 percent fuel as 153; 90 °C as 130.
        Dongle.start()
        Dongle.set(88.0, 2400.0, 60.0, 90.0)
        car.setObdDevice("00:1D:A5:68:98:8B")
        assertEquals("00:1D:A5:68:98:8B", act.getSharedPreferences("obd", 0).getString("address", null))
        // The OBD thread runs in real time, so the test sleeps 4.5 seconds for it to connect and
        // poll.
        phone.wait(4500)
        val s = JSONObject(car.getSnapshot())
        assertEquals("true 88.0 2400.0 60.0 456.0 90.0", listOf("connected", "speed", "rpm", "fuel", "range", "coolant")
            .joinToString(" ") { if (it == "connected") "${s[it]}" else "${s.getDouble(it)}" })
        app.destroy()
        assertFalse(JSONObject(car.getSnapshot()).getBoolean("connected"))
    }

    @Test fun dialOpensTheDialer() {
        car.dial("0123")
        val i = started()!!
        assertEquals("${Intent.ACTION_DIAL} tel:0123", "${i.action} ${i.data}")
    }

    @Test fun navigateToOpensGoogleMaps() {
        phone.install("com.google.android.apps.maps")
        assertEquals("Google Maps", car.navigateTo("Tokyo Station"))
        val i = started()!!
        // The destination is percent-encoded into a google.navigation URI, mode d meaning driving,
        // and the intent is pinned to the Maps package.
        assertEquals("google.navigation:q=Tokyo%20Station&mode=d com.google.android.apps.maps", "${i.data} ${i.`package`}")
    }

    @Test fun openMapsNavigatesOrLaunchesTheApp() {
        phone.install("com.waze")
        assertEquals("Waze", car.openMaps("Shibuya"))
        assertEquals("https://waze.com/ul?q=Shibuya&navigate=yes", started()!!.dataString)
        assertEquals("Waze", car.openMaps(" "))
        assertEquals("${Intent.ACTION_MAIN} com.waze", started()!!.let { "${it.action} ${it.component?.packageName}" })
    }

    @Test fun openUrlViewsTheLink() {
        car.openUrl("https://example.org/a")
        assertEquals("https://example.org/a", started()!!.dataString)
    }

    @Test fun setBrightnessSetsTheWindow() {
        car.setBrightness(0.5)
        assertEquals(0.5f, act.window.attributes.screenBrightness)
    }

    @Test fun setVolumeSetsTheMusicStream() {
        car.setVolume(50)
        // Robolectric's music stream maximum is 15; 50 percent of it is 7.5, which ends up as 7.
        assertEquals("volume 7/15", screen()[1])
    }

    @Test fun versionAndUpdate() {
        assertEquals(BuildConfig.VERSION_NAME, car.appVersion())
        car.installUpdate("")
        assertNull(started())
        car.installUpdate("https://example.org/dash.apk")
        assertEquals("https://example.org/dash.apk", started()!!.dataString)
    }

    @Test fun locationAfterTheUserAllows() {
        car.requestLocation()
        assertEquals(1, shadowOf(act).lastRequestedPermission.requestCode)
        phone.grant("android.permission.ACCESS_FINE_LOCATION")
        assertEquals(1, shadowOf(act.getSystemService(LocationManager::class.java)).locationUpdateListeners.size)
        phone.fix(35.6812, 139.7671, 36.0)
        val l = JSONObject(car.getLocation())
        // The fix goes in as 10 m/s, 36 km/h divided by 3.6, and getLocation gives back 36 after
        // rounding, so it reports km/h.
        assertEquals("true 35.6812 139.7671 36", "${l["ok"]} ${l["lat"]} ${l["lon"]} ${Math.round(l.getDouble("speed"))}")
        car.openLocationSettings()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started()!!.action)
        car.openAppSettings()
        assertEquals("package:com.driver.mazda", started()!!.dataString)
    }

    @Config(qualifiers = "xhdpi")
    @Test fun inlineWebShowsAPanelAtThePagesBounds() {
        assertTrue(inline.available())
        inline.show("https://example.org/v")
        inline.setBounds(10.0, 20.0, 320.0, 180.0)
        // xhdpi has density 2, so page bounds 10,20 with size 320x180 become margins 20,40 and
        // size 640x360.
        assertEquals("webview https://example.org/v visible at 20,40 size 640x360", screen()[3])
        inline.setVisible(false)
        assertTrue(screen()[3].contains("hidden"))
        val panel = phone.root.getChildAt(1) as android.webkit.WebView
        shadowOf(panel).setCanGoBack(true)
        // With history behind it, back makes one goBack call; close then removes the panel and
        // destroys it.
        inline.back()
        assertEquals(1, shadowOf(panel).goBackInvocations)
        inline.close()
        assertEquals(1, phone.root.childCount)
        assertTrue(shadowOf(panel).wasDestroyCalled())
    }
}
