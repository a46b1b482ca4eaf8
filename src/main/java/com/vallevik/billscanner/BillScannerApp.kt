package com.vallevik.billscanner

import android.app.Application

/** The application: builds the [AppContainer] once and starts it. */
class BillScannerApp : Application() {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Built here, not at construction, because the container reads files and settings through
        // the application context, which is attached only now.
        container = AppContainer(this)
        container.start()
    }
}
