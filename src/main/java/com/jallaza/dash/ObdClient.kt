/*
 * Runs a background thread that talks to an ELM327 adapter over a Bluetooth RFCOMM socket and
 * keeps the latest decoded readings in volatile fields. start launches the loop. The loop connects
 * to the address saved by setDevice, sends the adapter setup commands, then polls four PIDs again
 * and again; any exception closes the socket and the loop retries after a pause. snapshot reads
 * those fields from any thread. setDevice and stop both close the socket, so the loop either
 * reconnects or ends.
 */
package com.jallaza.dash

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import org.json.JSONObject
import java.util.UUID

/**
 * Bluetooth-SPP ELM327 OBD-II dongle connector. Polls speed/RPM/fuel/coolant;
 * values stay at zero until a dongle connects.
 */
class ObdClient(context: Context) {
    private val spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * The chosen address is saved here, so it is reused after the app restarts.
     */
    private val prefs = context.getSharedPreferences("obd", Context.MODE_PRIVATE)

    // latest polled values
    @Volatile private var connected = false
    @Volatile private var speed = 0.0   // km/h
    @Volatile private var rpm = 0.0
    @Volatile private var fuel = 0.0    // %
    @Volatile private var coolant = 0.0 // °C
    @Volatile private var running = false
    /**
     * Non-null from just before connecting until disconnect; the loop uses it to decide between
     * connecting and polling.
     */
    @Volatile private var socket: BluetoothSocket? = null
    private var thread: Thread? = null

    fun setDevice(address: String) { prefs.edit().putString("address", address).apply(); disconnect() }

    fun start() {
        // A second start while the loop is running is ignored.
        if (running) return
        running = true
        // A daemon thread never keeps the process alive.
        thread = Thread({ loop() }, "obd-loop").apply { isDaemon = true; start() }
    }

    fun stop() { running = false; disconnect() }

    /**
     * Range is fuel percent times 7.6, so 50% gives 380; zero fuel gives 0.
     */
    fun snapshot(): JSONObject =
        JSONObject()
            .put("speed", speed).put("rpm", rpm).put("fuel", fuel)
            .put("range", if (fuel > 0) fuel * 7.6 else 0.0)
            .put("coolant", coolant).put("odometer", 0).put("gear", "D")
            .put("doors", JSONObject().apply { listOf("fl", "fr", "rl", "rr", "trunk", "hood").forEach { put(it, false) } })
            .put("tpms", JSONObject().put("fl", 2.4).put("fr", 2.4).put("rl", 2.4).put("rr", 2.4))
            .put("connected", connected)

    private fun loop() {
        while (running) {
            try {
                if (socket == null) connect()
                if (socket != null) poll()
            } catch (e: Exception) {
                disconnect()
            }
            // Polls every 400 ms once connected and otherwise retries every 3 s. With no saved
            // address the loop only sleeps.
            Thread.sleep(if (connected) 400L else 3000L)
        }
    }

    @SuppressLint("MissingPermission")
    private fun connect() {
        // Makes no attempt until setDevice has saved an address.
        val address = prefs.getString("address", null) ?: return
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return
        val dev = adapter.getRemoteDevice(address)
        val s = dev.createRfcommSocketToServiceRecord(spp)
        socket = s // held before connecting, so a failed attempt is closed by disconnect()
        adapter.cancelDiscovery()
        // Blocks until connected or throws. A throw reaches loop, which calls disconnect.
        s.connect()
        // init ELM327
        listOf("ATZ", "ATE0", "ATL0", "ATSP0").forEach { query(it) }
        // Set only after the socket connects and all four setup replies are read, so snapshot
        // reports false during setup.
        connected = true
    }

    private fun poll() {
        // speed 010D → A ; rpm 010C → 256A+B /4 ; fuel 012F → A*100/255 ; coolant 0105 → A-40
        parse(query("010D"), "41", "0D")?.let { speed = it[0].toDouble() }
        // For example, bytes 1A F8 give (256*26+248)/4 = 1726 rpm. A reply with a single data byte
        // throws here, and loop treats that as a lost link.
        parse(query("010C"), "41", "0C")?.let { rpm = (256 * it[0] + it[1]) / 4.0 }
        // For example, byte 80 (128) gives 128*100/255 ≈ 50.2%.
        parse(query("012F"), "41", "2F")?.let { fuel = it[0] * 100.0 / 255.0 }
        // For example, byte 5A (90) gives 50 °C.
        parse(query("0105"), "41", "05")?.let { coolant = it[0] - 40.0 }
    }

    private fun query(cmd: String): String {
        val s = socket ?: return ""
        // A carriage return ends each command for the adapter.
        s.outputStream.write("$cmd\r".toByteArray())
        s.outputStream.flush()
        val sb = StringBuilder()
        val buf = ByteArray(256)
        // read until '>' prompt
        while (true) {
            // read blocks until data arrives. The reply is complete at the '>' prompt, and an
            // ended stream stops the loop early.
            val n = s.inputStream.read(buf)
            if (n <= 0) break
            sb.append(String(buf, 0, n))
            if (sb.contains('>')) break
        }
        return sb.toString()
    }

    /** Parse the data bytes that follow the "41 XX" mode/pid pair. */
    private fun parse(resp: String, mode: String, pid: String): List<Int>? {
        // Keeps only two-digit hex tokens, so "41 0D 3C\r\r>" becomes [41, 0D, 3C] and the prompt
        // drops out.
        val tokens = resp.split(Regex("\\s+")).filter { it.matches(Regex("[0-9A-Fa-f]{2}")) }
        // Null when the pair is absent, and the caller then keeps the previous value.
        val idx = tokens.indices.firstOrNull { tokens[it].equals(mode, true) && tokens.getOrNull(it + 1).equals(pid, true) } ?: return null
        // Returns every byte after the pair, so [41, 0D, 3C] yields [60].
        return tokens.drop(idx + 2).map { it.toInt(16) }
    }

    /**
     * Clears connected first so snapshot stops reporting a link. Close errors are ignored, and
     * socket is nulled so the loop calls connect next.
     */
    private fun disconnect() { connected = false; try { socket?.close() } catch (e: Exception) {}; socket = null }
}
