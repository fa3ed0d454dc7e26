/*
 * Application class that publishes itself through instance. It builds DnsManager, NetworkManager
 * and DataRepository lazily on first access, each created after the managers it is given.
 */
package com.dordeno.unitvpro

import android.app.Application

class UnitVApp : Application() {
    companion object {
        /**
         * Assigned in onCreate after the StartupPerf calls, so reading it before that throws.
         */
        lateinit var instance: UnitVApp
            private set
    }

    internal var instrumentationRepository: DataRepository? = null

    val dnsManager by lazy { DnsManager(this) }
    val networkManager by lazy { NetworkManager(this, dnsManager) }
    val repository by lazy { DataRepository(networkManager, dnsManager) }

    override fun onCreate() {
        super.onCreate()
        StartupPerf.configure(this)
        StartupPerf.mark("process_application_start")
        StartupPerf.mark1C7("process_start")
        instance = this
        registerActivityLifecycleCallbacks(OpeningSession)
        AppUpdateManager.initialize(this)
    }
}
