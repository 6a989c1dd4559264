/*
 * Gives the Cast framework its options: the receiver application ID, read from a string resource,
 * and a flag that stops the receiver app when the sender ends its session.
 */
package com.dalvirel.tvgamescast.cast

import android.content.Context

import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.dalvirel.tvgamescast.R

import java.util.ArrayList

class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        return CastOptions.Builder()
                .setReceiverApplicationId(context.getString(R.string.cast_app_id))
                .setStopReceiverApplicationWhenEndingSession(true)
                .build()
    }

    /**
     * The list is empty, so no extra session providers are registered.
     */
    override fun getAdditionalSessionProviders(context: Context?): List<SessionProvider> = ArrayList<SessionProvider>()
}
