// Stand-in for the Google Cast framework's SessionManager and SessionManagerListener; calls back synchronously.
package com.google.android.gms.cast.framework

import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.CastState.CONNECTED
import com.google.android.gms.cast.framework.CastState.CONNECTING

class SessionManager internal constructor(private val cc: CastContext) {
    private val listeners = mutableListOf<SessionManagerListener<CastSession>>()
    var currentCastSession: CastSession? = null
        private set

    /**
     * The class argument is ignored here, whereas the real manager uses it to pick which sessions
     * a listener hears about.
     */
    fun addSessionManagerListener(l: SessionManagerListener<CastSession>, c: Class<CastSession>) = listeners.add(l)
    fun removeSessionManagerListener(l: SessionManagerListener<CastSession>, c: Class<CastSession>) = listeners.remove(l)

    private fun each(f: SessionManagerListener<CastSession>.() -> Unit) = listeners.toList().forEach(f)

    private fun set(s: CastSession?, d: CastDevice) {
        currentCastSession = s
        d.session = s
    }

    // The chooser calls this.
    fun startSession(d: CastDevice) {
        val s = CastSession(d, "${System.nanoTime()}")
        cc.castState = CONNECTING
        each { onSessionStarting(s) }
        if (d.refuse) {
            each { onSessionStartFailed(s, 1) }
            cc.idle()
        } else {
            set(s, d)
            cc.castState = CONNECTED
            each { onSessionStarted(s, s.sessionId) }
        }
    }

    /**
     * stopCasting is ignored here, whereas the real manager also stops the receiver application
     * when it is true.
     */
    fun endCurrentSession(stopCasting: Boolean) {
        val s = currentCastSession ?: return
        each { onSessionEnding(s) }
        set(null, s.castDevice)
        cc.idle()
        each { onSessionEnded(s, 0) }
    }

    // For tries and tests: the link drops, then comes back (ok) or is lost.
    fun suspend() {
        val s = currentCastSession ?: return
        each { onSessionSuspended(s, 2) }
        cc.castState = CONNECTING
    }

    fun resume(ok: Boolean) {
        val s = currentCastSession ?: return
        each { onSessionResuming(s, s.sessionId) }
        if (ok) {
            cc.castState = CONNECTED
            each { onSessionResumed(s, true) }
        } else {
            set(null, s.castDevice)
            each { onSessionResumeFailed(s, 1) }
            cc.idle()
        }
    }
}

interface SessionManagerListener<T : CastSession> {
    fun onSessionStarting(session: T)
    fun onSessionStarted(session: T, sessionId: String)
    fun onSessionStartFailed(session: T, error: Int)
    fun onSessionEnding(session: T)
    fun onSessionEnded(session: T, error: Int)
    fun onSessionResuming(session: T, sessionId: String)
    fun onSessionResumed(session: T, wasSuspended: Boolean)
    fun onSessionResumeFailed(session: T, error: Int)
    fun onSessionSuspended(session: T, reason: Int)
}
