/*
 * Sets up logging when the app process starts: first a Timber debug tree for local logs, then
 * Bugfender remote logging keyed by a string resource.
 */
package com.dalvirel.tvgamescast

import android.app.Application
import com.bugfender.sdk.Bugfender
import timber.log.Timber

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        initTimber()
        initBugfender()
    }

    private fun initTimber() {
        Timber.plant(Timber.DebugTree())
    }

    private fun initBugfender() {
        Bugfender.init(this, getString(R.string.bugfender_app_key), false)
    }

}
