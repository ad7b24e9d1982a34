// Stand-in for an ELM327 OBD-II dongle: answers ObdClient on the Bluetooth SPP socket that Robolectric hands the app.
package com.jallaza.dash.stubs

import android.bluetooth.BluetoothAdapter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.IOException
import java.util.UUID

object Dongle {
    @Volatile private var speed = 0.0   // km/h
    @Volatile private var rpm = 0.0
    @Volatile private var fuel = 0.0    // %
    @Volatile private var coolant = 0.0 // °C

    fun set(speed: Double, rpm: Double, fuel: Double, coolant: Double) {
        this.speed = speed; this.rpm = rpm; this.fuel = fuel; this.coolant = coolant
    }

    private fun hex(v: Double) = "%02X".format(Math.round(v).toInt().coerceIn(0, 255))

    private fun answer(cmd: String): String = when {
        cmd == "ATZ" -> "ELM327 v1.5"
        // Any AT command gets OK here, where a real ELM327 answers ? to one it does not know, and
        // no command is echoed back, though an ELM327 echoes until ATE0 turns it off.
        cmd.startsWith("AT") -> "OK"
        cmd == "010D" -> "41 0D ${hex(speed)}"
        cmd == "010C" -> Math.round(rpm * 4).toDouble().let { "41 0C ${hex(Math.floor(it / 256))} ${hex(it % 256)}" }
        cmd == "012F" -> "41 2F ${hex(fuel * 255 / 100)}"
        cmd == "0105" -> "41 05 ${hex(coolant + 40)}"
        else -> "NO DATA"
    }

    /** Plugs the dongle in: one long-lived thread that answers each command ending in a carriage return. */
    fun start() {
        // Robolectric gives every device the same socket, so the dongle takes the one the app will open
        val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:00")
            .createRfcommSocketToServiceRecord(UUID.randomUUID())
        val shadow = Shadow.extract<ShadowBluetoothSocket>(socket)
        val fromApp = shadow.outputStreamSink
        val toApp = shadow.inputStreamFeeder
        Thread({
            val cmd = StringBuilder()
            try {
                while (true) {
                    val c = fromApp.read()
                    if (c < 0) break
                    if (c != '\r'.code) { cmd.append(c.toChar()); continue }
                    toApp.write("${answer(cmd.toString().trim())}\r\r>".toByteArray())
                    toApp.flush()
                    cmd.clear()
                }
            } catch (e: IOException) { /* the app closed the socket */ }
        }, "dongle").apply { isDaemon = true; start() }
    }
}
