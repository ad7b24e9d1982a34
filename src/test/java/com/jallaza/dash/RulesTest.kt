/*
 * Covers edge and failure paths of the same bridges on AppTest's activity: ELM answers without
 * data, a Bluetooth connect that throws, which navigation app wins, clamping, location states,
 * refused Bluetooth access and InlineWeb calls with no panel. Failures come from swapping a
 * Robolectric shadow through @Config or flipping shadow state.
 */
package com.jallaza.dash

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.IOException
import java.util.UUID

/** A saved dongle that is switched off: every connect attempt fails. */
@Implements(BluetoothSocket::class)
class OffDongle : ShadowBluetoothSocket() {
    var closed = false
    @Implementation override fun connect(): Unit = throw IOException("host is down")
    @Implementation override fun close() { closed = true; super.close() }
}

/** The rules, branches and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {
    @Test fun elmAnswerWithoutDataIsSkipped() {
        // parse is private, so it is reached by reflection; NO DATA in the Dongle's framing gives
        // null.
        val parse = ObdClient::class.java.getDeclaredMethod("parse", String::class.java, String::class.java, String::class.java)
        parse.isAccessible = true
        assertNull(parse.invoke(ObdClient(act), "NO DATA\r\r>", "41", "0D"))
    }

    @Test @Config(shadows = [OffDongle::class]) fun aFailedConnectClosesItsSocket() {
        car.setObdDevice("00:1D:A5:68:98:8B")
        // 3.5 seconds of real time gives the OBD thread time to try the saved address.
        phone.wait(3500)
        val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1D:A5:68:98:8B").createRfcommSocketToServiceRecord(UUID.randomUUID())
        assertTrue(Shadow.extract<OffDongle>(socket).closed)
    }

    @Test fun navigationPrefersMapsThenWazeThenAnyGeoApp() {
        // Choice order, traced: with nothing installed both calls give an empty name, any app with
        // a geo: filter gives maps, Waze outranks that, and Google Maps outranks Waze.
        assertEquals("", car.navigateTo("Tokyo"))
        assertEquals("", car.openMaps(""))
        phone.install("org.geo.viewer")
        assertEquals("maps", car.navigateTo("Tokyo"))
        assertEquals("maps", car.openMaps(""))
        phone.install("com.waze")
        assertEquals("Waze", car.navigateTo("Tokyo"))
        phone.install("com.google.android.apps.maps")
        assertEquals("Google Maps", car.navigateTo("Tokyo"))
        assertEquals("Google Maps", car.openMaps(""))
    }

    @Test fun brightnessAndVolumeStayInBounds() {
        // Brightness is held between 0.05 and 1 and volume percentages between 0 and 100, so 150
        // gives 15/15 and -5 gives 0/15.
        car.setBrightness(0.0)
        assertEquals(0.05f, act.window.attributes.screenBrightness)
        car.setBrightness(7.0)
        assertEquals(1f, act.window.attributes.screenBrightness)
        car.setVolume(150)
        assertEquals("volume 15/15", screen()[1])
        car.setVolume(-5)
        assertEquals("volume 0/15", screen()[1])
    }

    @Test fun locationStatusDeniedGrantedOffAndNoFix() {
        assertEquals("""{"ok":false,"reason":"denied"}""", car.getLocation())
        // Coarse permission alone counts as granted; with no fix yet getLocation reports nofix,
        // and turning the GPS provider off changes the status to off.
        shadowOf(act.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals("""{"ok":false,"reason":"nofix"}""", car.getLocation())
        assertEquals("granted", car.locationStatus())
        shadowOf(act.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertEquals("off", car.locationStatus())
    }

    @Test fun scanBluetoothIsEmptyWhenAccessIsRefused() {
        phone.pair("OBDII", "00:1D:A5:68:98:8B")
        // Each bonded device now throws SecurityException when read, and the scan answers an empty
        // list instead of failing.
        BluetoothAdapter.getDefaultAdapter().bondedDevices.forEach { shadowOf(it).setShouldThrowSecurityExceptions(true) }
        assertEquals("[]", car.scanBluetooth())
    }

    @Test fun inlineWebCallsBeforeShowDoNothing() {
        inline.setBounds(1.0, 2.0, 3.0, 4.0)
        inline.setVisible(true)
        inline.back()
        inline.close()
        assertEquals(1, phone.root.childCount)
    }
}
