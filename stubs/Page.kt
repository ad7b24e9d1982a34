// Stand-in for the remote dashboard page (BuildConfig.REMOTE_URL), and the app's start here: starts the real
// MainActivity under Robolectric, then makes the page's bridge calls read from standard input, one a line,
// e.g. CarBridge.navigateTo("Tokyo Station"); Phone.* and Dongle.* lines play the phone and the OBD dongle.
package com.jallaza.dash.stubs

import android.os.Looper
import android.webkit.JavascriptInterface
import com.jallaza.dash.MainActivity
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Page {
    @Test
    fun drive() {
        Dongle.start()
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val act = app.get()
        val phone = Phone(act)
        println("loaded ${shadowOf(phone.page).lastLoadedUrl}")
        val targets = mapOf("CarBridge" to phone.bridge("CarBridge"), "InlineWeb" to phone.bridge("InlineWeb"),
            "Phone" to phone, "Dongle" to Dongle)
        val call = Regex("""\s*(\w+)\.(\w+)\((.*)\)\s*;?\s*""")
        generateSequence(::readLine).filter { it.isNotBlank() }.forEach { line ->
            try {
                val (name, method, args) = call.matchEntire(line)?.destructured ?: error("not a call: $line")
                val target = targets[name] ?: error("no object $name")
                val values = JSONArray("[$args]").let { a -> List(a.length()) { a.get(it) } }
                val m = target.javaClass.methods.firstOrNull { it.declaringClass == target.javaClass && it.name == method && (it.isVarArgs || it.parameterCount == values.size) }
                    ?: error("no method $name.$method with ${values.size} arguments")
                if (target !is Phone && target !is Dongle && !m.isAnnotationPresent(JavascriptInterface::class.java))
                    error("$name.$method is not offered to the page")
                val params = if (m.isVarArgs) arrayOf(values.map { it.toString() }.toTypedArray())
                    else Array(values.size) { convert(values[it], m.parameterTypes[it]) }
                // The method runs on this test thread, whereas a WebView calls bridge methods on a
                // background thread of its own.
                val result = m.invoke(target, *params)
                shadowOf(Looper.getMainLooper()).idle()
                if (result != null) println(result)
                generateSequence { shadowOf(act).nextStartedActivity }.forEach {
                    println("started ${it.action} ${it.data ?: ""} ${it.`package` ?: ""}".trim())
                }
            } catch (e: Exception) {
                println("cannot run $line: ${(e.cause ?: e).let { it.message ?: it.toString() }}")
            }
        }
        app.destroy()
    }

    private fun convert(v: Any, type: Class<*>): Any = when (type) {
        Int::class.java -> (v as Number).toInt()
        Double::class.java -> (v as Number).toDouble()
        Boolean::class.java -> v as Boolean
        else -> v.toString()
    }
}

fun main() {
    val result = JUnitCore().run(Page::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
