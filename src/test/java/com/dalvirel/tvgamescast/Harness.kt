/*
 * Shared Robolectric harness for the app's tests. AppTest.start clears the CastContext shared
 * instance, gives the Wi-Fi manager empty DHCP info and launches the activity; stop closes every
 * TvClient and tears the activity down unless a test already did. The helpers advance the main
 * looper, click views, read the snackbar and an image's resource id, and open WebSocket clients to
 * the command server on local port 8887.
 */
package com.dalvirel.tvgamescast

import android.app.Activity
import android.content.Context
import android.net.DhcpInfo
import android.graphics.drawable.ColorDrawable
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.cast.framework.CastContext
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.URI
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Starts the app as its host does: the launcher activity that the manifest names, under App. */
abstract class AppTest {
    /**
     * Replaced by each launch(), so activity always reads the newest one.
     */
    lateinit var controller: ActivityController<Activity>
    val activity: Activity get() = controller.get()
    val wifi get() = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val clients = mutableListOf<TvClient>()

    @Before fun start() {
        CastContext.reset()
        shadowOf(wifi).setDhcpInfo(DhcpInfo())
        launch()
    }

    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // Resolves the launcher activity from the package manager, so the test starts whatever the
        // manifest names.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start, post-create, resume and visible.
        controller = Robolectric.buildActivity(type, intent).setup()
        idle()
    }

    @After fun stop() {
        clients.forEach { it.closeBlocking() }
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    /**
     * Runs the main-looper tasks due within two seconds of simulated time.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    fun click(view: View) { view.performClick(); idle() }

    fun statusOf(image: ImageView) = shadowOf(image.drawable).createdFromResId

    /** The snackbar's text and background colour. */
    fun message(): Pair<String, Int> {
        val text = activity.findViewById<TextView>(android.support.design.R.id.snackbar_text)
        // The text view's grandparent is the snackbar view that carries the background colour.
        return text.text.toString() to ((text.parent.parent as View).background as ColorDrawable).color
    }

    /** Clicks the view under [root] that shows [text]. */
    fun clickText(root: View, text: String) {
        val found = ArrayList<View>()
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // single() fails unless exactly one view shows the text.
        click(found.single())
    }

    /** A TV-side WebSocket client on the command server. */
    fun connect(): TvClient {
        // Retries up to 50 times with a one-second connect timeout and a 100 ms pause, about 55 s
        // at most; each open client is kept so stop() can close it.
        repeat(50) {
            val client = TvClient()
            if (client.connectBlocking(1, TimeUnit.SECONDS)) return client.also { clients += it }
            Thread.sleep(100)
        }
        throw AssertionError("no command server on 8887")
    }
}

class TvClient : WebSocketClient(URI("ws://127.0.0.1:8887")) {
    val messages = LinkedBlockingQueue<String>()
    override fun onOpen(handshake: ServerHandshake) {}
    override fun onMessage(message: String) { messages += message }
    override fun onClose(code: Int, reason: String?, remote: Boolean) {}
    override fun onError(ex: Exception) {}
    /**
     * Gives null when nothing arrives within five seconds.
     */
    fun next(): String? = messages.poll(5, TimeUnit.SECONDS)
}

fun command(name: String) = "{\"command\":\"$name\"}"
