/*
 * Keeps two user switches in the app's private SharedPreferences file; each getter falls back to a
 * default (vibration on, joystick off) and each setter saves asynchronously through apply().
 */
package com.dalvirel.tvgamescast.utils

import android.content.Context
import android.content.SharedPreferences

class Prefs(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    var vibration: Boolean
        get() = prefs.getBoolean(KEY_VIBRATION, true)
        set(value) = prefs.edit().putBoolean(KEY_VIBRATION, value).apply()

    var joystick: Boolean
        get() = prefs.getBoolean(KEY_JOYSTICK, false)
        set(value) = prefs.edit().putBoolean(KEY_JOYSTICK, value).apply()

    companion object {
        const val FILE_NAME = "tvgamescast_prefs"
        const val KEY_VIBRATION = "vibration"
        const val KEY_JOYSTICK = "joystick"
    }
}
