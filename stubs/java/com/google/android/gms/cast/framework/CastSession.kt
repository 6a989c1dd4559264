// Stand-in for the Google Cast framework's CastSession: a message channel to one device; sends nothing once over.
package com.google.android.gms.cast.framework

import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.CastDevice

class CastSession internal constructor(val castDevice: CastDevice, val sessionId: String) {
    internal val callbacks = HashMap<String, Cast.MessageReceivedCallback>()

    fun sendMessage(namespace: String, message: String) {
        if (castDevice.session === this) castDevice.received += namespace to message
    }

    fun setMessageReceivedCallbacks(namespace: String, callback: Cast.MessageReceivedCallback?) {
        if (callback == null) callbacks -= namespace else callbacks[namespace] = callback
    }

    fun removeMessageReceivedCallbacks(namespace: String) {
        callbacks -= namespace
    }
}
