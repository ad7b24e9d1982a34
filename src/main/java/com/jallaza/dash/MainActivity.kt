/*
 * Builds the screen from a FrameLayout root holding one full-size WebView, whose page reaches
 * native code through the two registered bridge objects. obd and bridge are set only in onCreate
 * but read by the permission callback and onDestroy, so both rely on onCreate having run;
 * onDestroy stops OBD polling and location updates first.
 */
package com.jallaza.dash

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.widget.FrameLayout

/**
 * Hosts the remote dashboard page (BuildConfig.REMOTE_URL) in a full-screen WebView
 * and hands it the native bridges; the OBD client polls while the activity lives.
 */
class MainActivity : Activity() {
    private lateinit var obd: ObdClient
    private lateinit var bridge: CarBridge

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        setContentView(root)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        root.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        obd = ObdClient(this)
        bridge = CarBridge(this, obd)
        // Both interfaces are added before loadUrl, since a WebView exposes added objects only to
        // pages loaded after the call.
        web.addJavascriptInterface(bridge, "CarBridge")
        web.addJavascriptInterface(InlineWeb(this, root), "InlineWeb")
        web.loadUrl(BuildConfig.REMOTE_URL)
        obd.start()
    }

    // the answer to CarBridge.requestLocation's permission request
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) bridge.startLocation()
    }

    override fun onDestroy() {
        obd.stop()
        bridge.stopLocation()
        super.onDestroy()
    }
}
