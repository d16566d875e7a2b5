/*
 * Test driver around one MainActivity, which Robolectric builds and sets up in the constructor.
 * Every click idles the main looper, so work the click posts runs before the next step. scan fills
 * both address fields, presses scan and then waits until the status ends in hosts found. waitFor
 * polls its condition and idles the looper between tries, because scan work runs off the main
 * thread and posts results back to it. The companion sets up the outside world: loopback servers
 * and the Wi-Fi connection the app reads.
 */
package com.quasarel.networkscanner

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** Drives MainActivity as a person would: type, press, wait for the screen to change. */
class Screen {
    /**
     * Only one Screen's activity is in play at a time; tests that need a fresh start build a new
     * Screen.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    fun press(id: Int) = click(activity.findViewById(id))

    fun click(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun text(id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /**
     * Rows are the children of the hostList LinearLayout, in display order.
     */
    fun row(index: Int): View = activity.findViewById<LinearLayout>(R.id.hostList).getChildAt(index)

    /**
     * Each row is read as its hostText text, whose lines carry the name, address, type and other
     * details.
     */
    fun rows(): List<String> = (0 until activity.findViewById<LinearLayout>(R.id.hostList).childCount)
        .map { row(it).findViewById<TextView>(R.id.hostText).text.toString() }

    fun scan(start: String, end: String) {
        type(R.id.startAddress, start)
        type(R.id.endAddress, end)
        press(R.id.scanButton)
        waitFor { text(R.id.status).endsWith("hosts found") }
    }

    fun waitFor(seconds: Int = 60, condition: () -> Boolean) {
        // The default deadline is sixty seconds from now.
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The condition is checked once more after the loop, so success on the last try still
        // passes, and a timeout fails with timed out.
        assertTrue("timed out", condition())
    }

    companion object {
        /** A server on a loopback address that answers every connection with [reply]; close it after. */
        fun serve(address: String, port: Int, reply: String): ServerSocket {
            // Binding to a given loopback address lets several servers share port 80 on different
            // addresses. 50 is the backlog.
            val server = ServerSocket(port, 50, InetAddress.getByName(address))
            thread(isDaemon = true) {
                while (!server.isClosed) {
                    // Each connection is closed after the reply, so clients see the end of the
                    // stream. When the socket is closed, the exception from accept is swallowed
                    // and the loop ends.
                    runCatching { server.accept().use { it.getOutputStream().write(reply.toByteArray()) } }
                }
            }
            return server
        }

        /** The device's own Wi-Fi address and MAC, as Android would report them. */
        fun connectWifi(address: String, mac: String) {
            val wifiInfo = ShadowWifiInfo.newInstance()
            shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(address))
            shadowOf(wifiInfo).setMacAddress(mac)
            shadowOf(wifiInfo).setSSID("TestNet")
            val context = RuntimeEnvironment.getApplication()
            // The shadow WifiManager hands this info to the app, and the TestNet SSID later
            // appears in history lines.
            shadowOf(context.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(wifiInfo)
        }
    }
}
