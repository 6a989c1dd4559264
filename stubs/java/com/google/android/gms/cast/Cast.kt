// Stand-in for the Google Cast framework's Cast and CastDevice (with the receiver's side).
package com.google.android.gms.cast

import com.google.android.gms.cast.framework.CastSession

class CastDevice(
    val deviceId: String, val friendlyName: String, val modelName: String,
    val deviceVersion: String, val isOnLocalNetwork: Boolean
) {
    val received = mutableListOf<Pair<String, String>>() // (namespace, text) the receiver got
    var refuse = false // the receiver refuses a session start
    internal var session: CastSession? = null

    // From the receiver to its session's callback on namespace.
    fun send(namespace: String, text: String) {
        session?.callbacks?.get(namespace)?.onMessageReceived(this, namespace, text)
    }
}

object Cast {
    interface MessageReceivedCallback {
        fun onMessageReceived(castDevice: CastDevice, namespace: String, message: String)
    }
}
