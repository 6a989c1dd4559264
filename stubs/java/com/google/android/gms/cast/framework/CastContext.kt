// Stand-in for the Google Cast framework's CastContext (one per app) and CastButtonFactory.
package com.google.android.gms.cast.framework

import android.content.Context
import android.content.pm.PackageManager
import android.support.v7.app.MediaRouteButton
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.CastState.NOT_CONNECTED
import com.google.android.gms.cast.framework.CastState.NO_DEVICES_AVAILABLE

class CastContext private constructor(val castOptions: CastOptions) {
    val sessionManager = SessionManager(this)
    val devices = mutableListOf<CastDevice>()
    val listeners = mutableListOf<CastStateListener>()

    var castState = NO_DEVICES_AVAILABLE
        internal set(value) {
            field = value
            listeners.toList().forEach { it.onCastStateChanged(value) }
        }

    internal fun idle() {
        castState = if (devices.isEmpty()) NO_DEVICES_AVAILABLE else NOT_CONNECTED
    }

    // It gets the current state right away.
    fun addCastStateListener(listener: CastStateListener) {
        listeners += listener
        listener.onCastStateChanged(castState)
    }

    fun removeCastStateListener(listener: CastStateListener) {
        listeners -= listener
    }

    // For tries and tests: discovery found it.
    fun addDevice(device: CastDevice) {
        devices += device
        if (castState == NO_DEVICES_AVAILABLE) castState = NOT_CONNECTED
    }

    companion object {
        private const val KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME"
        private var instance: CastContext? = null

        fun getSharedInstance(context: Context) = instance ?: context.applicationContext.let {
            val name = it.packageManager.getApplicationInfo(it.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString(KEY) ?: error("no $KEY meta-data")
            val provider = Class.forName(name).newInstance() as OptionsProvider
            CastContext(provider.getCastOptions(it)).also { c -> instance = c }
        }

        /**
         * The real CastContext has no such call; dropping the instance makes the next
         * getSharedInstance build a new one from the options provider.
         */
        fun reset() { // for tests
            instance = null
        }
    }
}

object CastButtonFactory {
    fun setUpMediaRouteButton(context: Context, button: MediaRouteButton) {
        button.castContext = CastContext.getSharedInstance(context)
    }
}
