/*
 * Turns the phone into a game controller for a Cast receiver. Button presses and joystick moves
 * become JSON commands that go out through a CommandServer on port 8887. The Cast session only
 * carries the server address, as {"server":"ip:8887"}, so the receiver knows where to connect. The
 * receiver can ask for the address again by sending {"command":"GET_IP"}, which GameControlChannel
 * answers through sendIP. onCreate builds the UI and the wifi receiver, onResume starts the server
 * and registers the listeners, onPause undoes both, and onDestroy closes the message channel.
 */
package com.dalvirel.tvgamescast.control

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator

import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.dalvirel.tvgamescast.R
import com.dalvirel.tvgamescast.cast.ColorCastUtil
import com.dalvirel.tvgamescast.cast.ThemeableMediaRouteDialogFactory
import com.dalvirel.tvgamescast.cast.websocket.CommandServer
import com.dalvirel.tvgamescast.utils.Prefs

import de.mateware.snacky.Snacky

import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlinx.android.synthetic.main.activity_controler.*

import timber.log.Timber

/**
 * Implements JoyStick.JoyStickListener so the joystick view can hand its move commands to onMove,
 * which forwards them like the d-pad buttons do.
 */
class ControlerActivity : AppCompatActivity(), JoyStick.JoyStickListener {

    /**
     * Assigned in onCreate and used by onResume and onPause to add and remove listeners, so it
     * must be set before either runs.
     */
    private lateinit var mCastContext: CastContext
    private val mVibe: Vibrator by lazy { getSystemService(Context.VIBRATOR_SERVICE) as Vibrator }
    private val mWifiManager: WifiManager by lazy { applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager }
    /**
     * The session being controlled, or null. It is set on session start or resume and in onResume
     * from the current session, and cleared by cleanupSession.
     */
    private var mCastSession: CastSession? = null
    private lateinit var mReceiver: BroadcastReceiver
    /**
     * A new server is created in every onResume and set to null in onPause, so while paused
     * sendMessage sends nothing.
     */
    private var mControlServer: CommandServer? = null
    private val mPrefs: Prefs by lazy { Prefs(baseContext) }
    /**
     * Fades the cast button from full to half opacity; prepareCastBtnAnimation sets its timing and
     * repeat.
     */
    private val mAlphaAnimation: AlphaAnimation = AlphaAnimation(1.0f, 0.5f)
    /**
     * Stops a second wifi dialog from stacking when several DISCONNECTED broadcasts arrive before
     * the first dialog is dismissed.
     */
    private var isDialogShown: Boolean = false
    /**
     * Non-null exactly while a message callback is registered on mCastSession; start and close use
     * it as their guard.
     */
    private var mGameControlChannel: GameControlChannel? = null
    /**
     * Kept so onPause can remove the same listener instance that onResume added.
     */
    private var mCastStateListener: CastStateListener? = null


    class GameControlChannel(val listener: () -> Unit) : Cast.MessageReceivedCallback {
        override fun onMessageReceived(castDevice: CastDevice, namespace: String, message: String) {
            Timber.d("onMessageReceived: $message")
            // Only an exact string match triggers a reply, so the same JSON with other spacing or
            // extra fields is ignored.
            if("{\"command\":\"GET_IP\"}" == message)  {
                Timber.d("Sending ip to client")
                listener.invoke()
            }
        }
    }

