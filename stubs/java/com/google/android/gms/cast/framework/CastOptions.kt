// Stand-in for the Google Cast framework's OptionsProvider, SessionProvider and CastOptions.
package com.google.android.gms.cast.framework

import android.content.Context

interface OptionsProvider {
    fun getCastOptions(context: Context): CastOptions
    fun getAdditionalSessionProviders(context: Context?): List<SessionProvider>
}

abstract class SessionProvider

class CastOptions private constructor(
    val receiverApplicationId: String?, val stopReceiverApplicationWhenEndingSession: Boolean
) {
    class Builder {
        private var id: String? = null
        private var stop = false
        fun setReceiverApplicationId(id: String) = apply { this.id = id }
        fun setStopReceiverApplicationWhenEndingSession(stop: Boolean) = apply { this.stop = stop }
        /**
         * Keeps only these two settings; the real builder takes many more.
         */
        fun build() = CastOptions(id, stop)
    }
}
