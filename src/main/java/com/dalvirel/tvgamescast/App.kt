package com.dalvirel.tvgamescast

import android.app.Application

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        initTimber()
        initBugfender()
    }

    private fun initTimber() {
    }

    private fun initBugfender() {
    }

}