    private val mSessionManagerListener: SessionManagerListener<CastSession> = object : SessionManagerListener<CastSession> {

        override fun onSessionStarting(castSession: CastSession) {
            Timber.d("onSessionStarting")
        }

        // mCastSession is stored before startCustomMessageChannel because that method does nothing
        // while the field is null.
        override fun onSessionStarted(castSession: CastSession, sessionId: String) {
            Timber.d("onSessionStarted")
            mCastSession = castSession
            startCustomMessageChannel()
            Timber.d("Session started ${mCastSession?.castDevice?.deviceVersion} ${mCastSession?.castDevice?.modelName} ${mCastSession?.castDevice?.deviceId}")
            sendIP(castSession)
            checkForGuestMode()
        }

        override fun onSessionStartFailed(castSession: CastSession, error: Int) {
            Snacky.builder()
                    .setActivity(this@ControlerActivity)
                    .setText("Cast session failed, please try it again")
                    .centerText()
                    .setDuration(Snacky.LENGTH_LONG)
                    .error()
                    .show()
        }

        override fun onSessionEnding(castSession: CastSession) {
            Timber.d("onSessionEnding")
        }

        override fun onSessionEnded(castSession: CastSession, error: Int) {
            Timber.d("onSessionEnded")
            // Cleans up only when the ended session is the one held, so a late end event for an
            // older session does not drop the current one. The snackbar is shown in both cases.
            if (mCastSession === castSession) {
                cleanupSession()
            }
            Timber.d("onSessionSuspended")
            Snacky.builder()
                    .setActivity(this@ControlerActivity)
                    .setText(getString(R.string.inf_session_ended))
                    .centerText()
                    .setDuration(Snacky.LENGTH_LONG)
                    .info()
                    .show()
        }

        // Same steps as a fresh start except the guest-mode check; invalidateOptionsMenu refreshes
        // the menu for the resumed session.
        override fun onSessionResumed(castSession: CastSession, wasSuspended: Boolean) {
            Timber.d("onSessionResumed")
            mCastSession = castSession
            startCustomMessageChannel()
            invalidateOptionsMenu()
            sendIP(castSession)
        }

        override fun onSessionResumeFailed(castSession: CastSession, error: Int) {
            Snacky.builder()
                    .setActivity(this@ControlerActivity)
                    .setText(getString(R.string.err_session_resume))
                    .centerText()
                    .setDuration(Snacky.LENGTH_LONG)
                    .error()
                    .show()
        }

        override fun onSessionSuspended(castSession: CastSession, reason: Int) {
            Timber.d("onSessionSuspended")
            Snacky.builder()
                    .setActivity(this@ControlerActivity)
                    .setText(getString(R.string.inf_session_suspended))
                    .centerText()
                    .setDuration(Snacky.LENGTH_LONG)
                    .info()
                    .show()
        }

        override fun onSessionResuming(castSession: CastSession, sessionId: String) {
            Timber.d("onSessionSuspended")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_controler)
        // The shared CastContext is needed before any session or cast-state listener can be added.
        mCastContext = CastContext.getSharedInstance(this)
        // The media route icon is tinted with the accent colour and given a themed dialog factory
        // before CastButtonFactory wires the button to the cast framework.
        val mediaRouteButtonDrawable = ColorCastUtil.getMediaRouteButtonDrawable(baseContext)
        DrawableCompat.setTint(mediaRouteButtonDrawable, ContextCompat.getColor(baseContext, R.color.colorAccent))
        castIcon.setRemoteIndicatorDrawable(mediaRouteButtonDrawable)
        castIcon.setDialogFactory(ThemeableMediaRouteDialogFactory())
        CastButtonFactory.setUpMediaRouteButton(baseContext, castIcon)
        // The returned flag is not used here; the call matters only for the error dialog it shows
        // when Play services are unavailable.
        isGooglePlayServicesAvailable()
        FirebaseMessaging.getInstance().subscribeToTopic("news")
        // Starting status image; the wifi check below and the cast state listener in onResume
        // replace it later.
        statusImage.setImageResource(R.drawable.status_no_device)
        prepareController()
        prepareCastBtnAnimation()
        showVersion()

        if(!mWifiManager.isWifiEnabled) {
            statusImage.setImageResource(R.drawable.status_wifi)
        }
        // Reacts only to wifi NETWORK_STATE_CHANGED broadcasts. DISCONNECTED shows the dialog and
        // the wifi status image, CONNECTED does nothing, and other states fall through the when
        // without effect.
        mReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context?, intent: Intent?) {
                if(intent!=null) {
                    val action = intent.action
                    if (action==WifiManager.NETWORK_STATE_CHANGED_ACTION) {
                        val networkInfo = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
                        val state = networkInfo.state
                        when (state) {
                            NetworkInfo.State.CONNECTED -> {
                            }
                            NetworkInfo.State.DISCONNECTED -> {
                                showWifiDisconnectedDialog()
                                statusImage.setImageResource(R.drawable.status_wifi)

                            }
                        }
                    }
                }
            }

        }
    }

    override fun onResume() {
        super.onResume()
        // Registered here and unregistered in onPause so the receiver and the session and cast state
        // listeners are only active while the activity is in the foreground. mReceiver must already
        // be assigned in onCreate.
        registerIntentFilter()
        // The port must match the 8887 that sendIP advertises to the receiver.
        mControlServer = CommandServer(8887)
        mControlServer?.start()
        Timber.d("Server started %s %b", getLocalIpAddress(), mControlServer!=null)
        mCastContext.sessionManager.addSessionManagerListener(mSessionManagerListener, CastSession::class.java)
        // Takes the framework's current session only when none is held. If that is also null,
        // startCustomMessageChannel returns without doing anything.
        if (mCastSession == null) {
            mCastSession = mCastContext.sessionManager.currentCastSession
            startCustomMessageChannel()
        }
        mCastContext.addCastStateListener(CastStateListener { state ->
            if (state == CastState.NO_DEVICES_AVAILABLE) {
                // With no devices, the image shows whether wifi is the likely cause. The pulse is
                // cancelled and alpha reset to 1 because the animation may have stopped midway at
                // a lower opacity.
                statusImage.setImageResource(if (mWifiManager.isWifiEnabled) R.drawable.status_no_device else R.drawable.status_wifi)
                Timber.d("addCastStateListener NO_DEVICES_AVAILABLE")
                castButton?.animation?.cancel()
                castButton?.alpha = 1f
            } else if (state == CastState.NOT_CONNECTED) {
                statusImage.setImageResource(R.drawable.status_cast)
                Timber.d("addCastStateListener NOT_CONNECTED")
                // While a device is available but not connected, the cast button pulses to draw
                // attention to it.
                castButton?.animation?.start()
            } else if (state == CastState.CONNECTING) {
                statusImage.setImageResource(R.drawable.status_connecting)
                Timber.d("addCastStateListener CONNECTING")
            } else if (state == CastState.CONNECTED) {
                statusImage.setImageResource(R.drawable.status_connected)
                Timber.d("addCastStateListener CONNECTED")
                castButton?.animation?.cancel()
                castButton?.alpha = 1f
            }
        }.also { mCastStateListener = it })
    }

    override fun onStart() {
        super.onStart()
        hideSystemUI()
        // onStart runs before onResume. On a first launch mCastSession is usually still null here
        // and sendIP sends nothing.
        sendIP(mCastSession)
    }

    override fun onPause() {
        super.onPause()
        // Undoes onResume: the receiver is unregistered, the server stopped and dropped, and both
        // cast listeners removed.
        unregisterIntentFilter()
        mControlServer?.stop()
        mControlServer = null
        mCastContext.sessionManager.removeSessionManagerListener(mSessionManagerListener, CastSession::class.java)
        mCastStateListener?.let { mCastContext.removeCastStateListener(it) }
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Closes the message channel while mCastSession is still set, because
        // closeCustomMessageChannel needs it non-null.
        cleanupSession()
        mControlServer = null
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Reapplies the immersive flags 300 ms after focus returns, so system bars shown by a
            // dialog or the notification shade are hidden again.
            Handler().postDelayed({ this.hideSystemUI() }, 300)
        }
    }

    private fun hideSystemUI() {
        // Sticky immersive mode lets a swipe show the bars briefly without taking them out of
        // fullscreen.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * A 20 ms buzz, skipped when the vibration preference is off. API 26 and above uses
     * VibrationEffect; older versions use the duration-only call.
     */
    private fun vibrate() {
        if (!mPrefs.vibration) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mVibe.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE))
        else {
            mVibe.vibrate(20)
        }
    }

    /**
     * Fades viewToHide to 0.1 over 300 ms and marks it GONE, and only then fades viewToShow in
     * over another 300 ms, so a swap takes about 600 ms.
     */
    private fun hideAndShow(viewToHide: View, viewToShow: View) {
        viewToHide.animate().alpha(0.1f).setDuration(300).withEndAction {
            viewToHide.visibility = View.GONE
            viewToShow.animate().alpha(1f).setDuration(300).withEndAction { viewToShow.visibility = View.VISIBLE }.start()
        }.start()
    }

    private fun prepareCastBtnAnimation() {
        // With a 1000 ms duration, REVERSE and INFINITE, the button goes 1.0 to 0.5 and back every
        // 2 seconds until cancelled.
        mAlphaAnimation.duration = 1000
        mAlphaAnimation.interpolator = LinearInterpolator()
        mAlphaAnimation.repeatMode = Animation.REVERSE
        mAlphaAnimation.repeatCount = Animation.INFINITE
        castButton.animation = mAlphaAnimation
    }

    /**
     * Restores both switches from Prefs and shows the saved controller mode. Each later switch
     * change is written to Prefs straight away.
     */
    private fun prepareController() {
        joyStick.setListener(this)
        switchvibe.isChecked = mPrefs.vibration
        switchmode.isChecked = mPrefs.joystick
        refreshControllerState(mPrefs.joystick)
        switchmode.setOnCheckedChangeListener {
            _, b ->
            run {
                mPrefs.joystick = b
                refreshControllerState(b)
            }
        }
        switchvibe.setOnCheckedChangeListener {_, b ->run { mPrefs.vibration = b }}
    }

    /**
     * Runs each time d-pad mode is selected. setOnClickListener replaces the previous listener, so
     * repeated calls do not stack handlers.
     */
    private fun prepareDpad() {
        enterButton.setOnClickListener {
            vibrate()
            sendMessage("ENTER")
        }

        backButton.setOnClickListener {
            vibrate()
            sendMessage("RETURN")
        }

        dpad_left.setOnClickListener {
            vibrate()
            sendMessage("LEFT")
        }

        dpad_right.setOnClickListener {
            vibrate()
            sendMessage("RIGHT")
        }

        dpad_top.setOnClickListener {
            vibrate()
            sendMessage("UP")
        }

        dpad_bottom.setOnClickListener {
            vibrate()
            sendMessage("DOWN")
        }
    }

    private fun showVersion() {
        val cast = getString(R.string.cast_app_id)
        // Needs a cast app id of at least four characters, or substring throws. An id ending in
        // "1234" gives "1.0.5 (1234)".
        version.text = String.format("%s (%s)", "1.0.5", cast.substring(cast.length - 4, cast.length))
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, which need not
     * be the wifi interface. wifiInterfaceIP is only logged for comparison. On a SocketException,
     * or when no address matches, it returns "ERROR_NO_IP", and that string is then sent to the
     * receiver as the host.
     */
    private fun getLocalIpAddress(): String {
        try {
            val en = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val intf = en.nextElement()
                val enumIpAddr = intf.inetAddresses
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Timber.d("[getLocalIpAddress]::[Interface]::[%d]::[%s]", intf.index, intf.displayName)
                } else {
                    Timber.d("[getLocalIpAddress]::[Interface]::[%s]", intf.displayName)
                }
                while (enumIpAddr.hasMoreElements()) {
                    val inetAddress = enumIpAddr.nextElement()
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            Timber.d("[getLocalIpAddress]::[Selected]::[%d]::[%s]::[%s]", intf.index, inetAddress.hostAddress, wifiInterfaceIP)
                        } else {
                            Timber.d("[getLocalIpAddress]::[Selected]::[%s]::[%s]", inetAddress.hostAddress, wifiInterfaceIP)
                        }
                        return inetAddress.hostAddress
                    }
                }
            }
        } catch (ex: SocketException) {
            Timber.e("[getLocalIpAddress]::[%s]", ex.message)
            Snacky.builder()
                    .setActivity(this)
                    .setText(ex.message)
                    .centerText()
                    .setDuration(Snacky.LENGTH_LONG)
                    .error()
                    .show()
        }
        return "ERROR_NO_IP"
    }

    private val wifiInterfaceIP: String
        get() {
            if (mWifiManager.isWifiEnabled) {
                var ip = mWifiManager.dhcpInfo.ipAddress
                if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
                    ip = Integer.reverseBytes(ip)
                }
                // always four bytes, also for an address of 0 while not associated
                val ipByteArray = ByteBuffer.allocate(4).putInt(ip).array()
                return InetAddress.getByAddress(ipByteArray).hostAddress
            } else {
                return "wifi disabled"
            }
        }


    /**
     * The channel is closed before the session is cleared, because closeCustomMessageChannel
     * returns early when mCastSession is null.
     */
    private fun cleanupSession() {
        closeCustomMessageChannel()
        mCastSession = null
    }

    /**
     * Does nothing when there is no session or a channel already exists, so repeated calls from
     * start, resume and onResume register only one callback. The lambda reads mCastSession when it
     * runs, not when it is created. On IOException the field is reset so a later call can retry.
     */
    private fun startCustomMessageChannel() {
        if (mCastSession !=null && mGameControlChannel == null) {
            mGameControlChannel = GameControlChannel({ sendIP(mCastSession) })
            try {
                mCastSession?.setMessageReceivedCallbacks(getString(R.string.cast_namespace), mGameControlChannel)
                Timber.d("Message channel started")
            } catch (e: IOException) {
                Timber.d("Error starting message channel $e")
                mGameControlChannel = null
            }

        }
    }

    /**
     * The finally block clears the channel field even if removal throws, so a later start can
     * register again.
     */
    private fun closeCustomMessageChannel() {
        if (mCastSession !=null && mGameControlChannel != null) {
            try {
                mCastSession?.removeMessageReceivedCallbacks(
                        getString(R.string.cast_namespace))
                Timber.d("Message channel closed")
            } catch (e: IOException) {
                Timber.d("Error closing message channel $e")
            } finally {
                mGameControlChannel = null
            }
        }
    }

    private fun sendMessage(message: String) {
        // Wraps the command as JSON, so "LEFT" becomes {"command":"LEFT"}. It does nothing while
        // the server is null.
        mControlServer?.sendCommand("{\"command\":\"$message\"}")
    }

    /**
     * Shows an error when the connected cast device reports that it is not on the local network.
     */
    private fun checkForGuestMode() {
        if(mCastSession!=null) {
            mCastSession?.castDevice.let {
                if(mCastSession?.castDevice!=null && !mCastSession?.castDevice!!.isOnLocalNetwork) {
                    Snacky.builder()
                            .setActivity(this)
                            .setText(getString(R.string.err_guest_mode))
                            .centerText()
                            .setDuration(Snacky.LENGTH_LONG)
                            .error()
                            .show()
                }
            }
        }
    }

    /**
     * Tap and double tap are not used; only moves produce commands.
     */
    override fun onTap() {}

    override fun onDoubleTap() {}

    override fun onMove(joyStick: JoyStick, command: String) {
        // The command string from JoyStick is passed through unchanged, wrapped like the d-pad
        // commands.
        sendMessage(command)
    }

    private fun sendIP(session: CastSession?) {
        session?.sendMessage(getString(R.string.cast_namespace), String.format("{\"server\":\"%s:%d\"}", getLocalIpAddress(), 8887))
        Timber.d("Sending ip to client")
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; any other status shows the Play services
     * error dialog with request code 0.
     */
    private fun isGooglePlayServicesAvailable(): Boolean {
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(baseContext)
        if (status != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(this,status,0).show()
            return false
        }
        return true
    }

    /**
     * The dismiss listener clears the flag, so the next disconnect can show the dialog again.
     */
    fun showWifiDisconnectedDialog() {
        if(!isDialogShown) {
            isDialogShown = true
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.dialog_wifi_title))
            builder.setMessage(getString(R.string.dialog_wifi_message))
            builder.setPositiveButton(android.R.string.ok, null)
            builder.setOnDismissListener{ isDialogShown = false }
            builder.show()
        }
    }

    /**
     * Joystick mode swaps the d-pad out. D-pad mode swaps it back and rebinds its button handlers.
     */
    private fun  refreshControllerState(flagJoyStick: Boolean) {
        if(flagJoyStick) {
            hideAndShow(dpad, joyStick)
        } else {
            hideAndShow(joyStick,dpad)
            prepareDpad()
        }
    }

    /**
     * Paired with unregisterIntentFilter in onResume and onPause. Unregistering a receiver that is
     * not registered throws, so the two calls must stay balanced.
     */
    private fun registerIntentFilter() {
        registerReceiver(mReceiver, IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION))
    }

    private fun unregisterIntentFilter() {
        unregisterReceiver(mReceiver)
    }
}
