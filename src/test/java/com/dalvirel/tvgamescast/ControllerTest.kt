/*
 * Robolectric tests of the controller screen: its start state, the WebSocket command server on
 * port 8887, d-pad and joystick input, vibration and the saved switches. Each test connects
 * TvClient sockets through connect() and reads what the server sent with next(), compared against
 * command(name). drag() feeds the joystick a down, move and up sequence around its centre.
 */
package com.dalvirel.tvgamescast

import android.content.Context
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import com.dalvirel.tvgamescast.control.JoyStick
import kotlinx.android.synthetic.main.activity_controler.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ControllerTest : AppTest() {

    @Test fun startShowsTheControllerScreen() {
        val id = activity.getString(R.string.cast_app_id)
        // The version line is the app version followed by the last four characters of the cast app
        // id in brackets.
        assertEquals("1.0.5 (${id.takeLast(4)})", activity.version.text)
        assertTrue(activity.switchvibe.isChecked)
        assertFalse(activity.switchmode.isChecked)
        assertEquals(View.VISIBLE, activity.dpad.visibility)
        assertEquals(View.GONE, activity.joyStick.visibility)
        assertEquals(R.drawable.status_no_device, statusOf(activity.statusImage))
    }

    @Test fun serverSendsCommandsToEveryClientAndRelaysMessages() {
        val tv = connect()
        val other = connect()
        // A message from one client goes to every client, the sender included.
        other.send("hello")
        assertEquals("hello", tv.next())
        assertEquals("hello", other.next())
        click(activity.enterButton)
        assertEquals(command("ENTER"), tv.next())
        assertEquals(command("ENTER"), other.next())
    }

    @Test fun dpadSendsItsCommandsAndVibratesOnlyWhenOn() {
        val tv = connect()
        val vibrator = shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        mapOf(activity.enterButton to "ENTER", activity.backButton to "RETURN", activity.dpad_left to "LEFT",
                activity.dpad_right to "RIGHT", activity.dpad_top to "UP", activity.dpad_bottom to "DOWN").forEach { (button, name) ->
            button.performClick()
            assertTrue(vibrator.isVibrating)
            // Each press vibrates for 20 ms while vibration is on.
            assertEquals(20L, vibrator.milliseconds)
            assertEquals(command(name), tv.next())
            // Advancing the looper lets each vibration finish, so the assertFalse after switching
            // vibration off sees only the last press.
            idle()
        }
        activity.switchvibe.isChecked = false
        activity.dpad_top.performClick()
        assertFalse(vibrator.isVibrating)
        assertEquals(command("UP"), tv.next())
    }

    @Test fun joystickModeSendsDragDirectionsAndTaps() {
        val tv = connect()
        activity.switchmode.isChecked = true
        idle()
        assertEquals(View.GONE, activity.dpad.visibility)
        val stick = activity.joyStick
        // For a 300 px square stick the move is 120 px left, past the 25 px dead zone and inside
        // the 125 px pad, so one LEFT is sent.
        drag(stick, -0.8f, 0f)
        assertEquals(command("LEFT"), tv.next())
        drag(stick, 0f, -0.8f)
        assertEquals(command("UP"), tv.next())

        val taps = mutableListOf<String>()
        stick.setListener(object : JoyStick.JoyStickListener {
            override fun onMove(joyStick: JoyStick, command: String) {}
            override fun onTap() { taps += "tap" }
            override fun onDoubleTap() { taps += "double" }
        })
        // A zero-length drag stays in the dead zone and sends no move; the first tap stands alone,
        // and the presses at 1000 and 1100 are close enough to form one double tap.
        drag(stick, 0f, 0f)
        idle()
        drag(stick, 0f, 0f, 1000)
        drag(stick, 0f, 0f, 1100)
        idle()
        assertEquals(listOf("tap", "double"), taps)
    }

    private fun drag(view: View, dx: Float, dy: Float, time: Long = 0) {
        // The touch starts at the view's centre and moves by dx and dy as fractions of the half
        // width and half height.
        val x = view.width / 2f
        val y = view.height / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x + dx * x, y + dy * y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x + dx * x, y + dy * y, 0))
    }

    @Test fun switchesAreRestoredOnTheNextStart() {
        activity.switchvibe.isChecked = false
        activity.switchmode.isChecked = true
        // A new activity after destroy must read both switches back from the saved preferences.
        controller.pause().stop().destroy()
        launch()
        assertFalse(activity.switchvibe.isChecked)
        assertTrue(activity.switchmode.isChecked)
        assertEquals(View.VISIBLE, activity.joyStick.visibility)
        assertEquals(View.GONE, activity.dpad.visibility)
    }

    @Test fun serverRunsAgainAfterPauseAndAfterStop() {
        connect()
        controller.pause().resume()
        val tv = connect()
        click(activity.dpad_top)
        assertEquals(command("UP"), tv.next())
        // The server must accept connections again after pause and resume and after a full stop
        // and start.
        controller.pause().stop().start().resume()
        val again = connect()
        click(activity.dpad_top)
        assertEquals(command("UP"), again.next())
    }
}
