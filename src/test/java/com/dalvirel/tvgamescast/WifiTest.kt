/*
 * Robolectric tests of what the app does at start and when Wi-Fi changes. broadcast() sends a
 * NETWORK_STATE_CHANGED_ACTION intent carrying a Wi-Fi NetworkInfo in the given state, then runs
 * the looper so the app's receiver handles it.
 */
package com.dalvirel.tvgamescast

import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.widget.TextView
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.android.synthetic.main.activity_controler.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class WifiTest : AppTest() {

    @Test fun startSubscribesToNewsAndShowsThePlayServicesDialog() {
        assertTrue(FirebaseMessaging.getInstance().topics.contains("news"))
        // After start the latest dialog must be a showing AlertDialog.
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
    }

    private fun broadcast(state: NetworkInfo.State) {
        val info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state)
        activity.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info))
        idle()
    }

    @Test fun wifiDisconnectShowsOneDialogUntilDismissed() {
        val shown = ShadowDialog.getShownDialogs()
        // Counts dialogs from here, so dialogs shown at start do not matter.
        val before = shown.size
        broadcast(NetworkInfo.State.DISCONNECTED)
        broadcast(NetworkInfo.State.DISCONNECTED)
        // Two disconnects in a row add just one dialog while it stays up.
        assertEquals(before + 1, shown.size)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.dialog_wifi_title),
                dialog.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle).text.toString())
        assertEquals(R.drawable.status_wifi, statusOf(activity.statusImage))
        broadcast(NetworkInfo.State.CONNECTED)
        // Reconnecting leaves the Wi-Fi status image while the dialog is still showing.
        assertEquals(R.drawable.status_wifi, statusOf(activity.statusImage))
        dialog.dismiss()
        idle()
        broadcast(NetworkInfo.State.DISCONNECTED)
        // Once dismissed, the next disconnect shows a second dialog.
        assertEquals(before + 2, shown.size)
    }

    @Test fun wifiOffAtStartShowsTheWifiImage() {
        controller.pause().stop().destroy()
        // Wi-Fi is off before the new launch, so only the start-up check can set the image.
        wifi.isWifiEnabled = false
        launch()
        assertEquals(R.drawable.status_wifi, statusOf(activity.statusImage))
    }
}
