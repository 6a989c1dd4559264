/*
 * Robolectric tests of the casting flow, run against the Cast framework and media-route dialog
 * classes under stubs. pick() adds a CastDevice to the shared CastContext if it is not there yet,
 * opens the chooser from the cast icon and clicks the device's name; dialog() also checks the
 * theme the app gave the dialog. The tests then read what the receiver got in received, answer
 * through send(), and check the snackbar text and colour, the status image and the cast button's
 * pulse against each session event.
 */
package com.dalvirel.tvgamescast

import android.graphics.Color
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.MediaRouteButton
import android.support.v7.app.MediaRouteControllerDialog
import android.view.ContextThemeWrapper
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.CastContext
import kotlinx.android.synthetic.main.activity_controler.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CastTest : AppTest() {
    private val cast get() = CastContext.getSharedInstance(activity)
    private val receiver = CastDevice("tv-1", "Living room", "TV", "1.0", true)
    private val namespace get() = activity.getString(R.string.cast_namespace)
    /**
     * The same colour as the background the Snacky builder gives error() snackbars.
     */
    private val red = Color.parseColor("#D32F2F")
    private val getIp = "{\"command\":\"GET_IP\"}"

    private fun dialog(tag: String, theme: Int): DialogFragment {
        click(activity.castIcon)
        val fragment = (activity as FragmentActivity).supportFragmentManager.findFragmentByTag(tag) as DialogFragment
        assertEquals(theme, (fragment.dialog!!.context as ContextThemeWrapper).themeResId)
        return fragment
    }

    private fun pick(device: CastDevice) {
        if (device !in cast.devices) cast.addDevice(device)
        val chooser = dialog(MediaRouteButton.CHOOSER, R.style.CastChooserDialogTheme)
        clickText(chooser.dialog!!.window!!.decorView, device.friendlyName)
    }

    @Test fun pickedReceiverGetsTheServerAddressAndAnswerToGetIp() {
        pick(receiver)
        val (space, text) = receiver.received.single()
        assertEquals(namespace, space)
        // The first message to the receiver carries the server address as dotted digits with port
        // 8887, the port TvClient connects to.
        assertTrue(text, text.matches(Regex("\\{\"server\":\"[0-9.]+:8887\"}")))
        // Answering GET_IP makes the app send the same address message again.
        receiver.send(namespace, getIp)
        assertEquals(listOf(namespace to text, namespace to text), receiver.received)
        // The spaced variant does not count as GET_IP, so nothing more is sent.
        receiver.send(namespace, "{\"command\": \"GET_IP\"}")
        assertEquals(2, receiver.received.size)
    }

    @Test fun receiverOffTheLocalNetworkGivesGuestModeError() {
        pick(CastDevice("tv-2", "Hotel", "TV", "1.0", false))
        assertEquals(activity.getString(R.string.err_guest_mode) to red, message())
    }

    @Test fun controllerDialogEndsTheSession() {
        pick(receiver)
        val controller = dialog(MediaRouteButton.CONTROLLER, R.style.CastControllerDialogTheme)
        assertFalse((controller.dialog as MediaRouteControllerDialog).volumeControl)
        clickText(controller.dialog!!.window!!.decorView, "Stop casting")
        assertEquals(activity.getString(R.string.inf_session_ended), message().first)
        receiver.send(namespace, getIp)
        // Once the session has ended the app no longer answers, so received stays at the one
        // address message.
        assertEquals(1, receiver.received.size)
    }

    @Test fun refusedStartSuspendAndFailedResumeShowTheirMessages() {
        receiver.refuse = true
        pick(receiver)
        // A refused start shows this fixed error text on the error colour.
        assertEquals("Cast session failed, please try it again" to red, message())
        receiver.refuse = false
        pick(receiver)
        // Suspend, then a failed resume, each show their own snackbar; idle() runs the looper so
        // it appears.
        cast.sessionManager.suspend()
        idle()
        assertEquals(activity.getString(R.string.inf_session_suspended), message().first)
        cast.sessionManager.resume(false)
        idle()
        assertEquals(activity.getString(R.string.err_session_resume) to red, message())
    }

    @Test fun statusImageAndPulseFollowTheCastState() {
        // The test treats a start time of Long.MIN_VALUE as no pulse running.
        val pulsing = { activity.castButton.animation.startTime != Long.MIN_VALUE }
        assertFalse(pulsing())
        cast.addDevice(receiver)
        assertEquals(R.drawable.status_cast, statusOf(activity.statusImage))
        assertTrue(pulsing())
        pick(receiver)
        assertEquals(R.drawable.status_connected, statusOf(activity.statusImage))
        assertFalse(pulsing())
        cast.sessionManager.suspend()
        assertEquals(R.drawable.status_connecting, statusOf(activity.statusImage))
        // Pausing and resuming must not register the cast-state listener twice.
        controller.pause().resume()
        assertEquals(1, cast.listeners.size)
    }
}
